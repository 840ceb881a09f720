// Stand-in for Desert Storms' ModBlocks: only the members this project calls.
package com.BreadRes.DesertStorms.registry;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ModBlocks {
    private static final Block SAND_DRIFT_BLOCK = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("desertstorms", "sand_drift"),
            new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Supplier<Block> SAND_DRIFT = () -> SAND_DRIFT_BLOCK;

    private ModBlocks() {}
}
