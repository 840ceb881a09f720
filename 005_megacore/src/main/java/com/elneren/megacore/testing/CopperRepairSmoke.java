/*
 * Runs a set of anvil repair checks with a fake player at a fixed spot once the server has
 * started, but only when the system property is set. It then logs a PASS/FAIL summary and halts
 * the server. started walks every damageable registered item and builds a worn fixture through
 * worn. It then opens a fresh anvil through menu, which resets inventory, coins and XP, and clicks
 * the result slot while comparing coin balance, XP levels and slot contents. Later scenarios cover
 * refusal, shift-click, persistence, Creative, huge prices and the copper items. All checks share
 * the static failure list and counter.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.ArmorItemStats;
import com.elneren.megacore.currency.CoinStorage;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.currency.CurrencyService;
import com.elneren.megacore.enhancement.EnhancementComponents;
import com.elneren.megacore.equipment.CopperEquipment;
import com.elneren.megacore.repair.GoldRepair;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Opt-in smoke test for B12. It runs transactions through the native AnvilMenu on a placed anvil
 * with a fake player, switches the player between Survival and Creative, saves and loads the
 * player through native NBT, and then queries the loaded recipe manager and the item registry.
 */
public final class CopperRepairSmoke {
    /**
     * Collects the label of each failed check, plus the label and error of each scenario that
     * threw; the final summary prints it and reports PASS only when it is empty.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    private static int checks;

    /**
     * Counts every assertion, whether or not it passes, so the summary shows how many checks ran.
     */
    private static void check(boolean ok, String label) {
        checks++;
        if (!ok) {
            FAILURES.add(label);
            MegaCore.LOGGER.error("B12_SMOKE FAIL {}", label);
        }
    }

    /**
     * Catches Throwable, not just Exception, so a crash inside one scenario or item is recorded as
     * a failure while the rest still run and the server still halts.
     */
    private static void scenario(String label, Runnable run) {
        try {
            run.run();
        } catch (Throwable error) {
            FAILURES.add(label + ": " + error);
            MegaCore.LOGGER.error("B12_SMOKE ERROR " + label, error);
        }
    }

    /**
     * Boolean.getBoolean reads the JVM system property and is true only for the text "true" in any
     * case; without it the listener is never added and nothing runs.
     */
    public static void register() {
        if (Boolean.getBoolean("megacore.copperRepairSmoke")) {
            NeoForge.EVENT_BUS.addListener(CopperRepairSmoke::started);
        }
    }

    /**
     * Every call starts from a known state: an empty inventory, exactly money coins and zero XP
     * levels. Any XP charge or extra debit then shows up in the balance or level checks.
     */
    private static AnvilMenu menu(ServerPlayer player, BlockPos pos, ItemStack item, int money) {
        player.getInventory().clearContent();
        player.setData(CurrencyContent.COINS, new CoinStorage(money, 0));
        player.setExperienceLevels(0);
        // The anvil block is placed again on every call, so each menu works against an anvil at
        // pos.
        player.serverLevel().setBlockAndUpdate(pos, Blocks.ANVIL.defaultBlockState());
        AnvilMenu menu = new AnvilMenu(12, player.getInventory(), ContainerLevelAccess.create(
                player.level(), pos));
        // Makes this the player's open menu before items are inserted, so the clicks below go to
        // this menu.
        player.containerMenu = menu;
        // A copy goes in, so the caller's stack stays untouched and can later be compared against
        // slot 0 or the inventory.
        menu.getSlot(0).set(item.copy());
        return menu;
    }

    private static ItemStack worn(Item item) {
        ItemStack stack = new ItemStack(item);
        // Leaves one durability point, clamped to at least 1 so items with tiny max damage are
        // still damaged; a diamond pickaxe with 1561 max damage gets 1560.
        stack.setDamageValue(Math.max(1, stack.getMaxDamage() - 1));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("B12 preserved"));
        // The high repair cost, name, custom data and enhancement level must all come through a
        // gold repair unchanged, because the expected result is an exact copy with only damage
        // reset.
        stack.set(DataComponents.REPAIR_COST, 1000);
        CompoundTag data = new CompoundTag();
        data.putInt("sharpening", 9);
        data.putString("rune", "preserve");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        stack.set(EnhancementComponents.LEVEL.get(), 9);
        return stack;
    }

    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(0, 250, 0);
        // The fixed UUID and name give the same fake player on every run.
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("ba121212-0000-4000-8000-000000000012"), "B12Smoke"));
        player.setPos(0.5, 250, 2.5);
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        // Element 0 counts every damageable item tried, and element 1 counts those outside the
        // minecraft namespace; an array lets the lambdas below change them.
        int[] categories = {0, 0};
        for (Item item : BuiltInRegistries.ITEM) {
            if (!item.getDefaultInstance().isDamageableItem()) continue;
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            scenario("native transaction " + id, () -> {
                categories[0]++;
                if (!id.startsWith("minecraft:")) categories[1]++;
                ItemStack input = worn(item);
                // If setDamageValue had no effect, the item counts as immune to damage. Taking the
                // result must then yield nothing, leave the input in place and keep all 5 coins.
                // After that the DAMAGE component is written directly so the paid repair path can
                // still be tested.
                if (input.getDamageValue() == 0) {
                    AnvilMenu intactMenu = menu(player, pos, input, 5);
                    intactMenu.setItemName(input.getHoverName().getString());
                    intactMenu.clicked(2, 0, ClickType.PICKUP, player);
                    check(intactMenu.getCarried().isEmpty()
                                    && ItemStack.matches(intactMenu.getSlot(0).getItem(), input)
                                    && CurrencyService.storage(player).balance().intValueExact() == 5,
                            "native damage immunity needs no paid repair " + id);
                    input.set(DataComponents.DAMAGE,
                            Math.max(1, input.getMaxDamage() - 1));
                    MegaCore.LOGGER.info("B12_SMOKE native_damage_immune={} serializedDamage={}",
                            id, input.getDamageValue());
                }
                check(input.getDamageValue() > 0, "damaged fixture " + id);
                // Unbreaking II is added so the repair must also keep enchantments intact.
                input.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                        .getHolderOrThrow(Enchantments.UNBREAKING), 2);
                int price = GoldRepair.price(input);
                // The player gets exactly the quoted price, so a correct single debit leaves a
                // balance of zero.
                AnvilMenu menu = menu(player, pos, input, price);
                ItemStack expected = input.copy();
                expected.setDamageValue(0);
                check(ItemStack.matches(menu.getSlot(2).getItem(), expected), "preview/data " + id);
                // The shown cost must equal the gold price, and pickup must be allowed even though
                // the player has zero XP levels.
                check(menu.getCost() == price && menu.getSlot(2).mayPickup(player),
                        "zero XP/exact gold " + id);
                menu.clicked(2, 0, ClickType.PICKUP, player);
                check(ItemStack.matches(menu.getCarried(), expected), "native cursor result " + id);
                check(CurrencyService.storage(player).balance().signum() == 0
                        && player.experienceLevel == 0, "one gold debit/no XP " + id);
                check(menu.getSlot(0).getItem().isEmpty(), "input consumed " + id);
                // A second click while the repaired item is already on the cursor must neither
                // debit again nor change the carried stack.
                menu.clicked(2, 0, ClickType.PICKUP, player);
                check(CurrencyService.storage(player).balance().signum() == 0
                        && ItemStack.matches(menu.getCarried(), expected), "repeat safe " + id);
            });
        }
        scenario("failure and shift paths", () -> {
            ItemStack input = worn(Items.DIAMOND_PICKAXE);
            int price = GoldRepair.price(input);
            // One coin short of the price: clicking and shift-moving the result must both do
            // nothing and take no coins.
            AnvilMenu menu = menu(player, pos, input, price - 1);
            menu.clicked(2, 0, ClickType.PICKUP, player);
            check(menu.getCarried().isEmpty() && ItemStack.matches(
                    menu.getSlot(0).getItem(), input), "insufficient gold unchanged");
            check(menu.quickMoveStack(player, 2).isEmpty(), "direct shift cannot bypass payment");
            check(CurrencyService.storage(player).balance().intValueExact() == price - 1,
                    "refusal no debit");
            player.setData(CurrencyContent.COINS, new CoinStorage(price, 0));
            // Filling every main inventory slot leaves the shift-click with nowhere to go, so it
            // must neither consume the input nor charge.
            for (int i = 0; i < player.getInventory().items.size(); i++) {
                player.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
            }
            menu.clicked(2, 0, ClickType.QUICK_MOVE, player);
            check(CurrencyService.storage(player).balance().intValueExact() == price
                    && menu.getSlot(0).hasItem(), "full inventory no debit");
            // Freeing slot 8 gives the shift-click exactly one target; the repaired item must land
            // there and the full price must be debited once.
            player.getInventory().setItem(8, ItemStack.EMPTY);
            menu.clicked(2, 0, ClickType.QUICK_MOVE, player);
            check(CurrencyService.storage(player).balance().signum() == 0 && !menu
                            .getSlot(0).hasItem()
                            && player.getInventory().getItem(8).getDamageValue() == 0,
                    "native shift once");
            // A save and load round trip through the player's own NBT must keep both the zero
            // balance and the repaired item.
            CompoundTag saved = player.saveWithoutId(new CompoundTag());
            player.load(saved);
            check(CurrencyService.storage(player).balance().signum() == 0
                    && player.getInventory().getItem(8).getDamageValue() == 0,
                    "new-world player persistence preserves paid repair");
            menu = menu(player, pos, input, price);
            // Closing with full funds and a pending result must charge nothing and put the
            // original input back into the inventory.
            menu.removed(player);
            check(CurrencyService.storage(player).balance().intValueExact() == price,
                    "closing no payment");
            check(player.getInventory().items.stream().anyMatch(s -> ItemStack.matches(s, input)),
                    "closing returns unchanged input");
        });
        scenario("native operations and creative", () -> {
            // An undamaged sword gives no repair result. Renaming it must still use the normal XP
            // cost, for example 10 levels minus the reported cost, and leave the 20 coins
            // untouched.
            AnvilMenu menu = menu(player, pos, new ItemStack(Items.IRON_SWORD), 20);
            check(!menu.getSlot(2).hasItem(), "whole item no repair result");
            player.setExperienceLevels(10);
            menu.setItemName("Native rename");
            int xpCost = menu.getCost();
            menu.clicked(2, 0, ClickType.PICKUP, player);
            check(menu.getCarried().getHoverName().getString().equals("Native rename")
                            && player.experienceLevel == 10 - xpCost
                            && CurrencyService.storage(player).balance().intValueExact() == 20,
                    "undamaged native rename still uses XP");
            menu = menu(player, pos, worn(Items.IRON_SWORD), 20);
            player.setExperienceLevels(10);
            // A worn sword with an ingot in the second slot goes through the normal material
            // repair. With the repair cost of 1000 from worn, the cost must reach at least 40 and
            // no result may be offered.
            menu.getSlot(1).set(new ItemStack(Items.IRON_INGOT));
            check(menu.getCost() >= 40 && !menu.getSlot(2).hasItem(),
                    "second input retains native prior-work gate");
            // In Creative with zero coins the repair must still complete with no balance change.
            // Survival is restored afterwards so later scenarios charge normally.
            player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
            menu = menu(player, pos, worn(Items.SHEARS), 0);
            menu.clicked(2, 0, ClickType.PICKUP, player);
            check(!menu.getCarried().isEmpty() && menu.getCarried().getDamageValue() == 0
                            && CurrencyService.storage(player).balance().signum() == 0,
                    "creative native free service");
            player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        });
        scenario("large price and stale funds", () -> {
            ItemStack input = worn(Items.DIAMOND_PICKAXE);
            // With max damage Integer.MAX_VALUE and damage one below it, the gold price must
            // exceed Short.MAX_VALUE (32767), and pickup must still be allowed.
            input.set(DataComponents.MAX_DAMAGE, Integer.MAX_VALUE);
            input.setDamageValue(Integer.MAX_VALUE - 1);
            int price = GoldRepair.price(input);
            AnvilMenu menu = menu(player, pos, input, price);
            check(price > Short.MAX_VALUE && menu.getSlot(2).mayPickup(player),
                    "large quote bypasses vanilla XP short and prior-work limit");
            // Coins are removed after the preview was computed, so the pickup must check funds
            // again and refuse. Restoring the exact price then lets the same menu complete with a
            // zero balance.
            player.setData(CurrencyContent.COINS, CoinStorage.EMPTY);
            menu.clicked(2, 0, ClickType.PICKUP, player);
            check(menu.getCarried().isEmpty() && ItemStack.matches(menu
                            .getSlot(0).getItem(), input),
                    "funds revalidated after preview");
            player.setData(CurrencyContent.COINS, new CoinStorage(price, 0));
            menu.clicked(2, 0, ClickType.PICKUP, player);
            check(!menu.getCarried().isEmpty() && menu.getCarried().getDamageValue() == 0
                            && CurrencyService.storage(player).balance().signum() == 0,
                    "large price exact debit");
        });
        scenario("copper registry and recipes", () -> {
            for (DeferredItem<? extends Item> entry : CopperEquipment.ALL) {
                Item item = entry.get();
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                check(item.getDefaultInstance().isDamageableItem(), "copper durability " + id);
                // Each copper item is expected to have a loaded recipe whose id equals the item's
                // registry id.
                check(server.getRecipeManager().byKey(id).isPresent(), "loaded copper recipe " + id);
                if (item instanceof ArmorItem armor) {
                    // The base rating must equal five times the sum of the leather and iron
                    // defense for that slot, which is ten times their average. Leather 3 and iron
                    // 6 for a chestplate give 45.
                    check(ArmorItemStats.baseRating(item.getDefaultInstance())
                                    == 5.0 * (ArmorMaterials.LEATHER.value().getDefense(armor.getType())
                                    + ArmorMaterials.IRON.value().getDefense(armor.getType())),
                            "armor exact midpoint " + id);
                    // Durability must be below the value getDurability gives for multiplier 15,
                    // which the label ties to iron.
                    check(item.getDefaultInstance().getMaxDamage()
                                    < armor.getType().getDurability(15),
                            "armor durability below iron " + id);
                }
            }
            check(CopperEquipment.TIER.getIncorrectBlocksForDrops().equals(
                    Tiers.STONE.getIncorrectBlocksForDrops()), "stone mining tier");
        });
        // Requires more than five damageable items and at least one outside the minecraft
        // namespace, so an empty or vanilla-only sweep fails.
        check(categories[0] > 5 && categories[1] > 0, "vanilla and modded registry coverage");
        MegaCore.LOGGER.info("B12_SMOKE {} checks={} durableItems={} moddedItems={} failures={}",
                FAILURES.isEmpty() ? "PASS" : "FAIL", checks, categories[0], categories[1],
                FAILURES);
        // Stops the server after the summary is logged, so a run with the property set ends after
        // one pass.
        server.halt(false);
    }
}
