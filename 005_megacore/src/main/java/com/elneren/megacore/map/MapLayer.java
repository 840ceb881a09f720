/*
 * Classifies a block position as surface, underground or unknown. at works from the dimension
 * type, the loaded chunk's heightmap or sky light. The light-based overloads let callers classify
 * positions from light data they already have. decode turns an index back into a layer, and
 * visibleIn decides whether a layer shows in cave or normal view.
 */
package com.elneren.megacore.map;

import com.elneren.megacore.quest.api.OwnedInstanceRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

public enum MapLayer {
    UNKNOWN,
    SURFACE,
    UNDERGROUND;

    public static MapLayer at(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return UNKNOWN;
        }
        // A dimension with a ceiling and no sky light is underground everywhere, so no chunk is
        // consulted.
        if (level.dimensionType().hasCeiling() && !level.dimensionType().hasSkyLight()) {
            return UNDERGROUND;
        }
        // The false flag asks only for a chunk already at FULL status. An unloaded chunk gives
        // UNKNOWN instead of forcing a load.
        ChunkAccess chunk = level.getChunkSource().getChunk(
                pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        if (chunk == null) {
            return UNKNOWN;
        }
        if (!level.dimensionType().hasSkyLight()) {
            int height = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    pos.getX() & 15, pos.getZ() & 15);
            // The heightmap holds the y just above the top motion-blocking block. With the top
            // block at 63, height is 64, so y 63 and above count as surface and y 62 is
            // underground.
            return pos.getY() + 1 >= height ? SURFACE : UNDERGROUND;
        }

        return fromLight(level.getLightEngine(), pos,
                OwnedInstanceRegistry.isInstance(level.dimension().location()));
    }

    public static MapLayer fromLight(LevelLightEngine lightEngine, BlockPos pos) {
        return fromLight(lightEngine, pos, false);
    }

    private static MapLayer fromLight(
            LevelLightEngine lightEngine, BlockPos pos, boolean instanceDimension) {
        // A section with light turned off counts as having no light data, which fromSky reports as
        // UNKNOWN.
        boolean precise = lightEngine.lightOnInSection(SectionPos.of(pos));
        int skyLight = precise
                ? lightEngine.getLayerListener(LightLayer.SKY).getLightValue(pos)
                : 0;
        return fromSky(precise, skyLight, instanceDimension);
    }

    public static MapLayer fromSky(boolean lightDataAvailable, int skyLight) {
        return fromSky(lightDataAvailable, skyLight, false);
    }

    public static MapLayer fromSky(
            boolean lightDataAvailable, int skyLight, boolean instanceDimension) {
        if (!lightDataAvailable) {
            return UNKNOWN;
        }
        // Instance dimensions count as surface only under full sky light
        int surfaceThreshold = instanceDimension ? 15 : 1;
        return skyLight >= surfaceThreshold ? SURFACE : UNDERGROUND;
    }

    public static MapLayer decode(int value) {
        // values()[value] inverts ordinal(): 2 gives UNDERGROUND, while 3 or -1 gives UNKNOWN.
        return value >= 0 && value < values().length ? values()[value] : UNKNOWN;
    }

    public boolean visibleIn(boolean cave, boolean inConnectedVolume) {
        // Cave view shows only UNDERGROUND inside the connected volume, and normal view shows only
        // SURFACE, so UNKNOWN is never visible.
        return cave ? this == UNDERGROUND && inConnectedVolume : this == SURFACE;
    }
}
