/*
 * Decides whether vegetation at a block should be suppressed because it sits on a road, and only
 * ever in the overworld. When RoadArchitectBridge is enabled for the level, the bridge alone
 * decides using its half width. Otherwise the 1.55-block road-surface check of
 * OwnedRoadTreePlacementGuard runs at the block centre, and smoke runs count the hits.
 */
package com.elneren.megacore.world.road;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.RandomState;

public final class OwnedRoadVegetationPlacementGuard {
    private static final AtomicInteger SMOKE_SUPPRESSED = new AtomicInteger();

    private OwnedRoadVegetationPlacementGuard() {}

    public static boolean suppress(ServerLevel level, BlockPos position) {
        if (!Level.OVERWORLD.equals(level.dimension())) return false;
        if (RoadArchitectBridge.enabled(level)) {
            return RoadArchitectBridge.protectsVegetation(level, position, RoadArchitectBridge.HALF_WIDTH);
        }
        RandomState random = level.getChunkSource().randomState();
        // Physical-roads mode is checked inside this finite query, which returns false when the
        // mode is off or when planning fails.
        boolean suppressed = OwnedRoadTreePlacementGuard.excludesRoadSurface(level,
                level.getSeed(), OwnedRoadOriginResolver.resolve(random),
                OwnedRoadTerrain.forLevel(level), position.getX() + .5, position.getZ() + .5);
        if (suppressed && Boolean.getBoolean("megacore.ownedRoadSmoke")) {
            SMOKE_SUPPRESSED.incrementAndGet();
        }
        return suppressed;
    }

    static int smokeSuppressed() {
        return SMOKE_SUPPRESSED.get();
    }
}
