/*
 * Registers the pebble block, its item and the world-generation feature under the megacore
 * namespace. One call to register with the mod event bus also wires the renewal system, so
 * everything pebble-related is set up together. The item is offered in the natural blocks creative
 * tab.
 */
package com.elneren.megacore.travel;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registrations for the renewable surface pebble decoration. */
public final class SurfacePebbles {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("megacore");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(BuiltInRegistries.FEATURE, "megacore");

    /**
     * The block has no collision and no occlusion, breaks instantly, and is destroyed rather than
     * moved when a piston pushes it.
     */
    public static final DeferredBlock<SurfacePebblesBlock> BLOCK = BLOCKS.registerBlock(
            "surface_pebbles", SurfacePebblesBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE).noCollission().noOcclusion().instabreak()
                    .sound(SoundType.STONE).pushReaction(PushReaction.DESTROY));
    /**
     * The supplier runs only once registration reaches items, by which point BLOCK.get() can be
     * resolved.
     */
    public static final DeferredItem<BlockItem> ITEM = ITEMS.register(
            "surface_pebbles", () -> new BlockItem((Block) BLOCK.get(), new Item.Properties()));
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> PATCH =
            FEATURES.register("surface_pebbles", SurfacePebblesFeature::new);

    private SurfacePebbles() {}

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        FEATURES.register(modEventBus);
        // Chaining renewal registration here brings its attachment type and event listeners up
        // together with the block.
        SurfacePebbleRenewal.register(modEventBus);
        modEventBus.addListener(SurfacePebbles::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.NATURAL_BLOCKS) event.accept(ITEM);
    }
}
