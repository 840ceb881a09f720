/*
 * Gives a repeatable chunk position for each attempt number, placed on a spiral ring 40 to 68
 * chunks from the road origin's chunk. The same seed, salt and origin always give the same
 * sequence.
 */
package com.elneren.megacore.world.gateway;

import com.elneren.megacore.world.road.RoadOrigin;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/**
 * Deterministic candidate selection for the dormant gateway along a
 * golden-angle spiral around the road origin.
 */
final class DormantGatewayLandPlacement {
    static final int MINIMUM_RADIUS_CHUNKS = 40;
    static final int MAXIMUM_RADIUS_CHUNKS = 68;

    private static final int CANDIDATE_PERIOD = 1024;
    private static final double GOLDEN_ANGLE = Math.PI * (3.0D - Math.sqrt(5.0D));

    private DormantGatewayLandPlacement() {
    }

    static ChunkPos candidateChunk(long seed, int salt, RoadOrigin origin, int attempt) {
        if (origin == null || attempt < 0) {
            throw new IllegalArgumentException("Dormant gateway candidate inputs are invalid");
        }

        // Reseeded on every call, so the rotation is identical for every attempt and only the
        // attempt number varies the point.
        RandomSource random = RandomSource.create(seed ^ Integer.toUnsignedLong(salt));
        double rotation = random.nextDouble() * Math.PI * 2.0D;
        // Since 73 is odd, it is coprime with 1024, so attempts 0 to 1023 each get a distinct
        // radius slot. Attempt 0 gives normalized 0.5/1024, which yields a radius of about 40.6
        // chunks.
        int decorrelated = Math.floorMod(attempt * 73, CANDIDATE_PERIOD);
        double normalized = (decorrelated + 0.5D) / CANDIDATE_PERIOD;
        double radius = MINIMUM_RADIUS_CHUNKS
                + Math.sqrt(normalized) * (MAXIMUM_RADIUS_CHUNKS - MINIMUM_RADIUS_CHUNKS);
        double angle = rotation + attempt * GOLDEN_ANGLE;
        // The floor happens before the shift, so negative block coordinates map to the correct
        // chunk, for example -1 becomes chunk -1.
        int originChunkX = (int) Math.floor(origin.x()) >> 4;
        int originChunkZ = (int) Math.floor(origin.z()) >> 4;

        return new ChunkPos(
                originChunkX + (int) Math.round(Math.cos(angle) * radius),
                originChunkZ + (int) Math.round(Math.sin(angle) * radius)
        );
    }
}
