/*
 * Runs an opt-in end-to-end check that configured world interest points get a physical road at
 * their approach, and halts the server when the check passes. Server start parses the id list into
 * a per-server SmokeState. Each post-tick then moves that state through fixed stages: resolve the
 * points, start traced async road commits, wait for every commit, queue the chunks covered by each
 * persisted route, retrofit them a few per tick, wait a settle period, and scan each approach for
 * a walkable road. A failed stage or a missed deadline throws an IllegalStateException.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.world.interest.WorldInterestPoint;
import com.elneren.megacore.world.interest.WorldInterestPointRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Integration smoke for stable world interest points.
 * It is disabled unless the system property lists the interest point ids to check.
 */
public final class WorldInterestPointSmokeEvents {
    private static final String ENABLE_PROPERTY = "megacore.worldInterestPointSmoke";
    /**
     * 12 * 20 * 50 = 12000 ticks, which is ten minutes at the standard 20 ticks per second,
     * counted from the tick count at server start.
     */
    private static final int TIMEOUT_TICKS = 12 * 20 * 50;
    /**
     * Ticks that must pass between the last chunk retrofit and verification.
     */
    private static final int SETTLE_TICKS = 20;
    /**
     * Caps chunk loads and retrofits per tick, so a long route is spread over many ticks instead
     * of all running in one.
     */
    private static final int CHUNKS_PER_TICK = 2;

    /**
     * At most one run per server instance. An entry exists only while a run is in progress and is
     * removed on success or when the server stops.
     */
    private static final Map<MinecraftServer, SmokeState> STATES = new LinkedHashMap<>();

    private WorldInterestPointSmokeEvents() {
    }

    /**
     * Must be called during mod setup, or no smoke run can ever start.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(WorldInterestPointSmokeEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(WorldInterestPointSmokeEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(WorldInterestPointSmokeEvents::onServerStopped);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // An unset or blank property leaves the check off, so every later tick returns early at
        // the null-state check.
        var configured = System.getProperty(ENABLE_PROPERTY, "").trim();
        if (configured.isEmpty()) {
            return;
        }
        var ids = new LinkedHashSet<ResourceLocation>();
        for (var raw : configured.split(",")) {
            var id = ResourceLocation.tryParse(raw.trim());
            // Parsing stops at the first bad entry. The LinkedHashSet keeps the configured order,
            // which then drives trace, commit and log order.
            if (id == null || !ids.add(id)) {
                throw new IllegalStateException("Invalid or duplicate world-interest smoke id: " + raw);
            }
        }
        // The deadline is an absolute tick: a server starting the run at tick 0 gets a deadline of
        // 12000.
        STATES.put(event.getServer(), new SmokeState(List.copyOf(ids),
                event.getServer().getTickCount() + TIMEOUT_TICKS));
        MegaCore.LOGGER.info("World-interest smoke waiting for {}", ids);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        var state = STATES.get(server);
        if (state == null) {
            return;
        }
        // This is checked before every other stage, so a stall anywhere, including ids that never
        // register or a commit that never finishes, ends in a timeout.
        if (server.getTickCount() > state.deadlineTick) {
            throw new IllegalStateException("Timed out waiting for world interest points " + state.expectedIds);
        }
        var level = server.overworld();
        // Resolution repeats each tick until every id is registered. A single missing id returns
        // without keeping partial results, and prepare runs only once because it sets points.
        if (state.points == null) {
            var resolved = new ArrayList<WorldInterestPoint>();
            for (var expectedId : state.expectedIds) {
                var point = WorldInterestPointRegistry.point(server, expectedId).orElse(null);
                if (point == null) {
                    return;
                }
                if (!point.dimension().equals(Level.OVERWORLD.location())) {
                    throw new IllegalStateException("Smoke point is not in the Overworld: " + point.id());
                }
                resolved.add(point);
            }
            prepare(level, state, List.copyOf(resolved));
        }
        // Waits without blocking, because futures are joined only after they report done.
        if (!connectionsAccepted(state)) {
            return;
        }
        // Queueing also repeats each tick until every point has a persisted attachment. Once
        // routesQueued is set, the chunk list is never rebuilt.
        if (!state.routesQueued && !queuePersistedRoutes(level, state)) {
            return;
        }
        int processed = 0;
        // The post-increment lets processed values 0 and 1 through, so two chunks are handled per
        // tick while enough remain.
        while (processed++ < CHUNKS_PER_TICK && !state.pendingChunks.isEmpty()) {
            var chunk = state.pendingChunks.removeFirst();
            // The chunk is fetched from the level before retrofitChunk runs on it. Only retrofits
            // that return true are counted.
            level.getChunk(chunk.x, chunk.z);
            if (WorldRoadFeature.retrofitChunk(level, chunk)) {
                state.retrofittedChunks++;
            }
        }
        if (!state.pendingChunks.isEmpty()) {
            return;
        }
        // Zero marks the settle wait as not yet scheduled. The first tick with an empty queue
        // schedules it and returns, so verification comes at least SETTLE_TICKS later.
        if (state.verifyAfterTick == 0) {
            state.verifyAfterTick = server.getTickCount() + SETTLE_TICKS;
            return;
        }
        if (server.getTickCount() < state.verifyAfterTick) {
            return;
        }
        verify(level, state);
        // Removing the state ends the run, so later ticks return at the null check.
        STATES.remove(server);
    }

    private static void prepare(ServerLevel level, SmokeState state, List<WorldInterestPoint> points) {
        for (var point : points) {
            // The plan revision is read again for each point and passed both to the trace context
            // and to the attempt.
            var planRevision = WorldInterestPointRegistry.snapshot(level.getServer()).revision();
            var traceContext = WorldInterestPointRoadService.traceContext(level.getServer(), point, planRevision);
            var trace = OwnedRoadTrace.beginAttempt(traceContext, planRevision,
                    OwnedRoadTrace.ReasonCode.SMOKE_CHECK);
            state.traces.put(point.id(), trace);
            OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ROAD_REQUESTED,
                    OwnedRoadTrace.ResultCode.ACCEPTED, OwnedRoadTrace.ReasonCode.SMOKE_CHECK,
                    OwnedRoadTrace.PassageCode.NONE,
                    Map.of("approach", List.of(point.approach().getX(), point.approach().getY(),
                            point.approach().getZ())));
            // The commit future is keyed by point id, and connectionsAccepted polls these futures
            // in insertion order.
            state.connections.put(point.id(), WorldInterestPointRoadService.ensureCommittedAsync(level, point));
        }
        // This is set last, so a non-null points list also means every trace and connection future
        // has been created.
        state.points = points;
    }

    private static boolean connectionsAccepted(SmokeState state) {
        for (var entry : state.connections.entrySet()) {
            if (!entry.getValue().isDone()) {
                return false;
            }
            // join on a finished future does not block. A future that completed exceptionally
            // rethrows here wrapped in a CompletionException, and a false result fails the run.
            if (!entry.getValue().join()) {
                throw new IllegalStateException("No complete owned-road route for world interest point "
                        + entry.getKey());
            }
        }
        return true;
    }

    private static boolean queuePersistedRoutes(ServerLevel level, SmokeState state) {
        // One materialization snapshot serves all points. A point with no attachment yet returns
        // false, and the whole chunk set is built again from scratch on a later tick.
        var roadSnapshot = OwnedRoadAttachmentAuthority.materializationSnapshot(level.getServer());
        var chunks = new LinkedHashSet<Long>();
        int routeSegments = 0;
        for (var point : state.points) {
            var attachment = roadSnapshot.attachment(point.id()).orElse(null);
            if (attachment == null) {
                return false;
            }
            routeSegments += attachment.segments().size();
            // The approach's own chunk is queued even when no segment's bounds reach it.
            collectChunk(chunks, point.approach().getX(), point.approach().getZ());
            for (var segment : attachment.segments()) {
                // Every chunk inside the segment's coverage bounds, inclusive at both ends, is
                // added. The set merges chunks shared by neighbouring segments or points.
                var bounds = OwnedRoadChunkCoverage.forSegment(segment, 3.55);
                for (int chunkX = bounds.minimumX(); chunkX <= bounds.maximumX(); chunkX++) {
                    for (int chunkZ = bounds.minimumZ(); chunkZ <= bounds.maximumZ(); chunkZ++) {
                        chunks.add(ChunkPos.asLong(chunkX, chunkZ));
                    }
                }
            }
        }
        state.routeSegments = routeSegments;
        for (long packed : chunks) {
            // Chunks are retrofitted in first-seen order: the approach chunk, then that point's
            // segment chunks, point by point.
            state.pendingChunks.addLast(new ChunkPos(packed));
        }
        state.routesQueued = true;
        MegaCore.LOGGER.info("World-interest smoke resolved {} point(s), {} road segment(s), {} chunk(s)",
                state.points.size(), routeSegments, chunks.size());
        return true;
    }

    private static void collectChunk(Set<Long> chunks, int blockX, int blockZ) {
        // The coverage helper's block-to-chunk mapping yields packed keys of the same form as the
        // segment chunks, so duplicates merge.
        chunks.add(OwnedRoadChunkCoverage.chunkAtBlock(blockX, blockZ).toLong());
    }

    private static void verify(ServerLevel level, SmokeState state) {
        for (var point : state.points) {
            boolean walkable = hasWalkableRoadAtApproach(level, point.approach());
            var trace = state.traces.get(point.id());
            // Both trace events are written before the walkability check throws, so a failing
            // point still records a failed snapshot and summary. Points after the first failure
            // are not checked.
            OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.SNAPSHOT,
                    walkable ? OwnedRoadTrace.ResultCode.SUCCESS : OwnedRoadTrace.ResultCode.FAILED,
                    walkable ? OwnedRoadTrace.ReasonCode.WALKABLE_PHYSICAL_ROAD
                            : OwnedRoadTrace.ReasonCode.MISSING_PHYSICAL_ROAD,
                    OwnedRoadTrace.PassageCode.NONE,
                    Map.of("smoke", true, "approach", List.of(point.approach().getX(),
                            point.approach().getY(), point.approach().getZ())));
            OwnedRoadTrace.event(trace, OwnedRoadTrace.EventCode.ATTEMPT_SUMMARY,
                    walkable ? OwnedRoadTrace.ResultCode.SUCCESS : OwnedRoadTrace.ResultCode.FAILED,
                    walkable ? OwnedRoadTrace.ReasonCode.WALKABLE_PHYSICAL_ROAD
                            : OwnedRoadTrace.ReasonCode.MISSING_PHYSICAL_ROAD,
                    OwnedRoadTrace.PassageCode.NONE, Map.of("smoke", true));
            if (!walkable) {
                throw new IllegalStateException("No physical walkable road at interest-point approach "
                        + point.id() + " " + point.approach());
            }
        }
        MegaCore.LOGGER.info(
                "WORLD_INTEREST_POINT_SMOKE_PASS points={} routeSegments={} retrofittedChunks={} locations={}",
                state.points.size(), state.routeSegments, state.retrofittedChunks,
                state.points.stream().map(point -> point.id() + "@" + point.approach()).toList());
        // This is reached only when every point passed. halt(false) stops the server without
        // waiting for shutdown to finish.
        level.getServer().halt(false);
    }

    private static boolean hasWalkableRoadAtApproach(ServerLevel level, BlockPos approach) {
        // Looks for a road block with two blocks of free headroom near the approach.
        for (int x = approach.getX() - 3; x <= approach.getX() + 3; x++) {
            // Together with the x loop, this covers a 7 by 7 square of columns centred on the
            // approach.
            for (int z = approach.getZ() - 3; z <= approach.getZ() + 3; z++) {
                // The scan starts one block above the heightmap top and goes 32 blocks down,
                // clamped to the build limits. For example, a column top of 70 checks y from 71
                // down to 38.
                int column = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                for (int y = Math.min(level.getMaxBuildHeight() - 1, column + 1); y
                        >= Math.max(level.getMinBuildHeight(), column - 32); y--) {
                    var pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Besides the feature's own road surfaces, spruce planks and stripped spruce
                    // logs also count as road.
                    boolean road = WorldRoadFeature.isRoadSurface(state)
                            || state.is(Blocks.SPRUCE_PLANKS) || state.is(Blocks.STRIPPED_SPRUCE_LOG);
                    // Headroom means an empty collision shape, so non-solid blocks such as air
                    // pass. The first match ends the whole search.
                    if (road && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                            && level.getBlockState(pos.above(2)).getCollisionShape(level, pos.above(2)).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Drops any unfinished run, so a stopped server's state does not stay in the static map.
        STATES.remove(event.getServer());
    }

    /**
     * Mutable progress of one run, read and written only by the tick and lifecycle handlers above.
     */
    private static final class SmokeState {
        private final List<ResourceLocation> expectedIds;
        /**
         * Absolute server tick after which the run times out.
         */
        private final int deadlineTick;
        private final ArrayDeque<ChunkPos> pendingChunks = new ArrayDeque<>();
        private final Map<ResourceLocation, OwnedRoadTrace.Attempt> traces = new LinkedHashMap<>();
        private final Map<ResourceLocation, CompletableFuture<Boolean>> connections = new LinkedHashMap<>();
        /**
         * Null until every id has resolved and prepare has run.
         */
        private List<WorldInterestPoint> points;
        private boolean routesQueued;
        private int routeSegments;
        private int retrofittedChunks;
        private int verifyAfterTick;

        private SmokeState(List<ResourceLocation> expectedIds, int deadlineTick) {
            this.expectedIds = expectedIds;
            this.deadlineTick = deadlineTick;
        }
    }
}
