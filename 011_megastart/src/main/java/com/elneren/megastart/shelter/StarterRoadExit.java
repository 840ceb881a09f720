package com.elneren.megastart.shelter;

import net.minecraft.core.BlockPos;

/**
 * Road exit payload for MegaCore, placed at the manor's road marker relative to the arrival point.
 */
final class StarterRoadExit {
    private StarterRoadExit() {}

    static long[] originPayload(int arrivalX, int arrivalZ) {
        int anchorX = arrivalX - 11;
        int anchorZ = arrivalZ - 2;
        BlockPos road = SurfaceManorLayout.local("road");
        // The anchor uses the same offsets from arrival as StarterMineheadTreePlacementGuard.
        return new long[]{1L, anchorX + road.getX(), anchorZ + road.getZ(), 1L, 0L};
    }
}
