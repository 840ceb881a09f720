/*
 * When the JVM system property megacore.roadBackendSpike is true, and only after register has
 * hooked the listener, this takes a road snapshot over a square ring of chunks around the
 * overworld spawn. It then finds the nearest road within 2048 blocks of the spawn block's centre
 * and logs one pass line with probe, road and segment counts. When no road is found, it throws,
 * which fails the server start handler.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class RoadBackendSpikeEvents {
    private static final String ENABLE_PROPERTY = "megacore.roadBackendSpike";
    private static final int PERIMETER_RADIUS_CHUNKS = 40;

    private RoadBackendSpikeEvents() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(RoadBackendSpikeEvents::onServerStarted);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (!Boolean.getBoolean(ENABLE_PROPERTY)) return;
        var level = event.getServer().overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        // Probes only the ring of chunks around spawn to keep the check bounded.
        List<ChunkPos> loaded = perimeter(new ChunkPos(spawn), PERIMETER_RADIUS_CHUNKS);
        RoadNetworkSnapshot snapshot = new OwnedRoadNetworkProvider().snapshot(level, loaded);
        // Adding 0.5 measures from the centre of the spawn block; 2048 is the search limit passed
        // to nearest.
        RoadAccessPoint nearest = snapshot.nearest(spawn.getX() + 0.5, spawn.getZ() + 0.5, 2048)
                .orElseThrow(() -> new IllegalStateException("RoadWeaver produced no stored road on the bounded spawn perimeter"));
        MegaCore.LOGGER.info("ROAD_BACKEND_SPIKE_PASS backend={} probes={} roads={} segments={} nearestRoad={} nearestDistance={}",
                snapshot.backend(), loaded.size(), snapshot.segments().stream().map(RoadSegment::roadId).distinct().count(),
                snapshot.segments().size(), nearest.roadId(), Math.round(nearest.distance()));
    }

    /**
     * Returns the chunks at exactly radiusChunks Chebyshev distance from the centre, 8 × radius of
     * them. Example: radius 1 gives rows of 3 at the top and bottom plus one chunk on each side, 8
     * in total. The side loop excludes minZ and maxZ so that corners are not duplicated. The
     * returned list is unmodifiable.
     */
    static List<ChunkPos> perimeter(ChunkPos center, int radiusChunks) {
        if (center == null || radiusChunks <= 0)
            throw new IllegalArgumentException("Road probe center must exist and radius must be positive");
        ArrayList<ChunkPos> chunks = new ArrayList<>(radiusChunks * 8);
        int minX = center.x - radiusChunks, maxX = center.x + radiusChunks;
        int minZ = center.z - radiusChunks, maxZ = center.z + radiusChunks;
        for (int x = minX; x <= maxX; x++) {
            chunks.add(new ChunkPos(x, minZ));
            chunks.add(new ChunkPos(x, maxZ));
        }
        for (int z = minZ + 1; z < maxZ; z++) {
            chunks.add(new ChunkPos(minX, z));
            chunks.add(new ChunkPos(maxX, z));
        }
        return List.copyOf(chunks);
    }
}
