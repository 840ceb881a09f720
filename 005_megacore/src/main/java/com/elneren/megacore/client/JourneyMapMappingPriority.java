/*
 * Reorders the chunk positions JourneyMap offers for mapping, so that unmapped chunks near the
 * player's minimap view come first. tick stores a snapshot of the dimension, player chunk and view
 * radius in the volatile view field, or clears it when the client is not ready. order classifies
 * each chunk as unavailable, mapped or unmapped, sorts by rank, then distance, then position, and
 * returns the input unchanged when there is no view or the map type or dimension does not match.
 * order also logs preparation progress, throttled with lastLog and wasIncomplete, and reset clears
 * all three fields.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import journeymap.client.JourneymapClient;
import journeymap.client.data.DataCache;
import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.properties.MiniMapProperties;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;

public final class JourneyMapMappingPriority {
    /**
     * Extra block distance beyond the view radius that still counts as near the view for ranking
     * and progress counts.
     */
    public static final int MARGIN_BLOCKS = 48;
    /**
     * volatile makes a View written by tick visible to readers on other threads; order copies it
     * into a local once, so one call works from a single snapshot.
     */
    private static volatile View view;
    private static long lastLog;
    private static boolean wasIncomplete;

    record View(String dimension, int x, int z, int radius) {}

    record Candidate(ChunkPos position, boolean available, boolean mapped) {}

    private JourneyMapMappingPriority() {}

    static void tick(Minecraft minecraft) {
        JourneymapClient client = JourneymapClient.getInstance();
        if (minecraft.level == null || minecraft.player == null || client == null
                || !Boolean.TRUE.equals(client.isInitialized())) {
            // With no view, order passes every list through untouched.
            view = null;
            return;
        }
        MiniMapProperties properties = client.getMiniMapProperties1();
        // The radius is getSize() times 256 divided by the zoom level and rounded up, and it is
        // compared with block distances later. Zoom is clamped to at least 1 to avoid dividing by
        // zero: size 1 at zoom 2 gives 128.
        view = new View(
                minecraft.level.dimension().location().toString(),
                minecraft.player.chunkPosition().x,
                minecraft.player.chunkPosition().z,
                (int) Math.ceil(properties.getSize() * 256.0 / Math.max(1, properties.zoomLevel.get()))
        );
    }

    public static List<ChunkPos> order(MapType type, List<ChunkPos> nativeArea) {
        View current = view;
        // Only day or night map types in the viewed dimension are reordered.
        if (current == null || !type.isDayOrNight()
                || !type.dimension.location().toString().equals(current.dimension)) {
            return nativeArea;
        }
        ArrayList<Candidate> candidates = new ArrayList<>(nativeArea.size());
        int missing = 0;
        int waiting = 0;
        for (ChunkPos position : nativeArea) {
            ChunkMD chunk = DataCache.INSTANCE.getChunkMD(position.toLong());
            // Available means chunk data is cached, holds a chunk and belongs to the map's
            // dimension; mapped further needs a positive last-render time for this map type.
            boolean available = chunk != null && chunk.hasChunk() && type.dimension.equals(chunk.getDimension());
            boolean mapped = available && chunk.getLastRendered(type) > 0;
            Candidate candidate = new Candidate(position, available, mapped);
            candidates.add(candidate);
            // Waiting and missing are counted only within radius plus margin; farther chunks are
            // sorted but do not make the view incomplete.
            if (distance(position, current) <= current.radius + MARGIN_BLOCKS) {
                if (!available) {
                    waiting++;
                } else if (!mapped) {
                    missing++;
                }
            }
        }
        candidates.sort(comparator(current));
        long now = System.currentTimeMillis();
        boolean incomplete = missing > 0 || waiting > 0;
        // Logs when at least ten seconds have passed, which includes the first call since lastLog
        // starts at 0, or on the call where the view goes from incomplete to complete.
        if (now - lastLog >= 10_000L || (wasIncomplete && !incomplete)) {
            lastLog = now;
            MegaCore.LOGGER.info(
                    "Minimap surface preparation: center={},{} radius={} margin={} unmapped={} unavailable={} candidates={}",
                    current.x,
                    current.z,
                    current.radius,
                    MARGIN_BLOCKS,
                    missing,
                    waiting,
                    candidates.size()
            );
        }
        wasIncomplete = incomplete;
        // The result is a new mutable list holding the sorted positions.
        return new ArrayList<>(candidates.stream().map(Candidate::position).toList());
    }

    /**
     * Ties in rank and distance are broken by chunk x and then z, so equal inputs always sort in
     * the same order.
     */
    static Comparator<Candidate> comparator(View view) {
        return Comparator.comparingInt((Candidate c) -> rank(c, view))
                .thenComparingInt(c -> distance(c.position, view))
                .thenComparingInt(c -> c.position.x)
                .thenComparingInt(c -> c.position.z);
    }

    /**
     * Unmapped chunks rank 0 inside the radius, 1 inside the margin and 2 beyond; mapped chunks
     * rank 3 and unavailable ones 4. With radius 128, an unmapped chunk 10 chunks away is 160
     * blocks, at most 176, so it ranks 1.
     */
    private static int rank(Candidate candidate, View view) {
        if (!candidate.available) { return 4; }
        if (candidate.mapped) { return 3; }
        int distance = distance(candidate.position, view);
        return distance <= view.radius ? 0 : distance <= view.radius + MARGIN_BLOCKS ? 1 : 2;
    }

    /**
     * Takes the larger of the x and z chunk gaps and converts it to blocks: chunk (3, -5) against
     * a view at (0, 0) gives 5 times 16, which is 80.
     */
    private static int distance(ChunkPos position, View view) {
        return Math.max(Math.abs(position.x - view.x), Math.abs(position.z - view.z)) * 16;
    }

    public static int surfaceBatchSize(int available) {
        // Limits a batch to 0 through 256: a negative count gives 0 and 300 gives 256.
        return Math.clamp(available, 0, 256);
    }

    static void reset() {
        view = null;
        lastLog = 0L;
        wasIncomplete = false;
    }
}
