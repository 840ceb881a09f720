// Stand-in for Minecraft's BiomeColors: biome tints at a position; water is the plain default blue here.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    private static final int DEFAULT_WATER = 0x3F76E4;

    /** No biome data is kept, so every position has the default water colour. */
    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        return DEFAULT_WATER;
    }
}
