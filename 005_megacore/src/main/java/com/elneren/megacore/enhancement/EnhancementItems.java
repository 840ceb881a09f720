/*
 * Declares the five whetstone items in the megacore namespace, each tied to a stone type and a
 * rarity. register must receive the mod event bus. It registers the items and adds a listener that
 * places only the basic whetstone in the Ingredients creative tab.
 */
package com.elneren.megacore.enhancement;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EnhancementItems {
    /**
     * The entries are deferred and resolve to real items only after ITEMS has been registered on
     * the mod bus.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");

    public static final DeferredItem<EnhancementStoneItem> WHETSTONE = registerStone(
            "whetstone", EnhancementStoneType.BASIC, Rarity.COMMON);
    public static final DeferredItem<EnhancementStoneItem> REINFORCED_WHETSTONE = registerStone(
            "reinforced_whetstone", EnhancementStoneType.REINFORCED, Rarity.UNCOMMON);
    public static final DeferredItem<EnhancementStoneItem> RUNIC_WHETSTONE = registerStone(
            "runic_whetstone", EnhancementStoneType.RUNIC, Rarity.RARE);
    public static final DeferredItem<EnhancementStoneItem> ANCIENT_WHETSTONE = registerStone(
            "ancient_whetstone", EnhancementStoneType.ANCIENT, Rarity.EPIC);
    public static final DeferredItem<EnhancementStoneItem> PROTECTED_WHETSTONE = registerStone(
            "protected_whetstone", EnhancementStoneType.PROTECTED, Rarity.EPIC);

    private EnhancementItems() {
    }

    /**
     * Every stone stacks to 64. The factory passes the stone type into the item, and that type
     * decides which levels the stone can attempt from.
     */
    private static DeferredItem<EnhancementStoneItem> registerStone(
            String name, EnhancementStoneType type, Rarity rarity) {
        return ITEMS.registerItem(name, properties -> new EnhancementStoneItem(properties, type),
                new Item.Properties().stacksTo(64).rarity(rarity));
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        modEventBus.addListener(EnhancementItems::addToCreativeTab);
    }

    private static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The other four variants are not offered in any creative tab by this listener.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(WHETSTONE);
        }
    }
}
