/*
 * Runs an in-world smoke test when the server starts, and only when a JVM system property enables
 * it. The test drives container sorting on real chest menus, and right-click equipping of curio
 * items by a fake player, then halts the server. Each scenario runs inside run(), which turns any
 * thrown error into a recorded failure and clears the deny flag. check() counts assertions and
 * logs misses. The lowest-priority CurioCanEquipEvent listener vetoes equips for the ACTOR UUID
 * only while deny is true. All scenarios share one fake player and the static failure list, and a
 * final log line reports PASS or FAIL with the counts.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.inventory.ContainerSorting;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioCanEquipEvent;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** In-world proof for native chests and choose-category bauble use. Disabled in normal play. */
public final class InventoryConvenienceSmoke {
    /**
     * Fixed UUID for the fake player's profile, so the deny listener can pick out equips made by
     * this test and no one else.
     */
    private static final UUID ACTOR = UUID.fromString("ba141414-0000-4000-8000-000000000014");
    private static final List<String> failures = new ArrayList<>();
    private static int checks;
    /**
     * Only the curio denial scenario turns this on, and run() always turns it off again in its
     * finally block.
     */
    private static boolean deny;

    private InventoryConvenienceSmoke() {
    }

    public static void register() {
        // Boolean.getBoolean reads a system property such as
        // -Dmegacore.inventoryConvenienceSmoke=true; if the property is absent or not "true",
        // neither listener is registered.
        if (!Boolean.getBoolean("megacore.inventoryConvenienceSmoke")) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(InventoryConvenienceSmoke::started);
        // LOWEST priority makes this run after the normal-priority handlers, so the FALSE result
        // it sets replaces any earlier one; receiveCanceled is false.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, InventoryConvenienceSmoke::deny);
    }

    private static void deny(CurioCanEquipEvent e) {
        // Entity-less slot contexts are skipped before the UUID is read.
        if (deny && e.getSlotContext().entity() != null && ACTOR.equals(e.getSlotContext().entity().getUUID())) {
            e.setEquipResult(TriState.FALSE);
        }
    }

    private static void check(boolean value, String label) {
        checks++;
        if (!value) {
            failures.add(label);
            MegaCore.LOGGER.error("B14_SMOKE FAIL {}", label);
        }
    }

    /**
     * Catching Throwable keeps one broken scenario from stopping the ones after it, and the
     * finally block keeps a denial from leaking into later scenarios.
     */
    private static void run(String label, Runnable action) {
        try {
            action.run();
        } catch (Throwable e) {
            failures.add(label + ": " + e);
            MegaCore.LOGGER.error("B14_SMOKE ERROR " + label, e);
        } finally {
            deny = false;
        }
    }

    /**
     * Empties every slot of every curio category, so each scenario starts from bare curio
     * inventories.
     */
    private static void clear(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getCurios().values().forEach(h -> {
            for (int i = 0; i < h.getStacks().getSlots(); i++) {
                h.getStacks().setStackInSlot(i, ItemStack.EMPTY);
            }
        });
    }

    /**
     * The stack object itself goes into the hand, so callers later check that same reference to
     * see whether it was consumed; the posted event is returned so its canceled state and result
     * can be read.
     */
    private static PlayerInteractEvent.RightClickItem click(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        player.setItemInHand(hand, stack);
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
    }

    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(ACTOR, "B14Smoke"));
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        player.setPos(.5, 250, 2.5);

        // With 3 rows the menu wraps one chest; with 6 rows it wraps a CompoundContainer of two
        // chests placed two blocks apart, which are not adjacent and so do not join into a vanilla
        // double chest.
        for (int rows : new int[]{3, 6}) {
            run("chest " + rows, () -> {
                BlockPos pos = new BlockPos(0, 250, 0);
                level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
                level.setBlockAndUpdate(pos.offset(2, 0, 0), Blocks.CHEST.defaultBlockState());
                ChestBlockEntity a = (ChestBlockEntity) level.getBlockEntity(pos), b = (ChestBlockEntity) level.getBlockEntity(pos.offset(2, 0, 0));
                a.clearContent();
                b.clearContent();
                net.minecraft.world.Container o = rows == 3 ? a : new CompoundContainer(a, b);
                // Container id 14 must match the id passed to ContainerSorting.sort below.
                ChestMenu menu = new ChestMenu(rows == 3 ? MenuType.GENERIC_9x3 : MenuType.GENERIC_9x6, 14, player.getInventory(), o, rows);
                player.containerMenu = menu;
                // Worked case: 62 and 7 stone (69 in total) plus a named, damaged sword in the
                // last slot (26 or 53) should sort to the sword in slot 0, then 64 and 5 stone.
                o.setItem(0, new ItemStack(Items.STONE, 62));
                o.setItem(8, new ItemStack(Items.STONE, 7));
                ItemStack sword = new ItemStack(Items.IRON_SWORD);
                sword.setDamageValue(19);
                sword.set(DataComponents.CUSTOM_NAME, Component.literal("B14 preserve"));
                o.setItem(rows * 9 - 1, sword);
                check(ContainerSorting.sort(menu, player, 14, menu.getStateId()), "Native chest accepted " + rows);
                check(ItemStack.matches(sword, o.getItem(0)) && o.getItem(1).getCount() == 64 && o.getItem(2).getCount() == 5, "Native chest conserves stacks/components " + rows);
                // Sorting must be refused for a different container id (99) or for a state id one
                // past the current one.
                check(!ContainerSorting.sort(menu, player, 99, menu.getStateId()), "Foreign menu denied " + rows);
                check(!ContainerSorting.sort(menu, player, 14, menu.getStateId() + 1), "Stale state denied " + rows);
                // Both chests are saved to NBT, cleared and loaded again, then read back through
                // o, so the sorted layout must survive serialization.
                CompoundTag savedA = a.saveWithFullMetadata(level.registryAccess()), savedB = b.saveWithFullMetadata(level.registryAccess());
                a.clearContent();
                b.clearContent();
                a.loadWithComponents(savedA, level.registryAccess());
                b.loadWithComponents(savedB, level.registryAccess());
                check(ItemStack.matches(sword, o.getItem(0)) && o.getItem(2).getCount() == 5, "New-version native chest save/reload " + rows);
                // Closing the menu and going back to the inventory menu leaves no chest open for
                // the next loop pass or scenario.
                menu.removed(player);
                player.containerMenu = player.inventoryMenu;
            });
        }

        for (String category : List.of("ring", "necklace", "belt", "cloak")) {
            run(category, () -> {
                clear(player);
                ICurioStacksHandler handler = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(category).orElseThrow();
                var slots = handler.getStacks();
                ItemStack candidate = ItemStack.EMPTY;
                // Takes the first item in registry order that Curios maps to this category and
                // that slot 0 accepts; if none exists, the scenario fails with an exception.
                for (Item item : BuiltInRegistries.ITEM) {
                    ItemStack test = new ItemStack(item);
                    if (CuriosApi.getItemStackSlots(test, player).containsKey(category) && slots.isItemValid(0, test)) {
                        candidate = test;
                        break;
                    }
                }
                if (candidate.isEmpty()) {
                    throw new IllegalStateException("No native candidate for " + category);
                }
                MegaCore.LOGGER.info("B14_SMOKE native {} candidate={}", category, BuiltInRegistries.ITEM.getKey(candidate.getItem()));
                // A custom name makes ItemStack.matches compare components as well, so a stripped
                // or altered stack would fail the checks.
                candidate.set(DataComponents.CUSTOM_NAME, Component.literal("B14 " + category));
                ItemStack before = candidate.copy();
                // The chestplate is compared by identity afterwards, to show that equipping a
                // curio leaves the chest armor slot alone.
                ItemStack armor = new ItemStack(Items.NETHERITE_CHESTPLATE);
                player.setItemSlot(EquipmentSlot.CHEST, armor);
                var used = click(player, candidate, InteractionHand.MAIN_HAND);
                check(used.isCanceled() && used.getCancellationResult().consumesAction(), "Use handled " + category);
                check(candidate.isEmpty() && ItemStack.matches(before, slots.getStackInSlot(0)), "One item equipped " + category);
                check(player.getItemBySlot(EquipmentSlot.CHEST) == armor, "Chestplate unchanged " + category);

                // Every slot is filled with a copy, so the extra click must be canceled without
                // consuming the action and must leave the held stack unchanged.
                for (int i = 0; i < slots.getSlots(); i++) {
                    slots.setStackInSlot(i, before.copy());
                }
                ItemStack extra = before.copy();
                var full = click(player, extra, InteractionHand.MAIN_HAND);
                check(full.isCanceled() && !full.getCancellationResult().consumesAction() && ItemStack.matches(extra, before), "Full category never replaces " + category);

                clear(player);
                // With deny on, the listener vetoes the equip: the held stack must stay whole and
                // slot 0 must stay empty.
                deny = true;
                ItemStack denied = before.copy();
                click(player, denied, InteractionHand.MAIN_HAND);
                check(ItemStack.matches(denied, before) && slots.getStackInSlot(0).isEmpty(), "Native equip event denial retained " + category);
                deny = false;

                ItemStack offhand = before.copy();
                click(player, offhand, InteractionHand.OFF_HAND);
                check(offhand.isEmpty() && ItemStack.matches(before, slots.getStackInSlot(0)), "Offhand use " + category);
                // The player's NBT is saved, the curios are cleared, and the NBT is loaded back;
                // the handler is then looked up again to confirm that slot 0 came back.
                CompoundTag saved = player.saveWithoutId(new CompoundTag());
                clear(player);
                player.load(saved);
                var restored = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(category).orElseThrow().getStacks();
                check(ItemStack.matches(before, restored.getStackInSlot(0)), "Native player save/reload " + category);
            });
        }

        run("ordinary item use", () -> {
            clear(player);
            ItemStack apple = new ItemStack(Items.APPLE, 3);
            var used = click(player, apple, InteractionHand.MAIN_HAND);
            // An apple must pass through uncanceled with its count of 3 intact, showing that the
            // use handler ignores non-curio items.
            check(!used.isCanceled() && apple.getCount() == 3, "Ordinary item keeps its native use");
        });
        MegaCore.LOGGER.info("B14_SMOKE {} checks={} failures={}", failures.isEmpty() ? "PASS" : "FAIL", checks, failures);
        // halt(false) stops the server without waiting, so a smoke run ends after one pass.
        server.halt(false);
    }
}
