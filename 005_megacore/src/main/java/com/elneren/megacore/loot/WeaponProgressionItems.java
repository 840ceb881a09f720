/*
 * Declares the upgrade scroll and rune items under the "megacore" namespace through a deferred
 * register. The static fields are only handles until register attaches that register to the mod
 * event bus. Five scrolls pair a WeaponScrollTier with a vanilla display rarity. Three runes each
 * carry one affix type and a fixed value that is passed to WeaponRuneItem. register also adds a
 * listener that lists the runes, but not the scrolls, in the ingredients creative tab.
 */
package com.elneren.megacore.loot;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WeaponProgressionItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");

    public static final DeferredItem<WeaponLevelScrollItem> COMMON_SCROLL = registerScroll(
            "common_weapon_scroll", WeaponScrollTier.COMMON, Rarity.COMMON);
    public static final DeferredItem<WeaponLevelScrollItem> RARE_SCROLL = registerScroll(
            "rare_upgrade_scroll", WeaponScrollTier.RARE, Rarity.UNCOMMON);
    public static final DeferredItem<WeaponLevelScrollItem> EPIC_SCROLL = registerScroll(
            "epic_upgrade_scroll", WeaponScrollTier.EPIC, Rarity.RARE);
    /**
     * LEGENDARY and MYTHIC share Rarity.EPIC, so the two tiers show the same name colour even
     * though they are different items.
     */
    public static final DeferredItem<WeaponLevelScrollItem> LEGENDARY_SCROLL = registerScroll(
            "legendary_upgrade_scroll", WeaponScrollTier.LEGENDARY, Rarity.EPIC);
    public static final DeferredItem<WeaponLevelScrollItem> MYTHIC_SCROLL = registerScroll(
            "mythic_upgrade_scroll", WeaponScrollTier.MYTHIC, Rarity.EPIC);

    /**
     * The integer becomes the rune's default roll value; for example, a fury rune with no override
     * component applies WEAPON_DAMAGE 8 and shows 8 in its tooltip.
     */
    public static final DeferredItem<WeaponRuneItem> FURY_RUNE = registerRune(
            "fury_rune", RpgAffixType.WEAPON_DAMAGE, 8);
    public static final DeferredItem<WeaponRuneItem> BREACH_RUNE = registerRune(
            "breach_rune", RpgAffixType.ARMOR_PENETRATION, 12);
    public static final DeferredItem<WeaponRuneItem> MASTERY_RUNE = registerRune(
            "mastery_rune", RpgAffixType.SKILL_COOLDOWN, 15);

    private WeaponProgressionItems() {
    }

    private static DeferredItem<WeaponLevelScrollItem> registerScroll(String id,
            WeaponScrollTier tier, Rarity itemRarity) {
        // registerItem builds the properties given here and hands them to the factory, so every
        // scroll stacks to 16 with the rarity chosen by its caller.
        return ITEMS.registerItem(id,
                properties -> new WeaponLevelScrollItem(properties, tier),
                new Item.Properties().stacksTo(16).rarity(itemRarity));
    }

    private static DeferredItem<WeaponRuneItem> registerRune(String id,
            RpgAffixType type, int value) {
        return ITEMS.registerItem(id,
                properties -> new WeaponRuneItem(properties, type, value),
                new Item.Properties().stacksTo(16).rarity(Rarity.RARE));
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        modEventBus.addListener(WeaponProgressionItems::addToCreativeTab);
    }

    private static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the vanilla ingredients tab receives items; every other tab's build event passes
        // through untouched.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(FURY_RUNE);
            event.accept(BREACH_RUNE);
            event.accept(MASTERY_RUNE);
        }
    }
}
