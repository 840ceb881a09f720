/*
 * Decides whether a chunk can host the gateway by asking the owned road network for the nearest
 * access point to the chunk. The access must lie within 20 blocks of the chunk and no closer than
 * 9.
 */
package com.elneren.megacore.world.gateway;

import com.elneren.megacore.world.road.OwnedRoadNetwork;
import com.elneren.megacore.world.road.RoadOrigin;
import com.elneren.megacore.world.road.RoadTerrainSampler;

final class DormantGatewayPathPlacement {
    static final double MINIMUM_PATH_DISTANCE = 9.0D;
    static final double MAXIMUM_PATH_DISTANCE = 20.0D;

    private DormantGatewayPathPlacement() {
    }

    static boolean hasApproach(long seed, RoadOrigin origin, RoadTerrainSampler terrain, int chunkX, int chunkZ) {
        // Measures from the chunk's central block: local block 8 plus 0.5 to reach its middle.
        double anchorX = (chunkX << 4) + 8.5D;
        double anchorZ = (chunkZ << 4) + 8.5D;
        return OwnedRoadNetwork.nearestAccess(
                        seed,
                        origin,
                        terrain,
                        anchorX,
                        anchorZ,
                        MAXIMUM_PATH_DISTANCE
                )
                .filter(access -> access.distance() >= MINIMUM_PATH_DISTANCE)
                .isPresent();
    }
}
