/*
 * Places one large generated fort as a world-singleton authored location, either as a plan built
 * during worldgen (prepareForWorldgen) or through a deferred Job that request and tick drive one
 * phase per granted work-budget claim. The deferred path runs ROAD_CHECK, then SEARCH, PREPARE,
 * PRELOAD, INSPECT and PLACE. In order, it waits for the road preflight, generates candidate
 * structure starts on a one-thread executor from inputs captured on the server thread, preloads
 * and retains the footprint chunks, scans the surface in batches, reserves the location, places
 * one chunk per step and commits the record. The static active job and the two failure flags are
 * shared by request, tick, stop and reset. A repair-only job only adds a safe-arrival anchor to a
 * committed record that lacks one.
 */
package com.elneren.megabic.ogre;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.quest.AuthoredSurfaceSiteRules;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationPlanningContext;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.loot.GeneratedStructureContainerPolicyRegistry;
import com.elneren.megacore.loot.LootrContainerConversionService;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.quest.api.AuthoredLocationWorkBudget;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.OwnedRoadOriginResolver;
import com.elneren.megacore.world.road.OwnedRoadPlanning;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadOrigin;
import com.elneren.megacore.world.road.RoadTerrainSampler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;

/**
 * Places the full-size Kings & Monsters Ogre King's Fort as the canonical destination of the
 * seed-owned road, either through a worldgen plan or through a deferred, budgeted job.
 */
final class OgreKingsFortPlacement {
    /**
     * Registry key of the fort structure. It is resolved in captureNativePreparationInputs and
     * also passed to the container policy registry after placement.
     */
    private static final ResourceLocation STRUCTURE_ID = ResourceLocation.fromNamespaceAndPath(
            "kingsandmonsters",
            "ogre_kings_fort"
    );
    // Entrance position in the root template's local coordinates.
    private static final BlockPos ENTRANCE_LOCAL = new BlockPos(1, 3, 51);
    private static final int MINIMUM_DISTANCE_BLOCKS = 768;
    /**
     * Caps candidate chunks in both the worldgen loop and the deferred search. A worldgen site
     * with a saved record gets a single attempt at its stored origin instead.
     */
    private static final int MAXIMUM_ATTEMPTS = 128;
    /**
     * Minimum horizontal distance from the fort centre to the primary anchor of any PREPARING or
     * COMMITTED location. admissible compares it squared as a long, 320 * 320 = 102400.
     */
    private static final int MINIMUM_LOCATION_CLEARANCE = 320;
    // Horizontal margin around the fort that must stay free of surface fluid.
    private static final int DRY_SITE_MARGIN_BLOCKS = 8;
    /**
     * Number of columns inspectSurface checks per call. A 67x103 fort grows by 8 on each side to
     * 83x119 = 9877 columns, so the scan takes 39 steps.
     */
    private static final int SURFACE_COLUMNS_PER_STEP = 256;
    /**
     * Owner name under which tick claims the shared per-tick work budget.
     */
    private static final String WORK_BUDGET_OWNER = "megabic:ogre_kings_fort";
    /**
     * One worker thread with a queue of one and AbortPolicy, so at most one candidate runs and one
     * waits. A further submission makes supplyAsync throw RejectedExecutionException, and tick
     * routes that to Job.fail.
     */
    private static final ExecutorService NATIVE_PREPARATION_EXECUTOR = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            task -> {
                // A daemon thread, so a pending preflight does not keep the JVM alive at shutdown.
                Thread worker = new Thread(task, "megabic-ogre-fort-native-preflight");
                worker.setDaemon(true);
                return worker;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );

    /**
     * The single deferred job, or null when idle. Only request and tick create it, and place,
     * fail, stop, reset and the repair path clear it.
     */
    private static Job active;
    /**
     * Set by Job.fail for a placement job. It blocks request and the automatic repair job until
     * reset, and failed() reports it.
     */
    private static boolean terminalFailure;
    /**
     * Set when a repair-only job fails, so tick does not recreate the repair job on every
     * following tick.
     */
    private static boolean legacyUpgradeFailure;

    private OgreKingsFortPlacement() {
    }

    /**
     * Returns true only when a new job was queued. It returns false when a worldgen plan owns the
     * fort, a job already exists, a failure flag is set, or the fort is committed and needs no
     * safe-arrival upgrade.
     */
    static boolean request(MinecraftServer server) {
        requireServerThread(server);
        // A prepared worldgen plan means the fort is placed during chunk generation, so the
        // deferred path stays idle.
        if (PreparedLocationWorldgen.plan(server.overworld(), OgreRoadIntroIds.FORT_LOCATION).isPresent()) {
            return false;
        }
        if (active != null || terminalFailure || legacyUpgradeFailure) {
            return false;
        }
        // A committed fort makes this a repair-only job, which is worth queuing only if some
        // committed record still lacks SAFE_ARRIVAL.
        boolean repairOnly = fortReady(server);
        if (repairOnly && !requiresLegacySafeArrival(server)) {
            return false;
        }
        // The Job constructor starts the asynchronous road preflight immediately.
        active = new Job(server.overworld(), repairOnly);
        MegaBornInChaos.LOGGER.info("Queued deferred Ogre King's Fort preparation");
        return true;
    }

    /**
     * Runs once per server tick and advances at most one phase of the active job per call.
     */
    static void tick(MinecraftServer server) {
        requireServerThread(server);
        if (PreparedLocationWorldgen.plan(server.overworld(), OgreRoadIntroIds.FORT_LOCATION).isPresent()) {
            return;
        }
        Job job = active;
        // Starts a repair job by itself whenever a committed record lacks SAFE_ARRIVAL, even if
        // request was never called.
        if (job == null && !terminalFailure && !legacyUpgradeFailure && requiresLegacySafeArrival(server)) {
            job = new Job(server.overworld(), true);
            active = job;
        }
        if (job == null) {
            return;
        }
        // The job's level belongs to another server instance, so this tick only forgets the job
        // and releases nothing.
        if (job.level.getServer() != server) {
            // The old world has already entered its stop boundary and owns ticket cleanup.
            MegaBornInChaos.LOGGER.warn(
                    "Dropped stale Ogre King's Fort job from a previous server instance; its old-server stop boundary owns ticket release"
            );
            active = null;
            return;
        }
        // Another path committed the fort while a placement job was running, so the job's tickets
        // are released and it is dropped.
        if (!job.repairOnly && fortReady(server)) {
            // The fort is already committed; this preparation job is no longer needed.
            job.release();
            active = null;
            return;
        }
        // Readiness is checked first so that a job still waiting on a future does not use up a
        // budget claim.
        if (!job.readyToAdvance() || !AuthoredLocationWorkBudget.tryClaim(server, WORK_BUDGET_OWNER)) {
            return;
        }
        // Any exception or error from a phase ends the job through fail, which also sets the
        // matching failure flag.
        try {
            job.advance();
        } catch (RuntimeException | Error failure) {
            job.fail(failure);
        }
    }

    /**
     * May run off the server thread. In that case it only drops the reference and clears both
     * flags, without releasing tickets from a foreign thread.
     */
    static void reset() {
        if (active != null && active.level.getServer().isSameThread()) {
            active.release();
        }
        active = null;
        terminalFailure = false;
        legacyUpgradeFailure = false;
    }

    /**
     * Releases only a job that belongs to the stopping server. A job from another instance is left
     * for tick to discard.
     */
    static void stop(MinecraftServer server) {
        requireServerThread(server);
        if (active != null && active.level.getServer() == server) {
            active.release();
            active = null;
        }
    }

    static boolean failed() {
        return terminalFailure;
    }

    /**
     * True once the authority has a current record for the fort location.
     */
    private static boolean fortReady(MinecraftServer server) {
        return AuthoredLocationAuthority.current(server, OgreRoadIntroIds.FORT_LOCATION).isPresent();
    }

    /**
     * Finds committed fort records written before the SAFE_ARRIVAL role existed.
     */
    private static boolean requiresLegacySafeArrival(MinecraftServer server) {
        return AuthoredLocationAuthority.snapshot(server).records().stream()
                .anyMatch(record -> record.key().definitionId().equals(OgreRoadIntroIds.FORT_LOCATION)
                        && record.lifecycle() == LocationLifecycle.COMMITTED
                        && !record.anchors().containsKey(LocationAnchorRole.SAFE_ARRIVAL));
    }

    /**
     * Rewrites each committed fort record that lacks SAFE_ARRIVAL, passing the record's own
     * revision to upgradeAnchorSchema.
     */
    private static void upgradeLegacySafeArrival(MinecraftServer server, BlockPos frozenRoadApproach) {
        for (AuthoredLocationRecord record : AuthoredLocationAuthority.snapshot(server).records()) {
            if (!record.key().definitionId().equals(OgreRoadIntroIds.FORT_LOCATION)
                    || record.lifecycle() != LocationLifecycle.COMMITTED
                    || record.anchors().containsKey(LocationAnchorRole.SAFE_ARRIVAL)) {
                continue;
            }
            // withSafeArrival only accepts the approach already frozen into the record, so the
            // committed location is not retargeted.
            AuthoredLocationAuthority.upgradeAnchorSchema(
                    server.overworld(),
                    OgreRoadIntroIds.FORT_LOCATION,
                    record.key(),
                    record.revision(),
                    withSafeArrival(record.anchors(), frozenRoadApproach)
            );
            MegaBornInChaos.LOGGER.info(
                    "Added safe-arrival role to persisted Ogre King's Fort {}",
                    record.key().serialized()
            );
        }
    }


    /**
     * Returns an immutable anchor map with SAFE_ARRIVAL set to the frozen approach. If
     * SAFE_ARRIVAL is already present, the map is copied unchanged. For example,
     * APPROACH=(10,64,20) with frozen (10,64,20) gains SAFE_ARRIVAL=(10,64,20), while a frozen
     * (11,64,20) throws.
     */
    static Map<ResourceLocation, BlockPos> withSafeArrival(
            Map<ResourceLocation, BlockPos> anchors,
            BlockPos frozenRoadApproach
    ) {
        // Both arguments are required. A null input throws NullPointerException with these
        // messages rather than producing a partial map.
        Objects.requireNonNull(anchors, "Persisted Ogre King's Fort anchors are required");
        Objects.requireNonNull(frozenRoadApproach, "Frozen Ogre King's Fort road approach is required");
        if (anchors.containsKey(LocationAnchorRole.SAFE_ARRIVAL)) {
            return Map.copyOf(anchors);
        }
        BlockPos approach = anchors.get(LocationAnchorRole.APPROACH);
        // A record without APPROACH cannot be upgraded, because the safe arrival is defined as
        // that approach.
        if (approach == null) {
            throw new IllegalStateException("Persisted Ogre King's Fort has no approach anchor");
        }
        if (!approach.equals(frozenRoadApproach)) {
            throw new IllegalStateException(
                    "Persisted Ogre King's Fort approach no longer matches its frozen seed road approach"
            );
        }
        Map<ResourceLocation, BlockPos> upgraded = new LinkedHashMap<>(anchors);
        upgraded.put(LocationAnchorRole.SAFE_ARRIVAL, frozenRoadApproach.immutable());
        return Map.copyOf(upgraded);
    }

    /**
     * Guard shared by the lifecycle entry points, because the static job state is not
     * synchronized.
     */
    private static void requireServerThread(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Ogre King's Fort lifecycle must run on the server thread");
        }
    }

    /**
     * Converts a synchronous failure into a failed future, so the Job constructor does not throw
     * and the failure surfaces in ROAD_CHECK through join.
     */
    private static CompletableFuture<OwnedRoadPlanning.SitePreflight> startRoadPreflight(ServerLevel level) {
        try {
            MegaBornInChaos.LOGGER.info(
                    "Started seed-owned road preflight for Ogre King's Fort ({})",
                    OgreRoadIntroIds.FORT_LOCATION
            );
            return OwnedRoadPlanning.prepareSiteAsync(level, OgreRoadIntroIds.FORT_LOCATION);
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    /**
     * Finds the fort's single living king entity and stores it in the kingdom data. The AABB
     * extends each maximum by one because BoundingBox maxima are inclusive block coordinates. Zero
     * or several kings throws.
     */
    private static void rememberCanonicalKing(ServerLevel level, BoundingBox bounds) {
        AABB search = new AABB(
                bounds.minX(),
                bounds.minY(),
                bounds.minZ(),
                bounds.maxX() + 1.0D,
                bounds.maxY() + 1.0D,
                bounds.maxZ() + 1.0D
        );
        List<Entity> kings = level.getEntities((Entity) null, search, KingsAndMonstersAdapter::isKing)
                .stream()
                .filter(Entity::isAlive)
                .toList();
        if (kings.size() != 1) {
            throw new IllegalStateException(
                    "Canonical Ogre King's Fort must materialize exactly one Ogre Lord, found " + kings.size()
            );
        }
        OgreKingdomData.get(level).rememberKing(kings.getFirst());
    }

    /**
     * Captures on the server thread everything generate needs: the frozen registries, the resolved
     * structure, the generator, the biome source, the random state, the template manager, the seed
     * and a standalone height accessor. The worker thread then uses these without touching the
     * level.
     */
    private static NativePreparationInputs captureNativePreparationInputs(ServerLevel level) {
        RegistryAccess.Frozen registryAccess = level.registryAccess().freeze();
        ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE, STRUCTURE_ID);
        Holder.Reference<Structure> holder = registryAccess.registryOrThrow(Registries.STRUCTURE)
                .getHolder(key)
                .orElseThrow(() -> new IllegalStateException("Kings & Monsters Ogre King's Fort structure is unavailable"));
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        return new NativePreparationInputs(
                registryAccess,
                holder.value(),
                generator,
                generator.getBiomeSource(),
                level.getChunkSource().randomState(),
                level.getStructureManager(),
                level.getSeed(),
                LevelHeightAccessor.create(level.getMinBuildHeight(), level.getHeight())
        );
    }

    /**
     * Synchronous worldgen route. It builds its preflight directly from the seed plan site instead
     * of waiting for the async road preflight, and returns the first candidate that passes every
     * check or throws.
     */
    static PreparedLocationWorldgen.Plan prepareForWorldgen(
            ServerLevel level,
            AuthoredLocationSeedPlan.Site site,
            LocationSiteSpacing.Reservations accepted
    ) {
        NativePreparationInputs inputs = captureNativePreparationInputs(level);
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(level);
        OwnedRoadPlanning.SitePreflight preflight = new OwnedRoadPlanning.SitePreflight(
                site.id(),
                site.primary(),
                AuthoredLocationSeedPlan.roadApproach(site, terrain)
        );
        // A saved record pins generation to its STRUCTURE_ORIGIN chunk, so the same seed
        // reproduces the same geometry.
        Optional<AuthoredLocationRecord> saved = AuthoredLocationAuthority.record(
                level.getServer(),
                LocationKey.worldSingleton(site.id())
        );
        // One attempt when reproducing a saved fort, otherwise up to MAXIMUM_ATTEMPTS search
        // candidates.
        for (int attempt = 0; attempt < (saved.isPresent() ? 1 : MAXIMUM_ATTEMPTS); attempt++) {
            ChunkPos chunk = saved
                    .map(record -> new ChunkPos(record.requireAnchor(OgreKingsFortLocation.STRUCTURE_ORIGIN)))
                    .orElseGet(() -> new ChunkPos(site.primary()));
            // When searching, the chunk from the saved-or-primary fallback above is replaced by
            // the attempt's candidate chunk.
            if (saved.isEmpty()) {
                chunk = candidate(site.primary(), attempt);
            }
            // The noise-based fluid check runs only for a new search. A saved fort must be
            // reproduced where it was.
            Generated generated = prepareCandidate(inputs, preflight, chunk, saved.isEmpty());
            // Because && binds tighter than ||, admissibility applies only to a new search, while
            // the reservation check applies to saved forts too.
            if (generated == null || (saved.isEmpty()
                    && !admissible(level, generated.bounds)
                    || !accepted.accepts(generated.bounds))) {
                continue;
            }
            // Every column of the footprint plus the 8-block margin must be dry. The loop
            // condition skips this scan for a saved fort, so dry stays true for it.
            BoundingBox footprint = Build.expandHorizontal(generated.bounds, DRY_SITE_MARGIN_BLOCKS);
            boolean dry = true;
            for (int x = footprint.minX(); x <= footprint.maxX() && dry && saved.isEmpty(); x++) {
                for (int z = footprint.minZ(); z <= footprint.maxZ(); z++) {
                    if (!terrain.isDryStructureSite(x, z)) {
                        dry = false;
                        break;
                    }
                }
            }
            if (dry) {
                // The plan carries the start, its chunk and its anchors, plus a callback that the
                // worldgen side runs against the placed world.
                return new PreparedLocationWorldgen.Plan(
                        site.id(),
                        generated.start,
                        chunk,
                        generated.anchors,
                        (world, plan) -> {
                            // The callback returns false while no living king is inside the box
                            // yet, throws if there is more than one, and otherwise registers the
                            // fort and remembers the king.
                            BoundingBox box = plan.start().getBoundingBox();
                            List<Entity> kings = world.getEntities((Entity) null, AABB.of(box),
                                            KingsAndMonstersAdapter::isKing)
                                    .stream().filter(Entity::isAlive).toList();
                            if (kings.isEmpty()) return false;
                            if (kings.size() != 1)
                                throw new IllegalStateException("Native fort has multiple Ogre Lords");
                            KingsAndMonstersAdapter.registerFort(
                                    world, plan.anchors().get(LocationAnchorRole.PRIMARY)
                            );
                            OgreKingdomData.get(world).rememberKing(kings.getFirst());
                            return true;
                        }
                );
            }
        }
        // Reached only when every attempt failed generation, admissibility, reservations or the
        // dry scan.
        throw new IllegalStateException("No dry native fort geometry in the bounded world plan");
    }

    /**
     * Runs prepareCandidate on the single native-preparation thread, using only the frozen inputs
     * and a fresh copy of the requested chunk.
     */
    private static CompletableFuture<Generated> prepareCandidateAsync(
            NativePreparationInputs inputs,
            OwnedRoadPlanning.SitePreflight frozenSite,
            ChunkPos requestedChunk,
            boolean requireDryNoiseFootprint
    ) {
        ChunkPos capturedChunk = new ChunkPos(requestedChunk.x, requestedChunk.z);
        return CompletableFuture.supplyAsync(
                () -> prepareCandidate(inputs, frozenSite, capturedChunk, requireDryNoiseFootprint),
                NATIVE_PREPARATION_EXECUTOR
        );
    }

    /**
     * Returns null when generation produced nothing, or when the dry check is requested and the
     * noise surface shows fluid. Otherwise it returns the generated fort.
     */
    private static Generated prepareCandidate(
            NativePreparationInputs inputs,
            OwnedRoadPlanning.SitePreflight frozenSite,
            ChunkPos requestedChunk,
            boolean requireDryNoiseFootprint
    ) {
        Generated generated = generate(inputs, frozenSite, requestedChunk);
        return generated == null
                || requireDryNoiseFootprint && generatedSurfaceHasSampledFluid(inputs, generated.bounds)
                ? null
                : generated;
    }

    /**
     * Deterministic candidate chunk for an attempt number, derived from the frozen primary
     * position by the planning context.
     */
    static ChunkPos candidate(BlockPos frozenPrimary, int attempt) {
        return AuthoredLocationPlanningContext.candidateChunk(frozenPrimary, attempt);
    }

    /**
     * Generates the structure start at the requested chunk with reference count 0. The biome
     * predicate accepts every biome, so biome never rejects a candidate here.
     */
    private static Generated generate(
            NativePreparationInputs inputs,
            OwnedRoadPlanning.SitePreflight frozenSite,
            ChunkPos requestedChunk
    ) {
        StructureStart start = inputs.structure().generate(
                inputs.registryAccess(),
                inputs.generator(),
                inputs.biomeSource(),
                inputs.randomState(),
                inputs.structureTemplateManager(),
                inputs.worldSeed(),
                requestedChunk,
                0,
                inputs.heightAccessor(),
                biome -> true
        );
        // An invalid or empty start means this chunk yields no fort, and callers treat null as a
        // rejected candidate.
        if (!start.isValid() || start.getPieces().isEmpty()) {
            return null;
        }
        // The entrance is computed from the first piece's rotation, so that piece must be the
        // jigsaw root.
        if (!(start.getPieces().getFirst() instanceof PoolElementStructurePiece root)) {
            throw new IllegalStateException("Ogre King's Fort first piece is not its jigsaw root");
        }
        BlockPos entrance = structureEntrance(root);
        BoundingBox bounds = exactBounds(start);
        // The fort must measure 67x27x103 in one orientation or 103x27x67 in the other. Any other
        // size throws and fails the job rather than skipping the candidate.
        int xSpan = bounds.getXSpan();
        int ySpan = bounds.getYSpan();
        int zSpan = bounds.getZSpan();
        if (ySpan != 27
                || !((xSpan == 67 && zSpan == 103) || (xSpan == 103 && zSpan == 67))) {
            throw new IllegalStateException(
                    "Kings & Monsters Ogre King's Fort bounds drifted: "
                            + xSpan + "x" + ySpan + "x" + zSpan
            );
        }
        return new Generated(
                start,
                inputs.generator(),
                bounds,
                anchorsForNativeGeometry(bounds, entrance, requestedChunk)
        );
    }

    /**
     * Builds the four anchors: PRIMARY at the bounds centre, APPROACH and SAFE_ARRIVAL both at the
     * entrance, and STRUCTURE_ORIGIN at the chunk's minimum corner with y 0. For example, chunk
     * (5,-3) gives origin (80,0,-48).
     */
    static Map<ResourceLocation, BlockPos> anchorsForNativeGeometry(
            BoundingBox bounds,
            BlockPos entrance,
            ChunkPos requestedChunk
    ) {
        // An entrance outside the bounds would put the approach off the structure, so it is
        // rejected as an argument error.
        if (!bounds.isInside(entrance)) {
            throw new IllegalArgumentException("Native fort entrance must belong to its prepared geometry");
        }
        return Map.of(
                LocationAnchorRole.PRIMARY, bounds.getCenter(),
                LocationAnchorRole.APPROACH, entrance,
                LocationAnchorRole.SAFE_ARRIVAL, entrance,
                OgreKingsFortLocation.STRUCTURE_ORIGIN,
                new BlockPos(requestedChunk.getMinBlockX(), 0, requestedChunk.getMinBlockZ())
        );
    }

    /**
     * Rotates the local entrance offset about the origin with no mirror, then adds it to the root
     * piece position. Under CLOCKWISE_180, (1,3,51) becomes (-1,3,-51).
     */
    private static BlockPos structureEntrance(PoolElementStructurePiece root) {
        BlockPos transformedEntrance = StructureTemplate.transform(
                ENTRANCE_LOCAL,
                Mirror.NONE,
                root.getRotation(),
                BlockPos.ZERO
        );
        return root.getPosition().offset(transformedEntrance).immutable();
    }

    /**
     * Unions the bounding boxes of all pieces. The first box is copied because encapsulate mutates
     * the box it is called on.
     */
    private static BoundingBox exactBounds(StructureStart start) {
        BoundingBox first = start.getPieces().getFirst().getBoundingBox();
        BoundingBox result = new BoundingBox(
                first.minX(),
                first.minY(),
                first.minZ(),
                first.maxX(),
                first.maxY(),
                first.maxZ()
        );
        start.getPieces().stream()
                .skip(1L)
                .forEach(piece -> result.encapsulate(piece.getBoundingBox()));
        return result;
    }

    /**
     * Checks that the fort fits the build height, that its two horizontal corners lie inside the
     * world border, that its centre falls in the policy's ring around the road origin, and that it
     * keeps its clearance from other live locations.
     */
    private static boolean admissible(ServerLevel level, BoundingBox bounds) {
        if (bounds.minY() < level.getMinBuildHeight() || bounds.maxY() >= level.getMaxBuildHeight()) {
            return false;
        }
        if (!level.getWorldBorder().isWithinBounds(new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()))
                || !level.getWorldBorder().isWithinBounds(new BlockPos(bounds.maxX(), bounds.minY(), bounds.maxZ()))) {
            return false;
        }
        BlockPos center = bounds.getCenter();
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(level.getChunkSource().randomState());
        AuthoredLocationSeedPolicy.Policy radius = AuthoredLocationSeedPolicy.require(OgreRoadIntroIds.FORT_LOCATION);
        // The ring test compares squared distances as doubles. A minimum radius of 1000 rejects a
        // centre at squared distance 999999 from the origin.
        double distanceSquared = Math.pow(center.getX() - origin.x(), 2.0D)
                + Math.pow(center.getZ() - origin.z(), 2.0D);
        if (distanceSquared < (double) radius.minimumRadius() * radius.minimumRadius()
                || distanceSquared > (double) radius.maximumRadius() * radius.maximumRadius()) {
            return false;
        }
        long clearanceSquared = (long) MINIMUM_LOCATION_CLEARANCE * MINIMUM_LOCATION_CLEARANCE;
        // Only PREPARING and COMMITTED records with a PRIMARY anchor take part. An empty snapshot
        // passes, because allMatch on no elements is true.
        return AuthoredLocationAuthority.snapshot(level.getServer()).records().stream()
                .filter(record -> record.lifecycle() == LocationLifecycle.PREPARING
                        || record.lifecycle() == LocationLifecycle.COMMITTED)
                .map(record -> record.anchors().get(LocationAnchorRole.PRIMARY))
                .filter(Objects::nonNull)
                .allMatch(anchor -> horizontalDistanceSquared(anchor, center) >= clearanceSquared);
    }

    /**
     * Samples noise-generated terrain, without loading chunks, every 8 blocks over the expanded
     * footprint, and tests the top block (heightmap height minus 1) for fluid. With x from -8 to
     * 74, columns -8, 0, …, 72 are sampled and 74 is not.
     */
    private static boolean generatedSurfaceHasSampledFluid(NativePreparationInputs inputs, BoundingBox bounds) {
        BoundingBox footprint = Build.expandHorizontal(bounds, DRY_SITE_MARGIN_BLOCKS);
        for (int x = footprint.minX(); x <= footprint.maxX(); x += DRY_SITE_MARGIN_BLOCKS) {
            for (int z = footprint.minZ(); z <= footprint.maxZ(); z += DRY_SITE_MARGIN_BLOCKS) {
                int surfaceY = inputs.generator().getBaseHeight(
                        x,
                        z,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        inputs.heightAccessor(),
                        inputs.randomState()
                ) - 1;
                if (!inputs.generator().getBaseColumn(
                        x,
                        z,
                        inputs.heightAccessor(),
                        inputs.randomState()
                ).getBlock(surfaceY).getFluidState().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Widened to long before subtracting and squaring, so large coordinates cannot overflow int.
     */
    private static long horizontalDistanceSquared(BlockPos first, BlockPos second) {
        long dx = (long) first.getX() - second.getX();
        long dz = (long) first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Deferred job phases, in the order advance normally moves through them. A rejected candidate
     * returns the job to SEARCH.
     */
    private enum Phase {
        ROAD_CHECK,
        SEARCH,
        PREPARE,
        PRELOAD,
        INSPECT,
        PLACE
    }

    /**
     * Result of one successful generation. The compact constructor stores an immutable copy of the
     * anchors.
     */
    private record Generated(
            StructureStart start,
            ChunkGenerator generator,
            BoundingBox bounds,
            Map<ResourceLocation, BlockPos> anchors
    ) {
        private Generated {
            anchors = Map.copyOf(new LinkedHashMap<>(anchors));
        }
    }

    /**
     * The compact constructor rejects any null dependency up front, so the worker thread never
     * starts with missing inputs.
     */
    private record NativePreparationInputs(
            RegistryAccess.Frozen registryAccess,
            Structure structure,
            ChunkGenerator generator,
            BiomeSource biomeSource,
            RandomState randomState,
            StructureTemplateManager structureTemplateManager,
            long worldSeed,
            LevelHeightAccessor heightAccessor
    ) {
        private NativePreparationInputs {
            Objects.requireNonNull(registryAccess, "Frozen Fort registry access is required");
            Objects.requireNonNull(structure, "Frozen Fort structure is required");
            Objects.requireNonNull(generator, "Frozen Fort chunk generator is required");
            Objects.requireNonNull(biomeSource, "Frozen Fort biome source is required");
            Objects.requireNonNull(randomState, "Frozen Fort random state is required");
            Objects.requireNonNull(structureTemplateManager, "Frozen Fort structure templates are required");
            Objects.requireNonNull(heightAccessor, "Frozen Fort height accessor is required");
        }
    }

    /**
     * Expectations taken from an unfinished record. The regenerated fort must match them before
     * its recovery may continue.
     */
    private record RecoveryRequest(
            LocationKey key,
            Map<ResourceLocation, BlockPos> anchors,
            Optional<AuthoredLocationPlanningContext.StructureBounds> structureBounds,
            boolean requiresRepair,
            boolean requiresSchemaUpgrade
    ) {
        private RecoveryRequest {
            Objects.requireNonNull(key, "Recovered Ogre King's Fort key is required");
            anchors = Map.copyOf(new LinkedHashMap<>(anchors));
        }
    }

    /**
     * One deferred placement or repair run. It is mutated only from tick on the server thread,
     * apart from the futures it waits on.
     */
    private static final class Job {
        private final ServerLevel level;
        /**
         * Started in the constructor. It is cancelled on release if it has not finished.
         */
        private final CompletableFuture<OwnedRoadPlanning.SitePreflight> roadSitePreflight;
        private final boolean repairOnly;
        /**
         * Counts new-site attempts only. Recovering an unfinished record does not use one.
         */
        private int candidateAttempt;
        private Phase phase = Phase.ROAD_CHECK;
        private OwnedRoadPlanning.SitePreflight frozenSite;
        private NativePreparationInputs nativeInputs;
        private CompletableFuture<Generated> candidatePreparation;
        private RecoveryRequest recovery;
        private Generated generated;
        private AuthoredLocationChunkService.PreloadHandle preload;
        private Build build;

        private Job(ServerLevel level, boolean repairOnly) {
            this.level = level;
            this.repairOnly = repairOnly;
            this.roadSitePreflight = startRoadPreflight(level);
        }

        /**
         * Phases that wait on a future report readiness only once the future is done. The others
         * are always ready.
         */
        private boolean readyToAdvance() {
            return switch (phase) {
                case ROAD_CHECK -> roadSitePreflight.isDone();
                case PREPARE -> candidatePreparation != null && candidatePreparation.isDone();
                case PRELOAD -> preload != null && preload.future().isDone();
                case SEARCH, INSPECT, PLACE -> true;
            };
        }

        /**
         * Dispatches one step for the current phase, and each handler sets the next phase itself.
         */
        private void advance() {
            switch (phase) {
                case ROAD_CHECK -> acceptRoadSitePreflight();
                case SEARCH -> search();
                case PREPARE -> acceptCandidatePreparation();
                case PRELOAD -> acceptPreload();
                case INSPECT -> inspect();
                case PLACE -> place();
            }
        }

        /**
         * Takes the finished road preflight. join does not block because ROAD_CHECK waits for
         * isDone, and a failure is rethrown with its cause unwrapped.
         */
        private void acceptRoadSitePreflight() {
            try {
                frozenSite = roadSitePreflight.join();
            } catch (CompletionException failure) {
                throw new IllegalStateException("Ogre King's Fort road preflight failed", failure.getCause());
            }
            if (!frozenSite.locationId().equals(OgreRoadIntroIds.FORT_LOCATION)) {
                throw new IllegalStateException("Ogre King's Fort road preflight returned another authored location");
            }
            // A repair-only job stops here and upgrades committed records, passing the committed
            // record's own APPROACH as the frozen approach.
            if (repairOnly) {
                AuthoredLocationRecord committed = AuthoredLocationAuthority
                        .current(level.getServer(), OgreRoadIntroIds.FORT_LOCATION)
                        .orElseThrow();
                OgreKingsFortPlacement.upgradeLegacySafeArrival(
                        level.getServer(),
                        committed.requireAnchor(LocationAnchorRole.APPROACH)
                );
                OgreKingsFortPlacement.active = null;
                return;
            }
            // Inputs are captured once per job and reused for every candidate.
            nativeInputs = captureNativePreparationInputs(level);
            phase = Phase.SEARCH;
        }

        /**
         * An unfinished record takes precedence over searching: it is regenerated at its stored
         * origin, with the dry-noise check off.
         */
        private void search() {
            AuthoredLocationRecord unfinished = AuthoredLocationAuthority
                    .unfinished(level.getServer(), OgreRoadIntroIds.FORT_LOCATION)
                    .orElse(null);
            if (unfinished != null) {
                // An unfinished record without SAFE_ARRIVAL is compared against its upgraded
                // anchors, because freshly generated anchors always include that role.
                boolean requiresSchemaUpgrade = !unfinished.anchors().containsKey(LocationAnchorRole.SAFE_ARRIVAL);
                Map<ResourceLocation, BlockPos> recoveredAnchors = requiresSchemaUpgrade
                        ? OgreKingsFortPlacement.withSafeArrival(
                                unfinished.anchors(),
                                unfinished.requireAnchor(LocationAnchorRole.APPROACH)
                        ) : unfinished.anchors();
                BlockPos origin = unfinished.requireAnchor(OgreKingsFortLocation.STRUCTURE_ORIGIN);
                recovery = new RecoveryRequest(
                        unfinished.key(),
                        recoveredAnchors,
                        unfinished.structureBounds(),
                        unfinished.lifecycle() == LocationLifecycle.FAILED,
                        requiresSchemaUpgrade
                );
                startCandidatePreparation(new ChunkPos(origin), false);
                return;
            }

            // Checked before incrementing, so attempts 0 to 127 run and the 129th search throws.
            if (candidateAttempt >= MAXIMUM_ATTEMPTS) {
                throw new IllegalStateException("No valid canonical Ogre King's Fort site in bounded deferred search");
            }

            int attempt = candidateAttempt++;
            // Clears any recovery left from earlier, so a new-site candidate is never checked
            // against recovery expectations.
            recovery = null;
            startCandidatePreparation(candidate(frozenSite.primary(), attempt), true);
        }

        /**
         * Submits the candidate to the worker and waits in PREPARE until the future is done.
         */
        private void startCandidatePreparation(ChunkPos requestedChunk, boolean requireDryNoiseFootprint) {
            candidatePreparation = OgreKingsFortPlacement.prepareCandidateAsync(
                    nativeInputs,
                    frozenSite,
                    requestedChunk,
                    requireDryNoiseFootprint
            );
            phase = Phase.PREPARE;
            MegaBornInChaos.LOGGER.info(
                    "Started bounded native preparation for Ogre King's Fort candidate {}",
                    requestedChunk
            );
        }

        /**
         * Consumes the candidate future. The finally block clears it even when join throws.
         */
        private void acceptCandidatePreparation() {
            Generated prepared;
            try {
                prepared = candidatePreparation.join();
            } catch (CompletionException failure) {
                throw new IllegalStateException(
                        "Ogre King's Fort native candidate preparation failed",
                        failure.getCause()
                );
            } finally {
                candidatePreparation = null;
            }

            // The recovery request is taken and cleared before any branch, so it is used for only
            // one candidate.
            RecoveryRequest pendingRecovery = recovery;
            recovery = null;
            // No fort at the chunk means trying the next candidate, but for a recovery it means
            // the stored geometry no longer reproduces, so the job fails.
            if (prepared == null) {
                if (pendingRecovery != null) {
                    throw new IllegalStateException("Persisted Ogre King's Fort no longer reproduces its native structure");
                }
                phase = Phase.SEARCH;
                return;
            }

            // Recovery requires the same anchors and, when stored, identical structure bounds. An
            // absent stored bounds value never equals Optional.of(...), so that also fails.
            if (pendingRecovery != null) {
                if (!prepared.anchors.equals(pendingRecovery.anchors())
                        || !pendingRecovery.structureBounds()
                        .equals(Optional.of(AuthoredLocationPlanningContext.StructureBounds.from(prepared.bounds)))) {
                    throw new IllegalStateException("Persisted Ogre King's Fort anchors no longer reproduce the native structure");
                }
                generated = prepared;
                startPreload(new Build(
                        level,
                        pendingRecovery.key(),
                        prepared,
                        true,
                        pendingRecovery.requiresRepair(),
                        pendingRecovery.requiresSchemaUpgrade()
                ));
                return;
            }

            // Admissibility reads the authority snapshot and the world border, so it runs here on
            // the server thread rather than on the worker.
            if (!admissible(level, prepared.bounds)) {
                phase = Phase.SEARCH;
                return;
            }
            generated = prepared;
            // A new site has no location key yet. reserveLocation assigns it after inspection.
            startPreload(new Build(level, null, prepared, false, false, false));
        }

        private void startPreload(Build nextBuild) {
            build = nextBuild;
            generated = nextBuild.generated;
            // Requests the whole inspection footprint, meaning the bounds plus the margin, not
            // just the placement chunks.
            preload = AuthoredLocationChunkService.preload(level, build.inspectionChunks);
            phase = Phase.PRELOAD;
            MegaBornInChaos.LOGGER.info(
                    "Started deferred preload of {} Ogre King's Fort chunk(s)",
                    build.inspectionChunks.size()
            );
        }

        private void acceptPreload() {
            List<LevelChunk> loaded;
            try {
                // getNow does not block, because PRELOAD advances only once the future is done.
                loaded = preload.future().getNow(List.of());
            } catch (CompletionException failure) {
                throw new IllegalStateException("Deferred Ogre King's Fort chunk preload failed", failure.getCause());
            }
            // Loaded chunks are moved under the build's own retention before the preload handle is
            // released, so they stay loaded for inspection and placement.
            for (LevelChunk chunk : loaded) {
                AuthoredLocationChunkService.retain(level, build.retention, chunk.getPos());
            }
            AuthoredLocationChunkService.release(level, preload);
            preload = null;
            build.loadedChunks.addAll(loaded);
            // A recovery cannot move to another site, so a partial footprint fails it, while a new
            // site is rejected and the search continues.
            if (!build.preparedChunksAreComplete()) {
                // Neither recovery nor a new site may be admitted from a partial retained footprint.
                if (build.recovery) {
                    throw new IllegalStateException("Recovered Ogre King's Fort preload did not retain its full footprint");
                }
                rejectCurrent(OgreKingsFortSitePolicy.Decision.REJECT_STRUCTURE);
                return;
            }
            // A recovery skips the site-policy evaluation and goes straight to its footprint
            // inspection.
            if (build.recovery) {
                phase = Phase.INSPECT;
                return;
            }

            // Surface fluid is scanned incrementally during inspection, not here.
            build.siteDecision = OgreKingsFortSitePolicy.evaluate(
                    false,
                    AuthoredSurfaceSiteRules.intersectsStructure(level, build.loadedChunks, generated.bounds),
                    AuthoredSurfaceSiteRules.containsBlockEntity(build.loadedChunks, generated.bounds)
            );
            // An overlapping structure or block entity rejects the site before any surface
            // scanning starts.
            if (build.siteDecision != OgreKingsFortSitePolicy.Decision.ACCEPT) {
                rejectCurrent(build.siteDecision);
                return;
            }
            phase = Phase.INSPECT;
        }

        /**
         * A recovery waits for players to leave, fails on a structure conflict, then repairs or
         * upgrades its record. A new site finishes its surface scan and reserves the location.
         */
        private void inspect() {
            if (build.recovery) {
                Build.AdvanceResult recoveryInspection = build.inspectRecoveryFootprint();
                if (recoveryInspection == Build.AdvanceResult.PENDING) {
                    return;
                }
                if (recoveryInspection == Build.AdvanceResult.REJECTED) {
                    throw new IllegalStateException("Recovered Ogre King's Fort footprint conflicts with another structure");
                }
                build.acceptRecoveryAfterSuccessfulPreload();
                phase = Phase.PLACE;
                return;
            }

            Build.AdvanceResult result = build.inspectSurface();
            if (result == Build.AdvanceResult.PENDING) {
                return;
            }
            if (result == Build.AdvanceResult.REJECTED) {
                rejectCurrent(build.siteDecision);
                return;
            }
            // The reservation happens only after a full dry scan. From here on, fail moves a
            // PREPARING record to failed.
            build.reserveLocation();
            phase = Phase.PLACE;
        }

        /**
         * After the last chunk is placed, the fort is registered, the single king remembered and
         * the record committed, in that order. Then the tickets are released and the job cleared.
         */
        private void place() {
            if (build.placeNextChunk() == Build.AdvanceResult.PENDING) {
                return;
            }
            KingsAndMonstersAdapter.registerFort(level, build.anchors.get(LocationAnchorRole.PRIMARY));
            rememberCanonicalKing(level, build.generated.bounds);
            AuthoredLocationAuthority.commit(level, OgreRoadIntroIds.FORT_LOCATION, build.locationKey, build.anchors);
            MegaBornInChaos.LOGGER.info(
                    "Committed canonical Ogre King's Fort through deferred preparation at {}",
                    build.anchors.get(LocationAnchorRole.PRIMARY)
            );
            build.release();
            build = null;
            active = null;
        }

        /**
         * Releases the rejected build's chunks and returns to SEARCH for the next candidate.
         */
        private void rejectCurrent(OgreKingsFortSitePolicy.Decision decision) {
            MegaBornInChaos.LOGGER.info(
                    "Rejected Ogre King's Fort deferred site at {}: {}",
                    generated.bounds.getCenter(),
                    decision
            );
            build.release();
            build = null;
            generated = null;
            phase = Phase.SEARCH;
        }

        /**
         * A repair failure sets only legacyUpgradeFailure. A placement failure first moves a
         * reserved PREPARING record to failed, keeping any error from that transition as a
         * suppressed exception, then sets terminalFailure.
         */
        private void fail(Throwable failure) {
            if (repairOnly) {
                release();
                legacyUpgradeFailure = true;
                active = null;
                MegaBornInChaos.LOGGER.error(
                        "Persisted committed Ogre King's Fort safe-arrival upgrade failed; physical campaign placement remains authoritative",
                        failure
                );
                return;
            }
            if (build != null && build.locationKey != null
                    && AuthoredLocationAuthority.record(level.getServer(), build.locationKey)
                    .filter(current -> current.lifecycle() == LocationLifecycle.PREPARING)
                    .isPresent()) {
                try {
                    // Move the reserved record out of PREPARING.
                    AuthoredLocationAuthority.fail(level, OgreRoadIntroIds.FORT_LOCATION, build.locationKey);
                } catch (RuntimeException transitionFailure) {
                    failure.addSuppressed(transitionFailure);
                }
            }
            release();
            terminalFailure = true;
            active = null;
            MegaBornInChaos.LOGGER.error("Deferred Ogre King's Fort preparation failed", failure);
        }

        /**
         * Cancels unfinished futures without interrupting them, then releases the preload handle
         * and the build's retention.
         */
        private void release() {
            if (!roadSitePreflight.isDone()) {
                roadSitePreflight.cancel(false);
            }
            if (candidatePreparation != null && !candidatePreparation.isDone()) {
                candidatePreparation.cancel(false);
            }
            candidatePreparation = null;
            recovery = null;
            if (preload != null) {
                AuthoredLocationChunkService.release(level, preload);
                preload = null;
            }
            if (build != null) {
                build.release();
                build = null;
            }
        }
    }

    /**
     * Holds one candidate's footprint, its retained chunks, its scan and placement cursors, and
     * its location key, from preload until commit or rejection.
     */
    private static final class Build {
        private final ServerLevel level;
        private final Generated generated;
        private final Map<ResourceLocation, BlockPos> anchors;
        private final boolean recovery;
        private final boolean repairAfterPreload;
        private final boolean schemaUpgradeAfterPreload;
        /**
         * The bounds expanded by DRY_SITE_MARGIN_BLOCKS horizontally. It is used for preloading
         * and the surface scan, while placement uses only the bounds' chunks.
         */
        private final BoundingBox inspectionFootprint;
        private final List<ChunkPos> inspectionChunks;
        private final List<ChunkPos> placementChunks;
        /**
         * Filled by acceptPreload. Inspection and placement look chunks up here instead of asking
         * the level.
         */
        private final List<LevelChunk> loadedChunks = new ArrayList<>();
        private final AuthoredLocationChunkService.RetentionHandle retention;
        /**
         * Set from the recovery record, or by reserveLocation for a new site. It stays null until
         * then.
         */
        private LocationKey locationKey;
        private int nextPlacementChunk;
        /**
         * Row-major index into the inspection footprint, kept across calls so the scan resumes
         * where it stopped.
         */
        private long surfaceScanIndex;
        private OgreKingsFortSitePolicy.Decision siteDecision = OgreKingsFortSitePolicy.Decision.ACCEPT;
        /**
         * Makes release idempotent, since both Job.release and place may release the same build.
         */
        private boolean released;

        private Build(
                ServerLevel level,
                LocationKey locationKey,
                Generated generated,
                boolean recovery,
                boolean repairAfterPreload,
                boolean schemaUpgradeAfterPreload
        ) {
            // Repair or upgrade flags without recovery are rejected, because only a recovered
            // record has a key to repair.
            if ((repairAfterPreload || schemaUpgradeAfterPreload) && !recovery) {
                throw new IllegalArgumentException(
                        "Only a recovered Ogre King's Fort can require authority repair or schema upgrade"
                );
            }
            this.level = level;
            this.locationKey = locationKey;
            this.generated = generated;
            this.anchors = generated.anchors;
            this.recovery = recovery;
            this.repairAfterPreload = repairAfterPreload;
            this.schemaUpgradeAfterPreload = schemaUpgradeAfterPreload;
            this.inspectionFootprint = expandHorizontal(generated.bounds, DRY_SITE_MARGIN_BLOCKS);
            this.inspectionChunks = chunksFor(inspectionFootprint);
            this.placementChunks = chunksFor(generated.bounds);
            // The retention is sized to the number of inspection chunks it will hold.
            this.retention = AuthoredLocationChunkService.beginRetention(inspectionChunks.size());
        }

        /**
         * Rereads the record after preload, checks that its anchors (upgraded if needed) still
         * equal the regenerated ones, persists the upgrade, then repairs a failed record or
         * confirms it is still PREPARING.
         */
        private void acceptRecoveryAfterSuccessfulPreload() {
            AuthoredLocationRecord recovered = AuthoredLocationAuthority
                    .record(level.getServer(), locationKey)
                    .orElseThrow(() -> new IllegalStateException(
                            "Recovered Ogre King's Fort lost its authority record after preload"
                    ));
            Map<ResourceLocation, BlockPos> normalizedAnchors = schemaUpgradeAfterPreload
                    ? OgreKingsFortPlacement.withSafeArrival(
                            recovered.anchors(),
                            anchors.get(LocationAnchorRole.APPROACH)
                    ) : recovered.anchors();
            if (!anchors.equals(normalizedAnchors)) {
                throw new IllegalStateException("Recovered Ogre King's Fort anchors changed during preload");
            }
            if (schemaUpgradeAfterPreload) {
                // The safe-arrival anchor is only persisted after the frozen footprint was preloaded.
                recovered = AuthoredLocationAuthority.upgradeAnchorSchema(
                        level,
                        OgreRoadIntroIds.FORT_LOCATION,
                        locationKey,
                        recovered.revision(),
                        anchors
                );
            }
            // A FAILED record is repaired, and the repair must keep the frozen anchors unchanged.
            if (repairAfterPreload) {
                if (recovered.lifecycle() != LocationLifecycle.FAILED) {
                    throw new IllegalStateException("Recovered Ogre King's Fort is no longer failed after preload");
                }
                recovered = AuthoredLocationAuthority.repair(level, OgreRoadIntroIds.FORT_LOCATION, locationKey);
                if (!anchors.equals(recovered.anchors())) {
                    throw new IllegalStateException("Ogre King's Fort authority repair changed its frozen anchors");
                }
            } else if (recovered.lifecycle() != LocationLifecycle.PREPARING) {
                throw new IllegalStateException("Recovered Ogre King's Fort is no longer preparing after preload");
            }
        }

        /**
         * True only if the counts match, no position repeats and every expected chunk is present.
         * A duplicate position makes the count match while one chunk is missing, and this check
         * catches it.
         */
        private boolean preparedChunksAreComplete() {
            if (loadedChunks.size() != inspectionChunks.size()) {
                return false;
            }
            Map<Long, LevelChunk> byPosition = new HashMap<>();
            for (LevelChunk chunk : loadedChunks) {
                if (byPosition.put(chunk.getPos().toLong(), chunk) != null) {
                    return false;
                }
            }
            return inspectionChunks.stream()
                    .allMatch(expected -> byPosition.containsKey(expected.toLong()));
        }

        /**
         * Maps the index to x = minX + index % width and z = minZ + index / width. With width 83,
         * index 170 gives minX+4 and minZ+2. The first fluid column rejects the site.
         */
        private AdvanceResult inspectSurface() {
            int width = inspectionFootprint.getXSpan();
            int depth = inspectionFootprint.getZSpan();
            long total = (long) width * depth;
            for (int inspected = 0; surfaceScanIndex < total && inspected < SURFACE_COLUMNS_PER_STEP; inspected++) {
                long index = surfaceScanIndex++;
                int x = inspectionFootprint.minX() + (int) (index % width);
                int z = inspectionFootprint.minZ() + (int) (index / width);
                if (AuthoredSurfaceSiteRules.hasSurfaceFluidAt(level, x, z)) {
                    // Records a fluid rejection so that rejectCurrent logs the policy's decision
                    // for it.
                    siteDecision = OgreKingsFortSitePolicy.evaluate(true, false, false);
                    return AdvanceResult.REJECTED;
                }
            }
            return surfaceScanIndex < total ? AdvanceResult.PENDING : AdvanceResult.COMPLETE;
        }

        /**
         * A recovery waits while any player's box touches the fort volume, then fails if another
         * structure overlaps.
         */
        private AdvanceResult inspectRecoveryFootprint() {
            // Wait while any player is inside the fort's volume.
            AABB volume = placementVolume();
            if (level.players().stream().anyMatch(player -> player.getBoundingBox().intersects(volume))) {
                return AdvanceResult.PENDING;
            }
            return AuthoredSurfaceSiteRules.intersectsStructure(level, loadedChunks, generated.bounds)
                    ? AdvanceResult.REJECTED : AdvanceResult.COMPLETE;
        }

        private void reserveLocation() {
            AuthoredLocationBeginResult begun = AuthoredLocationAuthority.beginWorldSingleton(
                    level,
                    OgreRoadIntroIds.FORT_LOCATION,
                    OgreRoadIntroIds.FORT_LOCATION,
                    generated.anchors,
                    Optional.of(AuthoredLocationPlanningContext.StructureBounds.from(generated.bounds))
            );
            // Another producer owns the singleton placement, so this job must not place blocks.
            if (!begun.placementOwnedByCaller()) {
                throw new IllegalStateException("Ogre King's Fort location was reserved by another producer");
            }
            locationKey = begun.record().key();
        }

        /**
         * Places at most one chunk per call, waiting while any player is inside the fort volume.
         * The containers are finalized only after the last chunk.
         */
        private AdvanceResult placeNextChunk() {
            if (nextPlacementChunk >= placementChunks.size()) {
                return AdvanceResult.COMPLETE;
            }
            // Do not place while any player is inside the fort's volume.
            AABB placementVolume = placementVolume();
            if (level.players().stream().anyMatch(player -> player.getBoundingBox().intersects(placementVolume))) {
                return AdvanceResult.PENDING;
            }
            // Placement chunks are a subset of the inspection chunks, so a missing entry means
            // retention lost a chunk.
            ChunkPos chunk = placementChunks.get(nextPlacementChunk);
            LevelChunk loaded = loadedChunks.stream()
                    .filter(candidate -> candidate.getPos().equals(chunk))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "Ogre King's Fort placement chunk was not retained: " + chunk
                    ));
            // The clip box covers the full chunk column, so each piece is written only within this
            // chunk.
            generated.start.placeInChunk(
                    level,
                    level.structureManager(),
                    generated.generator,
                    level.getRandom(),
                    chunkBounds(level, chunk),
                    chunk
            );
            nextPlacementChunk++;
            if (nextPlacementChunk < placementChunks.size()) {
                return AdvanceResult.PENDING;
            }
            // Finalize containers once the last chunk has been placed, while all chunks are retained.
            GeneratedStructureContainerPolicyRegistry.apply(STRUCTURE_ID, level, loadedChunks, generated.bounds);
            LootrContainerConversionService.convertGeneratedLootContainersNow(
                    level,
                    loadedChunks,
                    generated.bounds
            );
            // Here nextPlacementChunk equals the chunk count, so this returns COMPLETE.
            return nextPlacementChunk >= placementChunks.size()
                    ? AdvanceResult.COMPLETE : AdvanceResult.PENDING;
        }

        /**
         * Same inclusive-to-exclusive conversion as in rememberCanonicalKing.
         */
        private AABB placementVolume() {
            return new AABB(
                    generated.bounds.minX(),
                    generated.bounds.minY(),
                    generated.bounds.minZ(),
                    generated.bounds.maxX() + 1.0D,
                    generated.bounds.maxY() + 1.0D,
                    generated.bounds.maxZ() + 1.0D
            );
        }

        private void release() {
            if (released) {
                return;
            }
            released = true;
            AuthoredLocationChunkService.releaseRetention(level, retention);
        }

        /**
         * The whole chunk column from the minimum build height to the top buildable y.
         */
        private static BoundingBox chunkBounds(ServerLevel level, ChunkPos chunk) {
            return new BoundingBox(
                    chunk.getMinBlockX(),
                    level.getMinBuildHeight(),
                    chunk.getMinBlockZ(),
                    chunk.getMaxBlockX(),
                    level.getMaxBuildHeight() - 1,
                    chunk.getMaxBlockZ()
            );
        }

        private enum AdvanceResult {
            PENDING,
            REJECTED,
            COMPLETE
        }

        /**
         * Grows X and Z by the margin on both sides and leaves Y unchanged. A margin of 8 turns
         * 67x103 into 83x119.
         */
        private static BoundingBox expandHorizontal(BoundingBox bounds, int margin) {
            return new BoundingBox(
                    bounds.minX() - margin,
                    bounds.minY(),
                    bounds.minZ() - margin,
                    bounds.maxX() + margin,
                    bounds.maxY(),
                    bounds.maxZ() + margin
            );
        }

        /**
         * Lists every chunk the box touches, inclusive. X from -8 to 74 and z from -8 to 110 map
         * to sections -1..4 and -1..6, giving 48 chunks.
         */
        private static List<ChunkPos> chunksFor(BoundingBox bounds) {
            ChunkPos min = new ChunkPos(
                    SectionPos.blockToSectionCoord(bounds.minX()),
                    SectionPos.blockToSectionCoord(bounds.minZ())
            );
            ChunkPos max = new ChunkPos(
                    SectionPos.blockToSectionCoord(bounds.maxX()),
                    SectionPos.blockToSectionCoord(bounds.maxZ())
            );
            return ChunkPos.rangeClosed(min, max).toList();
        }
    }
}
