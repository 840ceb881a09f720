package com.elneren.megacore.location;

import com.elneren.megacore.world.road.WildernessTerrainPlan;

import net.minecraft.core.BlockPos;

/** Structure piece that supplies its own approach and terrain formation. */
public interface PreparedTerrainGeometry {
    /**
     * This is consulted only on a start's first piece, and it replaces the exterior column search.
     */
    BlockPos terrainApproach();

    WildernessTerrainPlan.Formation terrainFormation(BlockPos approach);
}
