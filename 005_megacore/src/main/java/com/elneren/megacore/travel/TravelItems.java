/*
 * Registers a single plain stackable item, teleport_stone_1, and adds it to the ingredients
 * creative tab once register is called with the mod event bus.
 */
package com.elneren.megacore.travel;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TravelItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");

    /**
     * The item stacks to 64 with common rarity and is created as a plain Item with no extra
     * behaviour.
     */
    public static final DeferredItem<Item> TELEPORT_STONE_1 = ITEMS.registerSimpleItem("teleport_stone_1",
            new Item.Properties().stacksTo(64).rarity(Rarity.COMMON));

    private TravelItems() {}

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        modEventBus.addListener(TravelItems::addToCreativeTab);
    }

    private static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(TELEPORT_STONE_1);
        }
    }
}
