/*
 * Registers two books in the megacore namespace that stack to 16: a rare technique-point book and
 * an uncommon passive-point book. Each is built as a ProgressionBookItem with its own type.
 * register() attaches the deferred register and a listener to the given mod event bus, which lists
 * both books in the vanilla Ingredients creative tab.
 */
package com.elneren.megacore.skills;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Books that grant technique and passive progression points. */
public final class ProgressionBookItems {
    /**
     * Both items are created only when register() attaches this deferred register to the mod event
     * bus.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("megacore");

    public static final DeferredItem<ProgressionBookItem> TECHNIQUE_POINT_BOOK =
            ITEMS.registerItem("technique_point_book",
                    properties -> new ProgressionBookItem(properties, ProgressionBookType.TECHNIQUE),
                    new Item.Properties().stacksTo(16).rarity(Rarity.RARE)
                            // Technique books always show the enchantment glint.
                            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true));

    public static final DeferredItem<ProgressionBookItem> PASSIVE_POINT_BOOK =
            ITEMS.registerItem("passive_point_book",
                    properties -> new ProgressionBookItem(properties, ProgressionBookType.PASSIVE),
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    private ProgressionBookItems() {}

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        modEventBus.addListener(ProgressionBookItems::addToCreativeTab);
    }

    private static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Both books appear only in the Ingredients tab, in technique-then-passive order.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(TECHNIQUE_POINT_BOOK);
            event.accept(PASSIVE_POINT_BOOK);
        }
    }
}
