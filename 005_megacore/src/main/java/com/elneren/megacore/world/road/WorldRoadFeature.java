/*
 * Builds authored roads into the world one 16x16 chunk at a time, either as a worldgen feature or
 * as a retrofit pass over a chunk that is already loaded. materializeChunk resolves the authored
 * seed plan and the finite road network for the chunk's area. For each column close enough to a
 * road it picks surface paving, a bridge deck or a tunnel bore, and writes blocks through
 * OwnedRoadWorldAccess. Each column yields a ColumnOutcome that a per-road accumulator folds into
 * a RoadMaterializationReport, while per-road trace attempts receive start, column and summary
 * events. Bridge spans found by sampling along a road are cached per road within one chunk call,
 * and static diagnostics gather only when the megacore.ownedRoadSmoke system property is true.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.world.interest.WorldInterestPointRegistry;
import com.elneren.megacore.world.road.OwnedRoadTrace.EventCode;
import com.elneren.megacore.world.road.OwnedRoadTrace.PassageCode;
import com.elneren.megacore.world.road.OwnedRoadTrace.ReasonCode;
import com.elneren.megacore.world.road.OwnedRoadTrace.ResultCode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class WorldRoadFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Half width passed both to the area query and to the nearest-road lookup; a column is planned
     * only when its centre also lies within the access point's own halfWidth.
     */
    private static final double ROAD_QUERY_HALF_WIDTH = 2.55;
    /**
     * Air blocks opened above a tunnel floor; with 3, a tunnel column spans floorY-1 up to
     * floorY+4, six blocks in all.
     */
    private static final int TUNNEL_HEADROOM = 3;
    /**
     * Process-wide diagnostic counters, atomic because chunks may materialize on several threads;
     * they are only incremented while the smoke property is set and are never reset here.
     */
    private static final AtomicInteger SMOKE_INVOCATIONS = new AtomicInteger();
    private static final AtomicInteger SMOKE_PLANNED_COLUMNS = new AtomicInteger();
    private static final AtomicInteger SMOKE_PLACED_COLUMNS = new AtomicInteger();
    /**
     * Packed BlockPos longs of written road blocks in insertion order, capped near 1024 entries by
     * recordSmokePosition.
     */
    private static final ConcurrentLinkedQueue<Long> SMOKE_POSITIONS = new ConcurrentLinkedQueue<>();

    public WorldRoadFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    /**
     * Worldgen entry point: masks the origin to the chunk's minimum corner and materializes only
     * when the level is a WorldGenRegion, because planning needs its backing ServerLevel; any
     * other level returns false without writing. The result is true only if at least one column
     * was placed.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        // Clearing the low four bits floors to the chunk boundary, including for negatives: 37
        // becomes 32 and -5 becomes -16.
        int minX = context.origin().getX() & ~15;
        int minZ = context.origin().getZ() & ~15;
        if (level instanceof WorldGenRegion region) {
            return materializeChunk(level, region.getLevel(), minX, minZ, false, null).placedColumns() > 0;
        }
        return false;
    }

    /**
     * Boolean form of retrofitChunkDetailed, true when at least one column was written.
     */
    static boolean retrofitChunk(ServerLevel level, ChunkPos chunk) {
        return retrofitChunkDetailed(level, chunk, null).placedColumns() > 0;
    }

    /**
     * Retrofit on a loaded ServerLevel, which serves as both the write target and the planning
     * source; the optional trace is attached to its road when its context names one.
     */
    static ChunkMaterializationReport retrofitChunkDetailed(ServerLevel level, ChunkPos chunk,
                                                            OwnedRoadTrace.Attempt trace) {
        return materializeChunk(level, level, chunk.getMinBlockX(), chunk.getMinBlockZ(), true, trace);
    }

    /**
     * Runs the fixed pipeline: mode check, seed plan, area query, per-road path samplers, then a
     * sweep of all 256 columns. Early exits return reports with no roads; PLAN_FAILED ones carry
     * the failure text, so callers can tell a planning error from a chunk without roads.
     */
    private static ChunkMaterializationReport materializeChunk(WorldGenLevel level, ServerLevel serverLevel,
                                                               int minX, int minZ, boolean retrofit,
                                                               OwnedRoadTrace.Attempt explicitTrace) {
        // Disabled physical roads yield a READY report with no roads, not a plan failure.
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            return ChunkMaterializationReport.empty(new ChunkPos(minX >> 4, minZ >> 4), retrofit);
        }
        OwnedRoadWorldAccess access = OwnedRoadWorldAccess.forChunk(level, minX, minZ);
        RandomState randomState = serverLevel.getChunkSource().randomState();
        RoadOrigin roadOrigin = OwnedRoadOriginResolver.resolve(randomState);
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(serverLevel);
        // Arithmetic shift keeps negative chunk coordinates right: -16 >> 4 is -1.
        ChunkPos chunk = new ChunkPos(minX >> 4, minZ >> 4);
        AuthoredLocationSeedPlan.Resolution seedPlan = AuthoredLocationSeedPlan.resolution(level.getSeed(), roadOrigin,
                terrain);
        // An incomplete seed plan becomes PLAN_FAILED with the failure exception's message, before
        // any block is read.
        if (!seedPlan.complete()) {
            return ChunkMaterializationReport.planFailed(chunk, retrofit, seedPlan.failure().getMessage());
        }
        AuthoredLocationSeedPlan.Snapshot authoredPlan = seedPlan.requireSnapshot();
        // Bounds are inclusive block coordinates, so minX..minX+15 covers exactly this chunk.
        FiniteAuthoredRoadNetwork.AreaResult roadArea = FiniteAuthoredRoadNetwork.areaInArea(authoredPlan, terrain,
                minX, minZ, minX + 15, minZ + 15, ROAD_QUERY_HALF_WIDTH);
        if (!roadArea.complete()) {
            // Only the first terminal failure is reported, prefixed by its road id as "roadId:
            // message".
            FiniteAuthoredRoadNetwork.BranchFailure failure = roadArea.terminalFailures().getFirst();
            return ChunkMaterializationReport.planFailed(chunk, retrofit,
                    failure.roadId() + ": " + failure.cause().getMessage());
        }
        List<RoadSegment> segments = roadArea.segments();
        // A chunk with no segments returns before traces are begun or the smoke invocation is
        // counted.
        if (segments.isEmpty()) {
            return ChunkMaterializationReport.empty(chunk, retrofit);
        }
        if (Boolean.getBoolean("megacore.ownedRoadSmoke")) {
            SMOKE_INVOCATIONS.incrementAndGet();
        }
        // Traces are begun before the sweep so each one's STARTED chunk event comes before its
        // column events.
        Map<String, OwnedRoadTrace.Attempt> traces = materializationTraces(serverLevel, segments, explicitTrace,
                chunk, retrofit);
        java.util.LinkedHashMap<String, OwnedRoadPathSampler> roadPaths = new java.util.LinkedHashMap<>();
        // One path sampler per distinct road id, built from segmentsForRoad rather than from this
        // chunk's area result; it is used for along-path bridge sampling. Sorting fixes the
        // insertion order of the map.
        segments.stream().map(RoadSegment::roadId).distinct().sorted()
                .forEach(roadId -> roadPaths.put(roadId, new OwnedRoadPathSampler(roadId,
                        FiniteAuthoredRoadNetwork.segmentsForRoad(authoredPlan, terrain, roadId))));
        // The snapshot holds only this chunk's segments, so nearest() picks among roads that reach
        // this area.
        RoadNetworkSnapshot snapshot = new RoadNetworkSnapshot(OwnedRoadNetworkProvider.BACKEND, segments);
        Map<String, RoadMaterializationAccumulator> reports = new java.util.LinkedHashMap<>();
        // Bridge span caches are per road and live only for this call; neighbouring chunks
        // evaluate spans again.
        Map<String, List<PhysicalBridgeSpan>> physicalBridgeSpans = new java.util.LinkedHashMap<>();
        // Each column is queried at its centre point (x+0.5, z+0.5).
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                RoadAccessPoint road = snapshot.nearest(x + 0.5, z + 0.5, ROAD_QUERY_HALF_WIDTH).orElse(null);
                // Written as a negated greater-than, so a distance exactly equal to halfWidth
                // still counts as on the road.
                if (road != null && !(road.distance() > road.halfWidth())) {
                    if (Boolean.getBoolean("megacore.ownedRoadSmoke")) {
                        SMOKE_PLANNED_COLUMNS.incrementAndGet();
                    }
                    // Columns protected by the authored plan are recorded as skipped with
                    // AUTHORED_BLOCK_BLOCKED without any block being read, yet they still count as
                    // planned.
                    ColumnOutcome outcome = AuthoredLocationSeedPlan.protectsRoadColumn(authoredPlan, x, z)
                            ? ColumnOutcome.skipped(road.passage(), ReasonCode.AUTHORED_BLOCK_BLOCKED)
                            : placeColumn(access, level.getSeed(), roadOrigin, x, z, road, roadPaths.get(road.roadId()),
                            retrofit, physicalBridgeSpans.computeIfAbsent(road.roadId(), ignored -> new ArrayList<>()));
                    reports.computeIfAbsent(road.roadId(), ignored -> new RoadMaterializationAccumulator())
                            .record(outcome);
                    // traces has no entry for roads that were not selected for tracing;
                    // traceColumn ignores the resulting null.
                    traceColumn(traces.get(road.roadId()), road, x, z, outcome, retrofit);
                    if (outcome.placed() && Boolean.getBoolean("megacore.ownedRoadSmoke")) {
                        SMOKE_PLACED_COLUMNS.incrementAndGet();
                    }
                }
            }
        }
        // Each accumulator is frozen into a report; Map.copyOf in the record gives an immutable
        // map whose iteration order is not the insertion order.
        Map<String, RoadMaterializationReport> completed = new java.util.LinkedHashMap<>();
        reports.forEach((roadId, report) -> completed.put(roadId, report.finish()));
        ChunkMaterializationReport result = new ChunkMaterializationReport(chunk, retrofit, Map.copyOf(completed));
        traceChunk(result, traces, explicitTrace);
        return result;
    }

    /**
     * Chooses which roads get a trace attempt for this chunk. The explicit trace claims its road
     * first. Each other road uses its stored context, or an ambient one placed at the midpoint of
     * that road's first segment here, and begins an attempt only when the context names a location
     * or matches the verbose filter. Every kept trace then gets a MATERIALIZATION_CHUNK STARTED
     * event, and the map is returned as an immutable copy.
     */
    private static Map<String, OwnedRoadTrace.Attempt> materializationTraces(ServerLevel level,
                                                                             List<RoadSegment> segments,
                                                                             OwnedRoadTrace.Attempt explicitTrace,
                                                                             ChunkPos chunk, boolean retrofit) {
        java.util.LinkedHashMap<String, OwnedRoadTrace.Attempt> traces = new java.util.LinkedHashMap<>();
        // An explicit trace whose context has no road id is left out of the map, so it gets no
        // events from this chunk.
        if (explicitTrace != null && explicitTrace.context().roadId() != null) {
            traces.put(explicitTrace.context().roadId(), explicitTrace);
        }
        segments.stream().map(RoadSegment::roadId).distinct().forEach(roadId -> {
            if (traces.containsKey(roadId)) {
                return;
            }
            OwnedRoadTrace.Context context = OwnedRoadTrace.contextForRoad(level, roadId).orElseGet(() -> {
                // Cannot throw: roadId was taken from this same segment list, so at least one
                // segment matches.
                RoadSegment witness = segments.stream()
                        .filter(segment -> segment.roadId().equals(roadId))
                        .findFirst()
                        .orElseThrow();
                // The midpoint is the mean of the segment's endpoints, e.g. x from 10 to 30 gives
                // 20.
                return OwnedRoadTrace.ambientContext(
                        level.getSeed(),
                        level.dimension().location(),
                        WorldInterestPointRegistry.snapshot(level.getServer()).revision(),
                        roadId,
                        (witness.from().x() + witness.to().x()) * 0.5,
                        (witness.from().z() + witness.to().z()) * 0.5);
            });
            // Roads with neither a location id nor a verbose match stay untraced, so their columns
            // emit nothing.
            if (context.locationId() != null || OwnedRoadTrace.verboseMatches(context)) {
                traces.put(roadId, OwnedRoadTrace.beginAttempt(context,
                        WorldInterestPointRegistry.snapshot(level.getServer()).revision(),
                        ReasonCode.CHUNK_LOADED));
            }
        });
        // The explicit trace gets this STARTED event too, tagged with chunk coordinates and the
        // retrofit flag.
        traces.forEach((roadId, trace) -> OwnedRoadTrace.event(trace,
                EventCode.MATERIALIZATION_CHUNK, ResultCode.STARTED, ReasonCode.NONE,
                PassageCode.NONE, Map.of("chunkX", chunk.x, "chunkZ", chunk.z,
                        "loaded", true, "retrofit", retrofit, "roadId", roadId)));
        return Map.copyOf(traces);
    }

    /**
     * Emits a detail event for one planned column, SUCCESS or SKIPPED with the outcome's reason,
     * passage and centre distance; untraced roads pass a null trace and are ignored.
     */
    private static void traceColumn(OwnedRoadTrace.Attempt trace, RoadAccessPoint road, int x, int z,
                                    ColumnOutcome outcome, boolean retrofit) {
        if (trace == null) {
            return;
        }
        OwnedRoadTrace.detail(trace, EventCode.MATERIALIZATION_COLUMN,
                outcome.placed() ? ResultCode.SUCCESS : ResultCode.SKIPPED, outcome.reason(),
                passage(outcome.passage()), Map.of("x", x, "z", z,
                        "distance", road.distance(), "retrofit", retrofit));
    }

    /**
     * Closes each traced road with a MATERIALIZATION_CHUNK event carrying its column counters. An
     * ATTEMPT_SUMMARY is added only for attempts begun by materializationTraces, so the caller's
     * explicit trace receives the chunk event alone.
     */
    private static void traceChunk(ChunkMaterializationReport report,
                                   Map<String, OwnedRoadTrace.Attempt> traces,
                                   OwnedRoadTrace.Attempt explicitTrace) {
        // Iterates the report's roads, so a traced road with no column inside its half width gets
        // a STARTED event but no closing event.
        report.roads().forEach((roadId, road) -> {
            OwnedRoadTrace.Attempt trace = traces.get(roadId);
            if (trace == null) {
                return;
            }
            LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("chunkX", report.chunk().x);
            attributes.put("chunkZ", report.chunk().z);
            attributes.put("loaded", true);
            attributes.put("retrofit", report.retrofit());
            attributes.put("plannedColumns", road.plannedColumns());
            attributes.put("placedColumns", road.placedColumns());
            attributes.put("skippedColumns", road.skippedColumns());
            attributes.put("surfaceColumns", road.surfaceColumns());
            attributes.put("bridgeColumns", road.bridgeColumns());
            attributes.put("tunnelColumns", road.tunnelColumns());
            attributes.put("placedSurfaceColumns", road.placedSurfaceColumns());
            attributes.put("placedBridgeColumns", road.placedBridgeColumns());
            attributes.put("placedTunnelColumns", road.placedTunnelColumns());
            // Promoted bridge columns are counted from the reason tally because they are recorded
            // under that reason rather than PLACED.
            attributes.put("promotedBridgeColumns",
                    road.reasonCounts().getOrDefault(ReasonCode.PHYSICAL_BRIDGE_PROMOTED, 0));
            attributes.put("reasonCounts", road.reasonCounts());
            OwnedRoadTrace.event(trace, EventCode.MATERIALIZATION_CHUNK, road.result(), road.reason(),
                    road.passage(), attributes);
            if (trace != explicitTrace) {
                OwnedRoadTrace.event(trace, EventCode.ATTEMPT_SUMMARY, road.result(), road.reason(),
                        road.passage(), attributes);
            }
        });
    }

    /**
     * Exhaustive over the three RoadPassage constants; it never yields NONE or MIXED, which only
     * the aggregate report produces.
     */
    private static PassageCode passage(RoadPassage passage) {
        return switch (passage) {
            case SURFACE -> PassageCode.SURFACE;
            case BRIDGE -> PassageCode.BRIDGE;
            case TUNNEL -> PassageCode.TUNNEL;
        };
    }

    /**
     * Decides and writes one column. Order matters: surface height, then target grade, then
     * tunnels (which ignore the surface), then ocean biome, block load and fluid checks, then
     * declared bridges. Next comes surface earthwork when the rules accept the height difference,
     * then physical bridge promotion for wet or raised columns; anything left is rejected with a
     * reason from the rules. Each outcome records the passage actually used, which can differ from
     * road.passage().
     */
    private static ColumnOutcome placeColumn(OwnedRoadWorldAccess access, long worldSeed, RoadOrigin roadOrigin,
                                             int x, int z, RoadAccessPoint road,
                                             OwnedRoadPathSampler roadPath,
                                             boolean retrofit,
                                             List<PhysicalBridgeSpan> physicalBridgeSpans) {
        WorldGenLevel level = access.level();
        // Worldgen reads the WORLD_SURFACE_WG heightmap directly; retrofit scans down past
        // vegetation, since trees and plants already stand on the ground.
        OptionalInt surfaceHeight = retrofit
                ? retrofitSurfaceY(access, x, z) : surfaceY(access, x, z);
        // A missing height is reported as an unloaded chunk rather than a construction rejection.
        if (surfaceHeight.isEmpty()) {
            return ColumnOutcome.skipped(road.passage(), ReasonCode.UNLOADED_CHUNK);
        }
        int surfaceY = surfaceHeight.getAsInt();
        int targetY = OwnedRoadGradeProfile.targetY(level, worldSeed, roadOrigin, road);
        // Tunnels are decided from targetY and the blocks around it alone, before the ocean and
        // fluid checks.
        if (road.passage() == RoadPassage.TUNNEL) {
            return placeTunnelColumn(access, worldSeed, x, targetY, z, road.distance())
                    ? ColumnOutcome.success(RoadPassage.TUNNEL, ReasonCode.PLACED)
                    : ColumnOutcome.skipped(RoadPassage.TUNNEL, ReasonCode.TUNNEL_BLOCKED);
        }
        BlockPos surface = new BlockPos(x, surfaceY, z);
        // An unknown biome counts as ocean, so the column is skipped; only declared bridges bypass
        // this check.
        if (road.passage() != RoadPassage.BRIDGE && access.biomeIs(surface, BiomeTags.IS_OCEAN).orElse(true)) {
            return ColumnOutcome.skipped(road.passage(), ReasonCode.OCEAN_BIOME);
        }
        BlockState existing = access.blockState(surface).orElse(null);
        if (existing == null) {
            return ColumnOutcome.skipped(road.passage(), ReasonCode.UNLOADED_CHUNK);
        }
        // The fluid rule is applied to declared bridges too, given (no fluid present, fluid is
        // water).
        if (!OwnedRoadConstructionRules.acceptsBridgeFluid(existing.getFluidState().isEmpty(),
                existing.getFluidState().is(FluidTags.WATER))) {
            return ColumnOutcome.skipped(road.passage(), ReasonCode.UNSUPPORTED_FLUID);
        }
        if (road.passage() == RoadPassage.BRIDGE) {
            return placeBridgeColumn(access, worldSeed, x, targetY, z, road.distance(), retrofit)
                    ? ColumnOutcome.success(RoadPassage.BRIDGE, ReasonCode.PLACED)
                    : ColumnOutcome.skipped(RoadPassage.BRIDGE, ReasonCode.BRIDGE_BLOCKED);
        }
        // Positive means raising the road above ground, negative means cutting into it: target 70
        // over surface 67 gives +3.0.
        double surfaceEarthwork = targetY - surfaceY;
        boolean fluidSurface = !existing.getFluidState().isEmpty();
        // Only a dry surface within the accepted earthwork range is paved; everything else goes to
        // bridge promotion or rejection below.
        if (!fluidSurface && OwnedRoadConstructionRules.acceptsSurfaceEarthwork(surfaceEarthwork)) {
            // A surface that is neither accepted road bed nor vegetation blocks the road, except
            // on interest-point roads where the grade matches exactly and the block is a solid
            // occluder; that block is kept as the road and only the headroom above is cleared.
            if (!acceptsExistingRoadBed(existing) && !isNaturalRoadObstruction(existing)) {
                if (OwnedRoadNetwork.isInterestPointRoadId(road.roadId())
                        && surfaceY == targetY && existing.getFluidState().isEmpty()
                        && existing.canOcclude()) {
                    // Reported as placed although the surface block itself is left unchanged.
                    clearNaturalHeadroom(access, surface);
                    recordSmokePosition(surface);
                    return ColumnOutcome.success(RoadPassage.SURFACE, ReasonCode.PLACED);
                }
                return ColumnOutcome.skipped(RoadPassage.SURFACE, ReasonCode.AUTHORED_BLOCK_BLOCKED);
            }
            // Cuts from one above the grade up to the old surface, e.g. target 64 and surface 66
            // clear y 65 and 66, and the road then goes at 64.
            if (targetY < surfaceY && !clearNaturalCut(access, x, z, targetY + 1, surfaceY)) {
                return ColumnOutcome.skipped(RoadPassage.SURFACE, ReasonCode.NATURAL_CUT_BLOCKED);
            }
            // Fills above the old surface, e.g. surface 64 and target 67 place cobblestone at 65
            // and 66, with the road block at 67 written below.
            if (targetY > surfaceY && !fillFoundation(access, x, z, surfaceY + 1, targetY, retrofit)) {
                return ColumnOutcome.skipped(RoadPassage.SURFACE, ReasonCode.FOUNDATION_BLOCKED);
            }
            // The block at grade is read again after cutting or filling, since either may have
            // changed it.
            BlockPos roadSurface = new BlockPos(x, targetY, z);
            BlockState targetState = access.blockState(roadSurface).orElse(null);
            if (targetState == null) {
                return ColumnOutcome.skipped(road.passage(), ReasonCode.UNLOADED_CHUNK);
            }
            // At grade, only air, fluid, natural ground, existing road surfaces and vegetation may
            // be overwritten.
            if (!targetState.isAir() && targetState.getFluidState().isEmpty()
                    && !isNaturalGround(targetState) && !isRoadSurface(targetState)
                    && !isNaturalRoadObstruction(targetState)) {
                return ColumnOutcome.skipped(RoadPassage.SURFACE, ReasonCode.AUTHORED_BLOCK_BLOCKED);
            }
            // Flag 2 is Minecraft's client-update flag without neighbour updates; a failed write
            // is reported as an unloaded chunk.
            if (!access.setBlock(roadSurface,
                    roadSurface(worldSeed, x, z, road.distance()), 2)) {
                return ColumnOutcome.skipped(road.passage(), ReasonCode.UNLOADED_CHUNK);
            }
            // Headroom above a paved surface is cleared only during retrofit.
            if (retrofit) {
                clearNaturalHeadroom(access, roadSurface);
            }
            recordSmokePosition(roadSurface);
            return ColumnOutcome.success(RoadPassage.SURFACE, ReasonCode.PLACED);
        }
        // Wet columns and raised targets beyond the accepted earthwork may become bridges; a dry
        // cut too deep for the rules falls through to rejection.
        if (fluidSurface || surfaceEarthwork > 0.0D) {
            // Reuses a span already evaluated for a neighbouring column when this column's
            // position along the road lies inside it, avoiding a fresh 29-sample scan.
            PhysicalBridgeSpan cached = physicalBridgeSpans.stream()
                    .filter(span -> span.covers(roadPath, road))
                    .findFirst()
                    .orElse(null);
            OwnedRoadPhysicalBridgePolicy.Evaluation evaluation = cached == null
                    ? evaluateStablePhysicalBridge(access, worldSeed, roadOrigin, roadPath, road)
                    : cached.evaluation();
            // A fresh BRIDGE decision is stored as a span for later columns, and promoted columns
            // are recorded with PHYSICAL_BRIDGE_PROMOTED instead of PLACED.
            if (evaluation.decision() == OwnedRoadPhysicalBridgePolicy.Decision.BRIDGE) {
                if (cached == null) {
                    cached = PhysicalBridgeSpan.from(roadPath, road, evaluation);
                    physicalBridgeSpans.add(cached);
                }
                if (cached != null) {
                    return placeBridgeColumn(access, worldSeed, x, targetY, z, road.distance(), retrofit)
                            ? ColumnOutcome.success(RoadPassage.BRIDGE, ReasonCode.PHYSICAL_BRIDGE_PROMOTED)
                            : ColumnOutcome.skipped(RoadPassage.BRIDGE, ReasonCode.BRIDGE_BLOCKED);
                }
                return ColumnOutcome.skipped(RoadPassage.SURFACE,
                        ReasonCode.PHYSICAL_BRIDGE_UNSTABLE_BANK);
            }
            // A rejected evaluation passes its own reason through, and the column is counted as a
            // surface column.
            return ColumnOutcome.skipped(RoadPassage.SURFACE, evaluation.reason());
        }
        // Reached only for a dry surface whose earthwork is zero or negative but outside the
        // accepted range.
        return ColumnOutcome.skipped(RoadPassage.SURFACE,
                OwnedRoadConstructionRules.surfaceRejection(surfaceEarthwork));
    }

    /**
     * Samples ground at one-block steps along the road from -radius to +radius around the current
     * point and lets the bridge policy decide. A sample is unavailable when the path ends or its
     * column cannot be read. A BRIDGE decision is downgraded to PHYSICAL_BRIDGE_UNSTABLE_BANK when
     * either end's banks fail stablePhysicalBanks.
     */
    static OwnedRoadPhysicalBridgePolicy.Evaluation evaluateStablePhysicalBridge(OwnedRoadWorldAccess access,
                                                                                  long worldSeed,
                                                                                  RoadOrigin roadOrigin,
                                                                                  OwnedRoadPathSampler roadPath,
                                                                                  RoadAccessPoint road) {
        // ceil(12.25) + 1 gives a radius of 14, so offsets run from -14 to 14.
        int radius = (int) Math.ceil(12.25D) + 1;
        // Capacity 2 * 14 + 1 = 29, one sample per offset.
        ArrayList<OwnedRoadPhysicalBridgePolicy.Sample> samples = new ArrayList<>(radius * 2 + 1);
        for (int offset = -radius; offset <= radius; offset++) {
            double distance = offset;
            Optional<OwnedRoadPathSampler.Sample> pathSample = roadPath.sampleRelative(road, distance);
            if (pathSample.isEmpty()) {
                samples.add(OwnedRoadPhysicalBridgePolicy.Sample.unavailable(distance));
                continue;
            }
            RoadAccessPoint sampledRoad = pathSample.get().access();
            // Samples the block containing the centre point; floor keeps negatives right, so -3.2
            // maps to -4.
            int x = (int) Math.floor(sampledRoad.center().x());
            int z = (int) Math.floor(sampledRoad.center().z());
            PhysicalSurface surface = physicalSurface(access, x, z);
            if (!surface.available()) {
                samples.add(OwnedRoadPhysicalBridgePolicy.Sample.unavailable(distance));
                continue;
            }
            int targetY = OwnedRoadGradeProfile.targetY(access.level(), worldSeed, roadOrigin, sampledRoad);
            // Each available sample records distance, grade, ground height and its flags, with the
            // dry and wet flags always complements of each other.
            samples.add(new OwnedRoadPhysicalBridgePolicy.Sample(distance, targetY, surface.y(),
                    true, surface.replaceable(), !surface.wet(), surface.wet()));
        }
        OwnedRoadPhysicalBridgePolicy.Evaluation evaluation =
                OwnedRoadPhysicalBridgePolicy.evaluate(samples, radius);
        if (evaluation.decision() == OwnedRoadPhysicalBridgePolicy.Decision.BRIDGE
                && !stablePhysicalBanks(access, worldSeed, roadOrigin, roadPath, road, evaluation)) {
            return OwnedRoadPhysicalBridgePolicy.Evaluation.rejected(
                    ReasonCode.PHYSICAL_BRIDGE_UNSTABLE_BANK);
        }
        return evaluation;
    }

    /**
     * Checks both span ends at the road centre and 2.25 blocks to each side along the road's right
     * vector. All six columns must be readable, replaceable, dry, and within the bank earthwork
     * limit measured against the bank's own target grade. With rightX 1, rightZ 0 and centre x
     * 10.4, the columns are x 8, 10 and 12.
     */
    private static boolean stablePhysicalBanks(OwnedRoadWorldAccess access, long worldSeed, RoadOrigin roadOrigin,
                                               OwnedRoadPathSampler roadPath, RoadAccessPoint road,
                                               OwnedRoadPhysicalBridgePolicy.Evaluation evaluation) {
        for (double distance : new double[] { evaluation.startDistance(), evaluation.endDistance() }) {
            // A span end beyond the sampled path makes the banks unstable rather than skipping
            // that end.
            OwnedRoadPathSampler.Sample pathSample = roadPath.sampleRelative(road, distance).orElse(null);
            if (pathSample == null) {
                return false;
            }
            RoadAccessPoint bankRoad = pathSample.access();
            double centerX = bankRoad.center().x();
            double centerZ = bankRoad.center().z();
            int targetY = OwnedRoadGradeProfile.targetY(access.level(), worldSeed, roadOrigin, bankRoad);
            for (double lateral : new double[] { -2.25D, 0.0D, 2.25D }) {
                int x = (int) Math.floor(centerX + bankRoad.rightX() * lateral);
                int z = (int) Math.floor(centerZ + bankRoad.rightZ() * lateral);
                PhysicalSurface surface = physicalSurface(access, x, z);
                if (!surface.available()
                        || !surface.replaceable()
                        || surface.wet()
                        || !OwnedRoadConstructionRules.acceptsPhysicalBridgeBankEarthwork(
                                targetY - surface.y())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Finds the ground under a column by scanning down from the top block below the
     * MOTION_BLOCKING_NO_LEAVES height. Air, bridge decks and vegetation are passed over, water
     * sets the wet flag and the scan continues, any other fluid makes the column unavailable, and
     * the first dry block is the surface.
     */
    private static PhysicalSurface physicalSurface(OwnedRoadWorldAccess access, int x, int z) {
        if (!access.canRead(x, z)) {
            return PhysicalSurface.unavailable();
        }
        OptionalInt height = access.height(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (height.isEmpty()) {
            return PhysicalSurface.unavailable();
        }
        int top = height.getAsInt() - 1;
        // ceil(48) + 5 + 16 gives a scan of up to 69 blocks below the top, clamped at the build
        // floor.
        int scanDepth = (int) Math.ceil(48.0D) + 5 + 16;
        int minimum = Math.max(access.level().getMinBuildHeight(), top - scanDepth);
        boolean wet = false;
        for (int y = top; y >= minimum; y--) {
            BlockState state = access.blockState(new BlockPos(x, y, z)).orElse(null);
            if (state == null) {
                return PhysicalSurface.unavailable();
            }
            // Existing deck blocks are passed over so the ground under a previous bridge is
            // measured, not the deck.
            if (state.isAir() || isBridgeDeck(state) || isNaturalRoadObstruction(state)) {
                continue;
            }
            if (state.getFluidState().isEmpty()) {
                // The wet flag reports water found above this block, e.g. a riverbed under open
                // water.
                return new PhysicalSurface(y, true, isPhysicalSurfaceReplaceable(state), wet);
            }
            if (!state.getFluidState().is(FluidTags.WATER)) {
                return PhysicalSurface.unavailable();
            }
            wet = true;
        }
        // No solid block within the scan depth: the lowest scanned y is reported as replaceable
        // ground, with whatever wetness was seen.
        return new PhysicalSurface(minimum, true, true, wet);
    }

    /**
     * The two deck materials placeBridgeColumn writes.
     */
    private static boolean isBridgeDeck(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.SPRUCE_PLANKS || block == Blocks.STRIPPED_SPRUCE_LOG;
    }

    /**
     * Turns vegetation into air in the four blocks above a road block. Other blocks are left alone
     * without ending the loop; an unreadable block ends it, and failed writes are ignored.
     */
    private static void clearNaturalHeadroom(OwnedRoadWorldAccess access, BlockPos roadSurface) {
        for (int dy = 1; dy <= 4; dy++) {
            BlockPos position = roadSurface.above(dy);
            BlockState state = access.blockState(position).orElse(null);
            if (state == null) {
                return;
            }
            if (isNaturalRoadObstruction(state)) {
                access.setBlock(position, Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /**
     * Validates the whole span from floorY-1 to floorY+4 before writing. Columns more than 1.55
     * from the centre become solid lining walls. Inner columns get a lined foundation if it is air
     * or fluid, a floor, three air blocks and a lined roof if it is air or fluid. A failed write
     * returns false after earlier writes have already happened.
     */
    private static boolean placeTunnelColumn(OwnedRoadWorldAccess access, long worldSeed, int x, int floorY,
                                             int z, double centerDistance) {
        boolean shell = centerDistance > 1.55D;
        int minimumY = floorY - 1;
        int maximumY = floorY + TUNNEL_HEADROOM + 1;
        for (int y = minimumY; y <= maximumY; y++) {
            BlockState state = access.blockState(new BlockPos(x, y, z)).orElse(null);
            if (state == null) {
                return false;
            }
            if (!canReplaceTunnel(state)) {
                return false;
            }
        }
        // The lining is chosen per column from the hash, mossy when the residue modulo 9 is 0, so
        // the same column always gets the same block.
        BlockState lining = Math.floorMod(mix32(worldSeed ^ 0x54a9d2e3L, x, z), 9) == 0
                ? Blocks.MOSSY_COBBLESTONE.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
        if (shell) {
            for (int y = minimumY; y <= maximumY; y++) {
                if (!access.setBlock(new BlockPos(x, y, z), lining, 2)) {
                    return false;
                }
            }
            return true;
        }
        BlockPos foundation = new BlockPos(x, minimumY, z);
        BlockState foundationState = access.blockState(foundation).orElse(null);
        if (foundationState == null) {
            return false;
        }
        // Solid ground under the floor is kept; only air or fluid is replaced, so the floor does
        // not float.
        if ((foundationState.isAir() || !foundationState.getFluidState().isEmpty())
                && !access.setBlock(foundation, lining, 2)) {
            return false;
        }
        BlockPos floor = new BlockPos(x, floorY, z);
        // The centre strip under 0.75 gets lining, and the rest of the floor gets gravel.
        if (!access.setBlock(floor, centerDistance < 0.75D ? lining : Blocks.GRAVEL.defaultBlockState(), 2)) {
            return false;
        }
        for (int y = floorY + 1; y <= floorY + TUNNEL_HEADROOM; y++) {
            if (!access.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2)) {
                return false;
            }
        }
        // The roof, like the foundation, replaces only air or fluid and keeps existing rock.
        BlockPos roof = new BlockPos(x, maximumY, z);
        BlockState roofState = access.blockState(roof).orElse(null);
        if (roofState == null) {
            return false;
        }
        if ((roofState.isAir() || !roofState.getFluidState().isEmpty())
                && !access.setBlock(roof, lining, 2)) {
            return false;
        }
        // Only inner columns are recorded; wall columns return before this point.
        recordSmokePosition(floor);
        return true;
    }

    /**
     * Writes a single deck block at grade with no supports below. Edge columns beyond 1.55 always
     * get stripped log; columns from 0.75 to 1.55 always get planks; centre columns under 0.75 get
     * planks unless the hash residue modulo 7 is 0, which gives log.
     */
    private static boolean placeBridgeColumn(OwnedRoadWorldAccess access, long worldSeed, int x, int targetY, int z,
                                             double centerDistance, boolean retrofit) {
        BlockPos deck = new BlockPos(x, targetY, z);
        BlockState existing = access.blockState(deck).orElse(null);
        if (existing == null) {
            return false;
        }
        boolean edge = centerDistance > 1.55D;
        if (!canReplaceBridge(existing, retrofit)) {
            return false;
        }
        BlockState material = !edge && (!(centerDistance < 0.75D)
                || Math.floorMod(mix32(worldSeed, x, z), 7) != 0)
                ? Blocks.SPRUCE_PLANKS.defaultBlockState()
                : Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
        if (!access.setBlock(deck, material, 2)) {
            return false;
        }
        // Unlike surface paving, bridge headroom is cleared in both worldgen and retrofit.
        clearNaturalHeadroom(access, deck);
        recordSmokePosition(deck);
        return true;
    }

    /**
     * Vegetation at deck height may be replaced only during retrofit; air, fluid, ground and road
     * blocks always may.
     */
    private static boolean canReplaceBridge(BlockState state, boolean retrofit) {
        return state.isAir()
                || !state.getFluidState().isEmpty()
                || isNaturalGround(state)
                || isRoadSurface(state)
                || retrofit && isNaturalRoadObstruction(state);
    }

    /**
     * Two passes: the first checks the whole range so that one blocking block leaves the column
     * untouched, and the second sets it to air. Only a failed write can leave a partial cut.
     */
    private static boolean clearNaturalCut(OwnedRoadWorldAccess access, int x, int z, int fromY, int toY) {
        for (int y = fromY; y <= toY; y++) {
            BlockState state = access.blockState(new BlockPos(x, y, z)).orElse(null);
            if (state == null) {
                return false;
            }
            if (!state.isAir()
                    && state.getFluidState().isEmpty()
                    && !isNaturalGround(state)
                    && !isRoadSurface(state)
                    && !isNaturalRoadObstruction(state)) {
                return false;
            }
        }
        for (int y = fromY; y <= toY; y++) {
            if (!access.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks fromY through targetY inclusive, where only air, fluid or vegetation is allowed, so
     * natural ground inside the range blocks the fill. It then places cobblestone from fromY up to
     * one below targetY, leaving the grade block to the caller.
     */
    private static boolean fillFoundation(OwnedRoadWorldAccess access, int x, int z, int fromY, int targetY,
                                          boolean retrofit) {
        for (int y = fromY; y <= targetY; y++) {
            BlockState state = access.blockState(new BlockPos(x, y, z)).orElse(null);
            if (state == null) {
                return false;
            }
            if (!state.isAir()
                    && state.getFluidState().isEmpty()
                    && !isNaturalRoadObstruction(state)) {
                return false;
            }
        }
        for (int y = fromY; y < targetY; y++) {
            if (!access.setBlock(new BlockPos(x, y, z), Blocks.COBBLESTONE.defaultBlockState(), 2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Vegetation and snow layers that road building may clear or pass through; used by cut, fill,
     * headroom, tunnel and ground-scan checks.
     */
    static boolean isNaturalRoadObstruction(BlockState state) {
        return state.is(BlockTags.LOGS)
                || state.is(BlockTags.LEAVES)
                || state.getBlock() instanceof BushBlock
                || state.is(Blocks.SNOW)
                || state.is(Blocks.VINE);
    }

    /**
     * The heightmap gives the first free y, so the surface block is one below it.
     */
    private static OptionalInt surfaceY(OwnedRoadWorldAccess access, int x, int z) {
        OptionalInt height = access.height(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        return height.isPresent()
                ? OptionalInt.of(height.getAsInt() - 1)
                : OptionalInt.empty();
    }

    /**
     * Scans down at most 32 blocks below the top, past air and vegetation. It returns the first
     * fluid, natural ground or road surface block it meets. Any other solid block returns the
     * original top, so a built structure keeps its top as the surface, and an exhausted scan
     * returns the top too.
     */
    static OptionalInt retrofitSurfaceY(OwnedRoadWorldAccess access, int x, int z) {
        OptionalInt height = access.height(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (height.isEmpty()) {
            return OptionalInt.empty();
        }
        int top = height.getAsInt() - 1;
        for (int y = top; y >= Math.max(access.level().getMinBuildHeight(), top - 32); y--) {
            BlockPos position = new BlockPos(x, y, z);
            BlockState state = access.blockState(position).orElse(null);
            if (state == null) {
                return OptionalInt.empty();
            }
            if (!state.getFluidState().isEmpty() || isNaturalGround(state) || isRoadSurface(state)) {
                return OptionalInt.of(y);
            }
            // The same vegetation set as isNaturalRoadObstruction, written out in full.
            if (!state.isAir()
                    && !state.is(BlockTags.LOGS)
                    && !state.is(BlockTags.LEAVES)
                    && !(state.getBlock() instanceof BushBlock)
                    && !state.is(Blocks.SNOW)
                    && !state.is(Blocks.VINE)) {
                return OptionalInt.of(top);
            }
        }
        return OptionalInt.of(top);
    }

    /**
     * Sandstone, red sandstone, gravel and packed mud are also road surfaces, so they pass both
     * tests.
     */
    static boolean isNaturalGround(BlockState state) {
        Block block = state.getBlock();
        return state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || block == Blocks.GRAVEL
                || block == Blocks.CLAY
                || block == Blocks.MUD
                || block == Blocks.PACKED_MUD
                || block == Blocks.SANDSTONE
                || block == Blocks.RED_SANDSTONE
                || block == Blocks.TERRACOTTA
                || block == Blocks.SNOW_BLOCK
                || block == Blocks.ICE;
    }

    /**
     * The acceptance rule itself lives in OwnedRoadConstructionRules; this method only classifies
     * the block for it.
     */
    static boolean acceptsExistingRoadBed(BlockState state) {
        return OwnedRoadConstructionRules.acceptsExistingRoadBed(isNaturalGround(state), isRoadSurface(state));
    }

    /**
     * Replaceability for bridge ground uses the same rule as road bed acceptance.
     */
    static boolean isPhysicalSurfaceReplaceable(BlockState state) {
        return physicalSurfaceReplaceable(isNaturalGround(state), isRoadSurface(state));
    }

    /**
     * Boolean form of the rule, taking the two classification flags directly.
     */
    static boolean physicalSurfaceReplaceable(boolean naturalGround, boolean roadSurface) {
        return OwnedRoadConstructionRules.acceptsExistingRoadBed(naturalGround, roadSurface);
    }

    /**
     * Unlike canReplaceBridge, vegetation is always replaceable here, in worldgen as well as
     * retrofit.
     */
    private static boolean canReplaceTunnel(BlockState state) {
        return state.isAir()
                || !state.getFluidState().isEmpty()
                || isNaturalGround(state)
                || isRoadSurface(state)
                || isNaturalRoadObstruction(state);
    }

    /**
     * Includes every block this class writes for roads, bridges and tunnels, so an already paved
     * column is accepted as bed and may be overwritten.
     */
    public static boolean isRoadSurface(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.DIRT_PATH
                || block == Blocks.DIRT
                || block == Blocks.GRAVEL
                || block == Blocks.COARSE_DIRT
                || block == Blocks.COBBLESTONE
                || block == Blocks.MOSSY_COBBLESTONE
                || block == Blocks.PACKED_MUD
                || block == Blocks.SPRUCE_PLANKS
                || block == Blocks.STRIPPED_SPRUCE_LOG
                || block == Blocks.STONE_BRICKS
                || block == Blocks.MOSSY_STONE_BRICKS
                || block == Blocks.DEEPSLATE_BRICKS
                || block == Blocks.DEEPSLATE_TILES
                || block == Blocks.BRICKS
                || block == Blocks.SANDSTONE
                || block == Blocks.RED_SANDSTONE
                || block == Blocks.BLACKSTONE
                || block == Blocks.NETHER_BRICKS
                || block == Blocks.END_STONE_BRICKS
                || block == Blocks.PRISMARINE
                || block == Blocks.TUFF_BRICKS
                || block == Blocks.MUD_BRICKS;
    }

    /**
     * The 0-99 roll comes from the column hash. Outer columns beyond 1.05 get coarse dirt for 76
     * rolls and gravel for 24. Centre columns get dirt path for 42 rolls, coarse dirt 30, gravel
     * 16, cobblestone 7, mossy cobblestone 3 and packed mud 2. For example, roll 90 at the centre
     * gives cobblestone.
     */
    static BlockState roadSurface(long worldSeed, int x, int z, double centerDistance) {
        int roll = Math.floorMod(mix32(worldSeed, x, z), 100);
        if (centerDistance > 1.05D) {
            return roll < 76 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRAVEL.defaultBlockState();
        }
        if (roll < 42) {
            return Blocks.DIRT_PATH.defaultBlockState();
        }
        if (roll < 72) {
            return Blocks.COARSE_DIRT.defaultBlockState();
        }
        if (roll < 88) {
            return Blocks.GRAVEL.defaultBlockState();
        }
        if (roll < 95) {
            return Blocks.COBBLESTONE.defaultBlockState();
        }
        if (roll < 98) {
            return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        }
        return Blocks.PACKED_MUD.defaultBlockState();
    }

    /**
     * Deterministic 32-bit hash of seed and column, folding the high half into the low, so a
     * column always gets the same material for a given seed.
     */
    private static int mix32(long seed, int x, int z) {
        long value = seed ^ (x * -7046029254386353131L) ^ (z * -4417276706812531889L);
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Snapshot of the three counters; they are read one after another, so the values may come from
     * different moments.
     */
    static String smokeCounters() {
        return "invocations=" + SMOKE_INVOCATIONS.get()
                + " planned=" + SMOKE_PLANNED_COLUMNS.get()
                + " placed=" + SMOKE_PLACED_COLUMNS.get();
    }

    /**
     * First 24 recorded positions in insertion order, unpacked to BlockPos.
     */
    static java.util.List<BlockPos> smokePositions() {
        return SMOKE_POSITIONS.stream().limit(24).map(BlockPos::of).toList();
    }

    private static void recordSmokePosition(BlockPos pos) {
        if (Boolean.getBoolean("megacore.ownedRoadSmoke") && SMOKE_POSITIONS.size() < 1024) {
            SMOKE_POSITIONS.add(pos.asLong());
        }
    }

    /**
     * Per-chunk result. READY means no planning failure text, and PLAN_FAILED requires one; the
     * compact constructor enforces this.
     */
    record ChunkMaterializationReport(ChunkPos chunk, boolean retrofit,
                                      Map<String, RoadMaterializationReport> roads,
                                      PlanningState planningState, String planningFailure) {
        ChunkMaterializationReport(ChunkPos chunk, boolean retrofit,
                                   Map<String, RoadMaterializationReport> roads) {
            this(chunk, retrofit, roads, PlanningState.READY, null);
        }

        ChunkMaterializationReport {
            // Copied so the report stays immutable whatever map the caller passes.
            roads = Map.copyOf(roads);
            // Throws for a null state, READY with a failure message, or PLAN_FAILED without one.
            if (planningState == null || ((planningState == PlanningState.READY) == (planningFailure != null))) {
                throw new IllegalArgumentException(
                        "Road materialization report requires a coherent planning state");
            }
        }

        static ChunkMaterializationReport empty(ChunkPos chunk, boolean retrofit) {
            return new ChunkMaterializationReport(chunk, retrofit, Map.of());
        }

        static ChunkMaterializationReport planFailed(ChunkPos chunk, boolean retrofit, String failure) {
            return new ChunkMaterializationReport(chunk, retrofit, Map.of(),
                    PlanningState.PLAN_FAILED, Objects.requireNonNull(failure, "Planning failure is required"));
        }

        /**
         * Sums over all roads, so empty and plan-failed reports give 0.
         */
        int plannedColumns() {
            return roads.values().stream().mapToInt(RoadMaterializationReport::plannedColumns).sum();
        }

        int placedColumns() {
            return roads.values().stream().mapToInt(RoadMaterializationReport::placedColumns).sum();
        }
    }

    enum PlanningState {
        READY,
        PLAN_FAILED
    }

    /**
     * Passage counts include skipped columns; the placed counts cover written columns only.
     */
    record RoadMaterializationReport(int plannedColumns, int placedColumns, int surfaceColumns,
                                     int bridgeColumns, int tunnelColumns,
                                     int placedSurfaceColumns, int placedBridgeColumns,
                                     int placedTunnelColumns,
                                     Map<ReasonCode, Integer> reasonCounts) {
        RoadMaterializationReport {
            reasonCounts = Map.copyOf(reasonCounts);
        }

        int skippedColumns() {
            return plannedColumns - placedColumns;
        }

        /**
         * For example, 10 planned and 4 placed gives PARTIAL, and 0 placed gives FAILED.
         */
        ResultCode result() {
            if (placedColumns == plannedColumns) {
                return ResultCode.SUCCESS;
            }
            return placedColumns > 0 ? ResultCode.PARTIAL : ResultCode.FAILED;
        }

        /**
         * Picks the most frequent skip reason, excluding both success reasons; e.g. three
         * OCEAN_BIOME and one TUNNEL_BLOCKED give OCEAN_BIOME.
         */
        ReasonCode reason() {
            if (skippedColumns() == 0) {
                return ReasonCode.PLACED;
            }
            return reasonCounts.entrySet().stream()
                    .filter(entry -> entry.getKey() != ReasonCode.PLACED
                            && entry.getKey() != ReasonCode.PHYSICAL_BRIDGE_PROMOTED)
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(ReasonCode.CONSTRUCTION_REJECTED);
        }

        /**
         * Uses the passage of every planned column, placed or skipped, and gives MIXED when two or
         * more modes occur.
         */
        PassageCode passage() {
            int modes = (surfaceColumns > 0 ? 1 : 0)
                    + (bridgeColumns > 0 ? 1 : 0)
                    + (tunnelColumns > 0 ? 1 : 0);
            if (modes > 1) {
                return PassageCode.MIXED;
            }
            if (tunnelColumns > 0) {
                return PassageCode.TUNNEL;
            }
            if (bridgeColumns > 0) {
                return PassageCode.BRIDGE;
            }
            return surfaceColumns > 0 ? PassageCode.SURFACE : PassageCode.NONE;
        }
    }

    /**
     * Result of one column. passage is the mode actually attempted, e.g. BRIDGE for a promoted
     * surface column; both fields must be non-null.
     */
    private record ColumnOutcome(boolean placed, RoadPassage passage, ReasonCode reason) {
        private ColumnOutcome {
            if (passage == null || reason == null) {
                throw new IllegalArgumentException("Road materialization passage and reason must be present");
            }
        }

        private static ColumnOutcome success(RoadPassage passage, ReasonCode reason) {
            return new ColumnOutcome(true, passage, reason);
        }

        private static ColumnOutcome skipped(RoadPassage passage, ReasonCode reason) {
            return new ColumnOutcome(false, passage, reason);
        }
    }

    /**
     * An unavailable surface carries y 0, so callers must check available before using y.
     */
    private record PhysicalSurface(int y, boolean available, boolean replaceable, boolean wet) {
        private static PhysicalSurface unavailable() {
            return new PhysicalSurface(0, false, false, false);
        }
    }

    /**
     * Span in absolute distance along the road path, with start and end kept in ascending order
     * whatever order the evaluation gives them.
     */
    private record PhysicalBridgeSpan(double startDistance, double endDistance,
                                      OwnedRoadPhysicalBridgePolicy.Evaluation evaluation) {
        private static PhysicalBridgeSpan from(OwnedRoadPathSampler roadPath, RoadAccessPoint road,
                                               OwnedRoadPhysicalBridgePolicy.Evaluation evaluation) {
            // Evaluation distances are relative to the column that triggered them: an origin of
            // 100 with start -5 and end 8 gives a span of 95..108.
            double origin = roadPath.locate(road).orElseThrow().distanceAlong();
            return new PhysicalBridgeSpan(
                    origin + Math.min(evaluation.startDistance(), evaluation.endDistance()),
                    origin + Math.max(evaluation.startDistance(), evaluation.endDistance()),
                    evaluation);
        }

        /**
         * Bounds are widened by 1e-8 to absorb floating error, and a column the sampler cannot
         * locate is never covered.
         */
        private boolean covers(OwnedRoadPathSampler roadPath, RoadAccessPoint road) {
            return roadPath.locate(road)
                    .map(sample -> sample.distanceAlong() >= startDistance - 1.0e-8D
                            && sample.distanceAlong() <= endDistance + 1.0e-8D)
                    .orElse(false);
        }
    }

    /**
     * Mutable per-road counters for one chunk call, used by one thread only and frozen by
     * finish().
     */
    private static final class RoadMaterializationAccumulator {
        private final EnumMap<ReasonCode, Integer> reasons = new EnumMap<>(ReasonCode.class);
        private int planned;
        private int placed;
        private int surface;
        private int bridge;
        private int tunnel;
        private int placedSurface;
        private int placedBridge;
        private int placedTunnel;

        /**
         * Each call counts one planned column and its passage, counts it as placed when it
         * succeeded, and tallies its reason.
         */
        private void record(ColumnOutcome outcome) {
            planned++;
            if (outcome.placed()) {
                placed++;
                switch (outcome.passage()) {
                    case SURFACE -> placedSurface++;
                    case BRIDGE -> placedBridge++;
                    case TUNNEL -> placedTunnel++;
                    default -> {
                    }
                }
            }
            switch (outcome.passage()) {
                case SURFACE -> surface++;
                case BRIDGE -> bridge++;
                case TUNNEL -> tunnel++;
                default -> {
                }
            }
            // Success reasons such as PLACED and PHYSICAL_BRIDGE_PROMOTED are tallied too;
            // reason() filters them out later.
            reasons.merge(outcome.reason(), 1, Integer::sum);
        }

        /**
         * The EnumMap is copied by the report's compact constructor, so later record calls would
         * not alter the report.
         */
        private RoadMaterializationReport finish() {
            return new RoadMaterializationReport(planned, placed, surface, bridge, tunnel,
                    placedSurface, placedBridge, placedTunnel, reasons);
        }
    }
}
