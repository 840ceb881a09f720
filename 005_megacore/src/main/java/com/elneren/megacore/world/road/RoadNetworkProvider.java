package com.elneren.megacore.world.road;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Produces an immutable road snapshot for a requested chunk coverage.
 */
public interface RoadNetworkProvider {
    /**
     * The backend this provider stands for.
     */
    RoadBackendId backend();

    /**
     * Produces a snapshot covering the supplied chunks.
     */
    RoadNetworkSnapshot snapshot(
            ServerLevel level,
            Collection<ChunkPos> required);
}
