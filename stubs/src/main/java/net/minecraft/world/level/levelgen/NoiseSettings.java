// Stand-in for Minecraft's NoiseSettings: the vertical range and noise cell size of a generator.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public int getCellWidth() {
        return noiseSizeHorizontal * 4;
    }

    public int getCellHeight() {
        return noiseSizeVertical * 4;
    }

    /** The part of this range that lies inside the accessor's build range. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heights) {
        int bottom = Math.max(minY, heights.getMinBuildHeight());
        int top = Math.min(minY + height, heights.getMaxBuildHeight()) - bottom;
        return new NoiseSettings(bottom, Math.max(0, top), noiseSizeHorizontal, noiseSizeVertical);
    }
}
