/*
 * Registers the equipment table block, its block item and its menu type with deferred registers
 * under the megacore namespace, and lists the item in the functional blocks creative tab. register
 * must receive the mod event bus during mod construction so that the deferred entries exist before
 * TABLE, TABLE_ITEM or MENU are resolved.
 */
package com.elneren.megacore.upgrade;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EquipmentTableContent {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("megacore");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(BuiltInRegistries.MENU, "megacore");

    /**
     * noOcclusion is set because the table's shape leaves gaps between the legs, so neighbouring
     * faces must not be culled behind it.
     */
    public static final DeferredBlock<EquipmentTableBlock> TABLE = BLOCKS.registerBlock("equipment_table",
            EquipmentTableBlock::new, BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD).noOcclusion());
    public static final DeferredItem<BlockItem> TABLE_ITEM = ITEMS.registerSimpleBlockItem(TABLE);
    /**
     * Client menus are built by fromNetwork from the block position the block writes when it opens
     * the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<EquipmentTableMenu>> MENU =
            MENUS.register("equipment_table", () -> IMenuTypeExtension.create(EquipmentTableMenu::fromNetwork));

    private EquipmentTableContent() {}

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
        ITEMS.register(eventBus);
        MENUS.register(eventBus);
        eventBus.addListener(EquipmentTableContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) event.accept(TABLE_ITEM);
    }
}
