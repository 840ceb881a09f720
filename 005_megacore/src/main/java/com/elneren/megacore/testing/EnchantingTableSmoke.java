/*
 * Checks the knowledge enchanting table with a fake player against a placed enchanting table, once
 * the server has started and only when the system property is set. started gives the player
 * knowledge of every EnchantmentKind, sets exact XP totals through experience, and calls
 * KnowledgeTableMenu.apply on items built by menu. It then checks admission, exact debit,
 * preserved components and repeat calls. The xp listener rewrites negative XP changes for this one
 * player according to the static alteration mode. Scenarios set that mode, and scenario always
 * resets it to 0. Results go into the shared failure list and counter, then the server halts.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.enchanting.EnchantmentKind;
import com.elneren.megacore.enchanting.EnchantmentKnowledge;
import com.elneren.megacore.enchanting.KnowledgeTableMenu;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Server-side smoke test for B13. It exercises the knowledge table menu and a fake player against
 * a placed vanilla enchanting table, level-30 boundaries, XP event cancellation/mutation,
 * menu revisions, reopening, Creative, player NBT save/load and component conservation.
 */
public final class EnchantingTableSmoke {
    /**
     * Used both as the fake player's UUID and as the filter in xp, so only this player's XP events
     * are altered.
     */
    private static final UUID ACTOR = UUID.fromString("ba131313-0000-4000-8000-000000000013");
    private static final List<String> FAILURES = new ArrayList<>();
    private static int checks;
    /**
     * 0 leaves debits alone, 1 cancels them, 2 halves them and 3 makes them 20 larger.
     */
    private static int alteration;

    private EnchantingTableSmoke() {}

    public static void register() {
        if (!Boolean.getBoolean("megacore.enchantingTableSmoke")) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(EnchantingTableSmoke::started);
        NeoForge.EVENT_BUS.addListener(EnchantingTableSmoke::xp);
    }

    /**
     * Only debits, meaning negative amounts, are touched. A -160 change stays -160 in mode 0, is
     * cancelled in mode 1, becomes -80 in mode 2 and -180 in mode 3.
     */
    private static void xp(PlayerXpEvent.XpChange event) {
        if (!event.getEntity().getUUID().equals(ACTOR) || event.getAmount() >= 0) {
            return;
        }
        if (alteration == 1) {
            event.setCanceled(true);
        }
        if (alteration == 2) {
            event.setAmount(event.getAmount() / 2);
        }
        if (alteration == 3) {
            event.setAmount(event.getAmount() - 20);
        }
    }

    private static void check(boolean ok, String label) {
        checks++;
        if (!ok) {
            FAILURES.add(label);
            MegaCore.LOGGER.error("B13_SMOKE FAIL {}", label);
        }
    }

    private static void scenario(String label, Runnable run) {
        try {
            run.run();
        } catch (Throwable error) {
            FAILURES.add(label + ": " + error);
            MegaCore.LOGGER.error("B13_SMOKE ERROR " + label, error);
        } finally {
            // Resetting in finally keeps one scenario's mode from changing debits in the next,
            // even when a scenario throws.
            alteration = 0;
        }
    }

    /**
     * Finds the highest level whose total threshold is at most xp and stores the rest as points,
     * so levels, points and total agree. With 1395 the loop stops at level 30 with 0 points, which
     * the full-restore check expects.
     */
    private static void experience(ServerPlayer player, int xp) {
        int level = 0;
        while (EnchantmentKnowledge.experienceAtLevel(level + 1) <= xp) {
            level++;
        }
        player.setExperienceLevels(level);
        player.setExperiencePoints(xp - EnchantmentKnowledge.experienceAtLevel(level));
        player.totalExperience = xp;
    }

    private static KnowledgeTableMenu menu(ServerPlayer player, BlockPos pos, EnchantmentKind kind) {
        KnowledgeTableMenu result = new KnowledgeTableMenu(13, player.getInventory(), pos);
        player.containerMenu = result;
        // Water breathing gets a helmet and every other kind gets a sword.
        ItemStack item = new ItemStack(kind == EnchantmentKind.WATER_BREATHING
                ? Items.DIAMOND_HELMET : Items.DIAMOND_SWORD);
        // Damage 17, the custom name and the custom data are the values that must survive
        // enchanting unchanged.
        item.setDamageValue(17);
        item.set(DataComponents.CUSTOM_NAME, Component.literal("B13 conservation"));
        CompoundTag data = new CompoundTag();
        data.putInt("sharpening", 7);
        data.putString("rune", "preserve");
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        result.getSlot(0).set(item);
        result.broadcastChanges();
        return result;
    }

    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(0, 250, 0);
        level.setBlockAndUpdate(pos, Blocks.ENCHANTING_TABLE.defaultBlockState());
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(ACTOR, "B13Smoke"));
        player.setPos(0.5, 250.0, 2.5);
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        // Every kind is known, so admission in these scenarios depends only on XP.
        player.setData(EnchantmentKnowledge.KNOWLEDGE, Arrays.stream(
                        EnchantmentKind.values()).map(k -> k.id)
                .collect(Collectors.toUnmodifiableSet()));

        scenario("native debit baseline", () -> {
            // The baseline uses plain XP calls without the menu: 1395 minus 160 must give 1235. A
            // cancelled second debit must leave 1235.
            experience(player, 1395);
            player.giveExperiencePoints(-160);
            check(EnchantmentKnowledge.experience(player) == 1235,
                    "Native Survival debit 1395 -> 1235");
            alteration = 1;
            player.giveExperiencePoints(-160);
            check(EnchantmentKnowledge.experience(player) == 1235,
                    "Native event cancellation returns without payment");
            MegaCore.LOGGER.info("B13_BASELINE: native Survival debit works; cancelled native"
                    + " debit returns without charge.");
        });

        for (EnchantmentKind kind : List.of(EnchantmentKind.WATER_BREATHING,
                EnchantmentKind.STRIKE_ECHO, EnchantmentKind.SOUL_HARVEST)) {
            // Tests one point below the cost, exactly the cost and a full 1395. At exactly the
            // cost the kind is applied and the player is left with 0.
            for (int initial : new int[]{kind.experienceCost - 1, kind.experienceCost, 1395}) {
                scenario(kind.id + " xp=" + initial, () -> {
                    experience(player, initial);
                    KnowledgeTableMenu menu = menu(player, pos, kind);
                    ItemStack original = menu.item().copy();
                    int revision = menu.revision();
                    menu.apply(player, revision, kind.ordinal());
                    boolean expected = initial >= kind.experienceCost;
                    check(EnchantmentKnowledge.has(menu.item(), kind) == expected,
                            "Admission " + kind.id + "/" + initial);
                    int after = expected ? initial - kind.experienceCost : initial;
                    check(EnchantmentKnowledge.experience(player) == after,
                            "Exact debit " + kind.id + "/" + initial);
                    check(menu.item().getDamageValue() == 17 && Objects.equals(
                            menu.item().get(DataComponents.CUSTOM_NAME),
                            original.get(DataComponents.CUSTOM_NAME)) && Objects.equals(
                            menu.item().get(DataComponents.CUSTOM_DATA),
                            original.get(DataComponents.CUSTOM_DATA)), "Components preserved");
                    ItemStack saved = menu.item().copy();
                    // Reusing the revision read before the first apply must change neither the
                    // item nor the XP.
                    menu.apply(player, revision, kind.ordinal());
                    check(ItemStack.matches(saved, menu.item()) && EnchantmentKnowledge.experience(
                            player) == after, "Repeated revision safe");
                    // Even with the current revision, applying again to an already enchanted item
                    // must not charge a second time.
                    menu.apply(player, menu.revision(), kind.ordinal());
                    check(ItemStack.matches(saved, menu.item()) && EnchantmentKnowledge.experience(
                            player) == after, "Repeated effect safe");
                });
            }
        }

        for (int mode : new int[]{1, 2, 3}) {
            scenario("mutable native XP event " + mode, () -> {
                experience(player, 1395);
                KnowledgeTableMenu menu = menu(player, pos, EnchantmentKind.STRIKE_ECHO);
                ItemStack original = menu.item().copy();
                // Each mode changes the debit that apply triggers; the effect must be refused and
                // the player left at level 30 with no progress and 1395 total.
                alteration = mode;
                menu.apply(player, menu.revision(), EnchantmentKind.STRIKE_ECHO.ordinal());
                check(ItemStack.matches(original, menu.item()), "Unpaid effect rejected " + mode);
                check(player.experienceLevel == 30 && player.experienceProgress == 0.0F
                        && player.totalExperience == 1395, "Full XP restored " + mode);
            });
        }

        scenario("stale item and closed menu", () -> {
            experience(player, 1395);
            KnowledgeTableMenu menu = menu(player, pos, EnchantmentKind.STRIKE_ECHO);
            int stale = menu.revision();
            // The item is swapped after the revision was read, so the stale revision must apply
            // nothing and charge nothing.
            menu.getSlot(0).set(new ItemStack(Items.IRON_SWORD));
            menu.apply(player, stale, EnchantmentKind.STRIKE_ECHO.ordinal());
            check(!EnchantmentKnowledge.has(menu.item(), EnchantmentKind.STRIKE_ECHO)
                    && EnchantmentKnowledge.experience(player) == 1395,
                    "Item swap invalidates revision");
            menu.removed(player);
            // After removed, the menu holds no item and a call with its current revision must not
            // charge.
            menu.apply(player, menu.revision(), EnchantmentKind.STRIKE_ECHO.ordinal());
            check(menu.item().isEmpty() && EnchantmentKnowledge.experience(player) == 1395,
                    "Closed menu cannot charge");
        });

        scenario("reopen and fresh-version save", () -> {
            experience(player, 1395);
            KnowledgeTableMenu first = menu(player, pos, EnchantmentKind.STRIKE_ECHO);
            first.apply(player, first.revision(), EnchantmentKind.STRIKE_ECHO.ordinal());
            ItemStack enchanted = first.item().copy();
            // The slot is cleared before closing, so the enchanted copy is the only instance
            // carried into the reopened menu.
            first.getSlot(0).set(ItemStack.EMPTY);
            first.removed(player);
            KnowledgeTableMenu reopened = menu(player, pos, EnchantmentKind.STRIKE_ECHO);
            reopened.getSlot(0).set(enchanted);
            reopened.broadcastChanges();
            reopened.apply(player, reopened.revision(), EnchantmentKind.STRIKE_ECHO.ordinal());
            // 1235 is 1395 less one charge of 160, so the reopened menu must not charge again for
            // an item that already has the kind.
            check(EnchantmentKnowledge.experience(player) == 1235, "Reopen does not charge twice");
            player.getInventory().setItem(0, reopened.item().copy());
            CompoundTag saved = player.saveWithoutId(new CompoundTag());
            // XP and inventory are wiped after saving, so the checks below pass only if load
            // restores them from the saved tag.
            experience(player, 0);
            player.getInventory().clearContent();
            player.load(saved);
            check(EnchantmentKnowledge.experience(player) == 1235 && EnchantmentKnowledge
                            .has(player.getInventory().getItem(0), EnchantmentKind.STRIKE_ECHO),
                    "Native player NBT preserves paid result");
        });

        scenario("Creative and native book", () -> {
            // In Creative with 0 XP the kind must still be applied and XP must stay 0. The mode is
            // left as Creative because no scenario follows.
            player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
            experience(player, 0);
            KnowledgeTableMenu menu = menu(player, pos, EnchantmentKind.SOUL_HARVEST);
            menu.apply(player, menu.revision(), EnchantmentKind.SOUL_HARVEST.ordinal());
            check(EnchantmentKnowledge.has(menu.item(), EnchantmentKind.SOUL_HARVEST)
                            && EnchantmentKnowledge.experience(player) == 0,
                    "Creative free application preserved");
            // The table block entity must remain a vanilla EnchantingTableBlockEntity after the
            // menu was used.
            check(level.getBlockEntity(pos) instanceof EnchantingTableBlockEntity,
                    "Native book entity retained");
        });
        MegaCore.LOGGER.info("B13_SMOKE {} checks={} failures={}", FAILURES.isEmpty()
                ? "PASS" : "FAIL", checks, FAILURES);
        // Stops the server after the summary is logged, so a run with the property set ends after
        // one pass.
        server.halt(false);
    }
}
