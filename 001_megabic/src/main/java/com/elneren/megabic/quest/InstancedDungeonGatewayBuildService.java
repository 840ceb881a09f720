/*
 * Builds the surface gateway of each instanced dungeon: a levelled platform with cleared headroom,
 * a framed rift portal and four marker pillars. It supplies this structure in three ways: as
 * prebuilt world art for types on seed-owned road sites, as a blueprint that
 * AuthoredDungeonBuildEngine places on demand, and as a tick-driven exterior repair when the rift
 * block is missing. Repair jobs live in a static insertion-ordered map keyed by dimension, type
 * and anchor. Each tick looks only at the first job and moves it through road preflight, chunk
 * preload and sliced block placement, claiming the shared work budget before any phase work.
 * Seed-owned types take their anchors from the road planner and refuse random sampling; the others
 * sample candidates on a golden-angle spiral around the route origin.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.content.DungeonRiftBlock;
import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PortalArrivalBoundary;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLocationDefinition;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.world.gateway.PreparedBlockLocation;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.OwnedRoadPlanning;
import com.elneren.megacore.world.road.RoadTerrainSampler;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/** Builds and repairs the surface gateways of instanced dungeons. */
final class InstancedDungeonGatewayBuildService {
    /**
     * Quest id whose planned world target new non-seed gateways must stay separated from, checked
     * in isSeparatedFromExistingGateways.
     */
    private static final ResourceLocation DARK_TOWER_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megacore", "missing_watch_04_dark_trail");
    /**
     * Attempt count for non-seed gateways and also the divisor that maps an attempt index onto the
     * spiral radius, so attempts 0 to 191 run from the inner radius out to the outer one.
     */
    private static final int GENERATION_ATTEMPTS = 192;
    /**
     * Caps setBlock calls per tick in placeExteriorSlice, so one gateway repair is spread over
     * several ticks.
     */
    private static final int REPAIR_PLACEMENTS_PER_TICK = 192;
    private static final int SITE_MARGIN_BLOCKS = 48;
    /**
     * The golden angle, about 2.39996 radians (137.5 degrees); turning each attempt by it spreads
     * sample directions around the circle without lining them up.
     */
    private static final double GOLDEN_ANGLE_RADIANS = Math.PI * (3.0D - Math.sqrt(5.0D));
    /**
     * One blueprint per type, built once; request, isPending and cancel look it up by type.
     */
    private static final Map<InstancedDungeonType, AuthoredDungeonBuildEngine.Blueprint> BLUEPRINTS =
            createBlueprints();
    /**
     * Insertion order makes tickExteriorRepairs serve the oldest job first, and the key stops
     * repeated calls for the same anchor from queuing a second job.
     */
    private static final Map<ExteriorRepairKey, ExteriorRepairJob> EXTERIOR_REPAIRS = new LinkedHashMap<>();

    private InstancedDungeonGatewayBuildService() {
    }

    /** Registers prebuilt world art for gateway locations whose chunks are current-seed road-owned. */
    static void registerWorldgen() {
        // Only seed-owned types get world art. The callback ignores the approach and folds the
        // placement list into a position-to-state map, where a later put replaces an earlier state
        // but keeps its slot; for example, the portal frame at anchor.offset(0, -1, 0) replaces
        // the floor block placed there first.
        for (InstancedDungeonType type : InstancedDungeonType.values()) {
            if (usesSeedOwnedRoadSite(type)) {
                PreparedBlockLocation.register(type.authoredLocation(), (anchor, approach) -> {
                    Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
                    createGateway(type, anchor)
                            .forEach(placement -> blocks.put(placement.position().immutable(), placement.state()));
                    return blocks;
                });
            }
        }
    }

    /**
     * The switch has no default, so a new enum constant must be classified here before the code
     * compiles.
     */
    static boolean usesSeedOwnedRoadSite(InstancedDungeonType type) {
        return switch (type) {
            case HOUND, CHAPEL, CRYPT, CITADEL -> true;
            case MANOR -> false;
        };
    }

    /**
     * When a prepared worldgen plan exists for the location, that plan is requested and true is
     * returned without the engine. Otherwise routing comes from the location quest's definition,
     * or from the given one if the repository lacks it. The origin becomes world spawn when
     * searchFromWorldSpawn is set, and the location's maximum distance replaces maximumDistance.
     * The engine still receives the caller's definition, which isStillRequired and complete later
     * check.
     */
    static boolean request(
            InstancedDungeonType type,
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition definition,
            BlockPos origin,
            int maximumDistance
    ) {
        QuestDefinition placementDefinition = QuestRepository.get(type.locationQuest()).orElse(definition);
        if (PreparedLocationWorldgen.plan(level, type.authoredLocation()).isPresent()) {
            PreparedLocationWorldgen.request(level, type.authoredLocation());
            return true;
        }
        QuestLocationDefinition placementLocation = placementDefinition.location();
        BlockPos routeOrigin = placementLocation != null && placementLocation.searchFromWorldSpawn()
                ? level.getSharedSpawnPos()
                : origin;
        int routeMaximumDistance = placementLocation == null
                ? maximumDistance
                : placementLocation.maxDistanceFromOriginBlocks();
        return AuthoredDungeonBuildEngine.request(
                BLUEPRINTS.get(type), level, player, definition, routeOrigin, routeMaximumDistance);
    }

    /**
     * Any queued exterior repair for this type counts as pending for every player and quest,
     * because repair keys carry no player.
     */
    static boolean isPending(InstancedDungeonType type, UUID playerId, ResourceLocation questId) {
        return EXTERIOR_REPAIRS.keySet().stream().anyMatch(key -> key.type() == type)
                || AuthoredDungeonBuildEngine.isPending(BLUEPRINTS.get(type).id(), playerId, questId);
    }

    /**
     * Cancels only the engine's build; queued exterior repairs are left running.
     */
    static void cancel(
            MinecraftServer server, InstancedDungeonType type, UUID playerId, ResourceLocation questId
    ) {
        AuthoredDungeonBuildEngine.cancel(server, BLUEPRINTS.get(type).id(), playerId, questId);
    }

    /** Queues a rebuild of the surface gate when no rift stands at the target. */
    static boolean ensureCanonicalExterior(
            ServerLevel level, InstancedDungeonType type, QuestTarget target
    ) {
        // An unloaded anchor chunk counts as a missing rift, so this queues a repair rather than
        // loading the chunk.
        BlockPos anchor = new BlockPos(target.x(), target.y(), target.z());
        if (level.hasChunkAt(anchor)
                && level.getBlockState(anchor).is(MegaBicContent.DUNGEON_RIFT.get())) {
            return true;
        }
        // computeIfAbsent starts the road preflight future only when the job is first created;
        // later calls for the same dimension, type and anchor neither restart nor duplicate it,
        // and keep returning false until the job ends.
        ExteriorRepairKey key = new ExteriorRepairKey(level.dimension(), type, anchor.immutable());
        EXTERIOR_REPAIRS.computeIfAbsent(
                key,
                ignored -> new ExteriorRepairJob(
                        key,
                        usesSeedOwnedRoadSite(type)
                                ? OwnedRoadPlanning.prepareSiteAsync(level, type.authoredLocation())
                                : null));
        return false;
    }

    /** Advances the oldest pending exterior repair by at most one phase per tick. */
    static void tickExteriorRepairs(MinecraftServer server) {
        // Iterates a copy because the phase handlers remove entries. Every path returns during the
        // first iteration, so only the oldest job is handled and a job waiting on a future holds
        // back all jobs behind it.
        for (ExteriorRepairJob job : List.copyOf(EXTERIOR_REPAIRS.values())) {
            ServerLevel level = server.getLevel(job.key.dimension());
            if (level == null) {
                // With no level, the cancellation cannot release preloaded chunks.
                cancelExteriorRepair(null, job, "surface dimension is unavailable", null);
                return;
            }
            // Phases waiting on a future return before claiming the budget, so waiting spends no
            // work allowance.
            if (job.phase == ExteriorRepairPhase.ROAD_PREFLIGHT && !job.roadPreflight.isDone()) {
                return;
            }
            if (job.phase == ExteriorRepairPhase.PRELOAD && !job.preload.future().isDone()) {
                return;
            }
            // A job advances at most one phase, or one placement slice, per claimed budget slot;
            // if the claim fails it retries next tick.
            if (!AuthoredLocationWorkBudget.tryClaim(server)) {
                return;
            }
            switch (job.phase) {
                case ROAD_PREFLIGHT -> acceptExteriorRoadPreflight(level, job);
                case PRELOAD_START -> startExteriorPreload(level, job);
                case PRELOAD -> acceptExteriorPreload(level, job);
                case PLACE -> placeExteriorSlice(level, job);
            }
            return;
        }
    }

    /**
     * Cancels outstanding futures without interrupting them and drops every queued job.
     */
    static void resetExteriorRepairs() {
        for (ExteriorRepairJob job : EXTERIOR_REPAIRS.values()) {
            if (job.roadPreflight != null) {
                job.roadPreflight.cancel(false);
            }
            if (job.preload != null) {
                job.preload.future().cancel(false);
            }
        }
        EXTERIOR_REPAIRS.clear();
    }

    private static void acceptExteriorRoadPreflight(ServerLevel level, ExteriorRepairJob job) {
        OwnedRoadPlanning.SitePreflight preflight;
        try {
            // join does not block here because the tick runs this phase only after the future is
            // done; the failure cause is unwrapped for the log.
            preflight = job.roadPreflight.join();
        } catch (CompletionException failure) {
            cancelExteriorRepair(
                    level,
                    job,
                    "seed-owned exterior road preflight failed",
                    failure.getCause() == null ? failure : failure.getCause());
            return;
        }
        // Repair goes ahead only if the queued anchor is the block above the preflight primary and
        // the committed location record holds exactly the seed-owned anchors. Any mismatch cancels
        // instead of building at a site that has moved.
        Map<ResourceLocation, BlockPos> expected = seedOwnedAnchors(preflight);
        AuthoredLocationRecord current = AuthoredLocationAuthority.current(
                level.getServer(), job.key.type().authoredLocation()).orElse(null);
        if (!job.key.anchor().equals(preflight.primary().above())
                || current == null
                || !current.anchors().equals(expected)) {
            cancelExteriorRepair(
                    level,
                    job,
                    "committed gateway does not match its exact seed-owned road anchors",
                    null);
            return;
        }
        job.phase = ExteriorRepairPhase.PRELOAD_START;
    }

    private static void startExteriorPreload(ServerLevel level, ExteriorRepairJob job) {
        // Preloads every chunk under the candidate footprint (anchor plus or minus 7 blocks). The
        // phase moves on at once, and the next ticks wait for the future.
        job.preload = AuthoredLocationChunkService.preload(
                level, candidateAt(job.key.anchor()).affectedChunks());
        job.phase = ExteriorRepairPhase.PRELOAD;
    }

    private static void acceptExteriorPreload(ServerLevel level, ExteriorRepairJob job) {
        try {
            // A result with fewer loaded chunks than requested is treated as a failure, so
            // placement never writes into a chunk that did not load.
            if (job.preload.future().join().size() != job.preload.chunks().size()) {
                cancelExteriorRepair(level, job, "exterior chunks did not all load", null);
                return;
            }
        } catch (CompletionException failure) {
            cancelExteriorRepair(
                    level, job, "exterior chunk preload failed",
                    failure.getCause() == null ? failure : failure.getCause());
            return;
        }
        // If a rift appeared while chunks were loading, the job completes without placing
        // anything.
        if (level.getBlockState(job.key.anchor()).is(MegaBicContent.DUNGEON_RIFT.get())) {
            completeExteriorRepair(level, job);
            return;
        }
        // Seed-owned types rebuild the whole gateway; MANOR gets only the portal frame and rift,
        // so its surroundings are left alone.
        job.placements = List.copyOf(usesSeedOwnedRoadSite(job.key.type())
                ? createGateway(job.key.type(), job.key.anchor())
                : createPortal(job.key.type(), job.key.anchor()));
        job.phase = ExteriorRepairPhase.PLACE;
    }

    private static void placeExteriorSlice(ServerLevel level, ExteriorRepairJob job) {
        int processed = 0;
        // placementIndex persists in the job, so each tick resumes where the last one stopped.
        // With 400 placements the ticks place 192, then 192, then the last 16, and the third tick
        // completes the job.
        while (job.placementIndex < job.placements.size()) {
            AuthoredDungeonBuildEngine.Placement placement = job.placements.get(job.placementIndex++);
            // UPDATE_CLIENTS sends the change to clients without neighbour updates.
            level.setBlock(placement.position(), placement.state(), Block.UPDATE_CLIENTS);
            if (++processed >= REPAIR_PLACEMENTS_PER_TICK) {
                return;
            }
        }
        completeExteriorRepair(level, job);
    }

    private static void completeExteriorRepair(ServerLevel level, ExteriorRepairJob job) {
        // The job is removed before players are initialized, so an exception there cannot leave it
        // queued; the finally block still releases the preloaded chunks.
        EXTERIOR_REPAIRS.remove(job.key);
        try {
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                // Every online player is initialized for this type, not only the one who triggered
                // the repair.
                InstancedDungeonRuntime.initializePlayer(player, job.key.type());
            }
        } finally {
            if (job.preload != null) {
                AuthoredLocationChunkService.release(level, job.preload);
                job.preload = null;
            }
        }
    }

    /**
     * Fails closed: nothing more is placed, the futures are cancelled, chunks are released when a
     * level is available, and the job leaves the queue before the error is logged, with the cause
     * when one exists.
     */
    private static void cancelExteriorRepair(
            @Nullable ServerLevel level, ExteriorRepairJob job, String reason, @Nullable Throwable failure
    ) {
        if (job.roadPreflight != null) {
            job.roadPreflight.cancel(false);
        }
        if (job.preload != null) {
            job.preload.future().cancel(false);
            if (level != null) {
                AuthoredLocationChunkService.release(level, job.preload);
            }
        }
        EXTERIOR_REPAIRS.remove(job.key);
        if (failure == null) {
            MegaBornInChaos.LOGGER.error(
                    "Gateway exterior repair failed closed for {}: {}",
                    job.key.type().authoredLocation(), reason);
        } else {
            MegaBornInChaos.LOGGER.error(
                    "Gateway exterior repair failed closed for {}: {}",
                    job.key.type().authoredLocation(), reason, failure);
        }
    }

    /**
     * Covers every enum constant, so BLUEPRINTS.get never returns null for a type.
     */
    private static Map<InstancedDungeonType, AuthoredDungeonBuildEngine.Blueprint> createBlueprints() {
        Map<InstancedDungeonType, AuthoredDungeonBuildEngine.Blueprint> result =
                new EnumMap<>(InstancedDungeonType.class);
        for (InstancedDungeonType type : InstancedDungeonType.values()) {
            result.put(type, new GatewayBlueprint(type));
        }
        return result;
    }

    /**
     * Adapts one dungeon type to the engine's blueprint contract; the id is megabic:gateway/
     * followed by the lower-case type name, such as megabic:gateway/chapel.
     */
    private static final class GatewayBlueprint implements AuthoredDungeonBuildEngine.Blueprint {
        private final InstancedDungeonType type;
        private final ResourceLocation id;

        private GatewayBlueprint(InstancedDungeonType type) {
            this.type = type;
            this.id = ResourceLocation.fromNamespaceAndPath(
                    "megabic", "gateway/" + type.name().toLowerCase(Locale.ROOT));
        }

        @Override
        public ResourceLocation id() {
            return id;
        }

        @Override
        public ResourceLocation locationDefinitionId() {
            return type.authoredLocation();
        }

        @Override
        public String logName() {
            return type.name() + " gateway";
        }

        @Override
        public int maximumCandidateAttempts() {
            // A seed-owned site is fixed by road admission, so there is nothing to retry and one
            // attempt is enough.
            return requiresSeedRoadAdmission() ? 1 : GENERATION_ATTEMPTS;
        }

        @Override
        public boolean requiresSeedRoadAdmission() {
            return usesSeedOwnedRoadSite(type);
        }

        @Override
        public @Nullable AuthoredDungeonBuildEngine.Candidate sampleCandidate(
                ServerLevel level, BlockPos origin, int maximumDistance, UUID playerId, int attempt
        ) {
            // Non-seed types only. The candidate for an attempt is computed from scratch: the
            // result is null when maximumDistance is 112 or less or the policy's minimum radius
            // reaches the maximum.
            if (requiresSeedRoadAdmission()) {
                throw new IllegalStateException("Seed-owned gateway candidates are supplied only after road admission");
            }
            QuestLocationDefinition route = QuestRepository.get(type.locationQuest())
                    .map(QuestDefinition::location)
                    .orElse(null);
            int configuredMinimum = route == null ? 0 : route.minimumDistanceFromOriginBlocks();
            int minimumRadius = CampaignGatewayPlacementPolicy.minimumBaseRadius(
                    configuredMinimum, maximumDistance);
            if (maximumDistance <= 112
                    || minimumRadius >= maximumDistance) {
                return null;
            }

            int maximumRadius = maximumDistance;
            // The random source is rebuilt on every call from the world seed, player UUID,
            // location id hash and origin, so the rotation stays the same across one player's
            // attempts and only the attempt index moves the point.
            RandomSource random = RandomSource.create(level.getSeed()
                    ^ playerId.getMostSignificantBits()
                    ^ playerId.getLeastSignificantBits()
                    ^ type.authoredLocation().hashCode()
                    ^ origin.asLong());
            double rotation = random.nextDouble() * Math.PI * 2.0D;
            double normalized = (attempt + 0.5D) / GENERATION_ATTEMPTS;
            // The square root makes points even per unit of area. With a minimum of 200 and a
            // maximum of 1000, attempt 0 gives sqrt(0.5/192) ≈ 0.051 and radius 241, and attempt
            // 191 gives sqrt(191.5/192) ≈ 0.9987 and radius 999.
            int radius = minimumRadius + (int) Math.round(
                    Math.sqrt(normalized) * (maximumRadius - minimumRadius));
            double angle = rotation + attempt * GOLDEN_ANGLE_RADIANS;
            int rawX = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
            int rawZ = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
            ChunkPos chunk = new ChunkPos(BlockPos.containing(
                    rawX,
                    origin.getY(),
                    rawZ));
            // Snaps the point to its chunk's centre column before the terrain check, then repeats
            // the range check on the snapped anchor, since snapping can push it outside the ring.
            BlockPos anchor = terrainCandidate(level, chunk.getMinBlockX() + 8, chunk.getMinBlockZ() + 8);
            return anchor != null
                    && CampaignGatewayPlacementPolicy.isWithinBaseRange(
                    anchor.getX(), anchor.getZ(), origin.getX(), origin.getZ(),
                    minimumRadius, maximumRadius)
                    && isSeparatedFromExistingGateways(level, playerId, anchor)
                    ? candidateAt(anchor)
                    : null;
        }

        @Override
        public AuthoredDungeonBuildEngine.Candidate candidateAt(BlockPos anchor) {
            return InstancedDungeonGatewayBuildService.candidateAt(anchor);
        }

        @Override
        public Map<ResourceLocation, BlockPos> plannedAnchors(BlockPos anchor) {
            // Seed-owned anchors depend on the admitted preflight, so the one-argument form is
            // only for non-seed types.
            if (requiresSeedRoadAdmission()) {
                throw new IllegalStateException("Seed-owned gateway anchors require the admitted server-level seed plan");
            }
            return legacyAnchors(anchor);
        }

        @Override
        public Map<ResourceLocation, BlockPos> plannedAnchors(
                BlockPos anchor, OwnedRoadPlanning.SitePreflight preflight
        ) {
            if (!requiresSeedRoadAdmission()) {
                return legacyAnchors(anchor);
            }
            // Rejects a preflight for another location, and an anchor that is not the preflight's
            // primary plus one, so the gateway cannot be committed against a stale or foreign
            // site.
            if (!type.authoredLocation().equals(preflight.locationId())) {
                throw new IllegalStateException("Gateway received another location's road preflight");
            }
            Map<ResourceLocation, BlockPos> anchors = seedOwnedAnchors(preflight);
            if (!anchor.equals(anchors.get(LocationAnchorRole.PRIMARY))) {
                throw new IllegalStateException("Gateway anchor no longer matches its accepted seed-owned site");
            }
            return anchors;
        }

        private static Map<ResourceLocation, BlockPos> legacyAnchors(BlockPos anchor) {
            // Primary and entrance are the anchor itself; approach and safe arrival come from
            // PortalArrivalBoundary facing south, one side of the portal, whose plane runs along
            // the X axis.
            BlockPos approach = PortalArrivalBoundary.authoredArrival(anchor, Direction.SOUTH);
            return Map.of(
                    LocationAnchorRole.PRIMARY, anchor,
                    LocationAnchorRole.ENTRANCE, anchor,
                    LocationAnchorRole.APPROACH, approach,
                    LocationAnchorRole.SAFE_ARRIVAL, approach);
        }


        @Override
        public boolean isStillRequired(ServerPlayer player, QuestDefinition definition) {
            ResourceLocation tracked = QuestProgress.trackedQuestId(player);
            return definition.id().equals(tracked)
                    && QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE
                    && definition.location() != null
                    && type.authoredLocation().equals(definition.location().authoredLocation());
        }

        @Override
        public List<AuthoredDungeonBuildEngine.Placement> createPlacements(BlockPos anchor) {
            return InstancedDungeonGatewayBuildService.createGateway(type, anchor);
        }

        @Override
        public void placeFixtures(ServerLevel level, BlockPos anchor) {
        }

        @Override
        public void complete(
                ServerLevel level, UUID playerId, @Nullable ServerPlayer player,
                QuestDefinition definition, BlockPos anchor
        ) {
            // With the player offline nothing is recorded. Otherwise the instanced dungeon is
            // ensured, the rift at the anchor is registered as the entry quest's ENTRY endpoint,
            // and the quest service is told the location is ready.
            QuestTarget target = targetAt(level, anchor);
            if (player == null) {
                return;
            }
            InstancedDungeonBuildService.ensure(player, type);
            QuestPortalEndpointService.materialized(
                    player,
                    type.entryQuest(),
                    PortalEndpointRole.ENTRY,
                    MegaBicContent.DUNGEON_RIFT.getId(),
                    target);
            QuestService.authoredLocationReady(player, type.authoredLocation(), target);
        }

        @Override
        public void onFinalizeRetry(ServerPlayer player) {
            QuestService.syncAll(player, "@megacore.translate:message.megabic.rift.failed");
        }
    }

    static Map<ResourceLocation, BlockPos> seedOwnedAnchors(
            AuthoredLocationSeedPlan.Site site,
            RoadTerrainSampler terrain
    ) {
        // The standing anchor is the block above the site's primary. The approach may differ from
        // the terminal road block only in Y; any X or Z drift throws.
        BlockPos standingAnchor = site.primary().above();
        // The arrival must stay on the planner's terminal road column.
        BlockPos terminal = AuthoredLocationSeedPlan.roadAnchor(site);
        BlockPos approach = AuthoredLocationSeedPlan.roadApproach(site, terrain);
        if (approach.getX() != terminal.getX() || approach.getZ() != terminal.getZ()) {
            throw new IllegalStateException("Gateway road approach must keep the planner-owned terminal column");
        }
        return Map.of(
                LocationAnchorRole.PRIMARY, standingAnchor,
                LocationAnchorRole.ENTRANCE, standingAnchor,
                LocationAnchorRole.APPROACH, approach,
                LocationAnchorRole.SAFE_ARRIVAL, approach);
    }

    /**
     * Builds the same four-role map from a preflight; acceptExteriorRoadPreflight compares this
     * map with the committed record, and plannedAnchors returns it after validation.
     */
    static Map<ResourceLocation, BlockPos> seedOwnedAnchors(OwnedRoadPlanning.SitePreflight preflight) {
        BlockPos standingAnchor = preflight.primary().above();
        return Map.of(
                LocationAnchorRole.PRIMARY, standingAnchor,
                LocationAnchorRole.ENTRANCE, standingAnchor,
                LocationAnchorRole.APPROACH, preflight.roadApproach(),
                LocationAnchorRole.SAFE_ARRIVAL, preflight.roadApproach());
    }

    /**
     * Phases run in declaration order; jobs with no road preflight, the non-seed types, start at
     * PRELOAD_START.
     */
    private enum ExteriorRepairPhase {
        ROAD_PREFLIGHT,
        PRELOAD_START,
        PRELOAD,
        PLACE
    }

    /**
     * Record equality on dimension, type and anchor deduplicates queued repairs.
     */
    private record ExteriorRepairKey(
            ResourceKey<Level> dimension, InstancedDungeonType type, BlockPos anchor
    ) {
    }

    /**
     * Mutable per-job progress: preload is set in PRELOAD_START and released at the end,
     * placements stay empty until PRELOAD is accepted, and placementIndex is the next placement to
     * write.
     */
    private static final class ExteriorRepairJob {
        private final ExteriorRepairKey key;
        private final @Nullable CompletableFuture<OwnedRoadPlanning.SitePreflight> roadPreflight;
        private ExteriorRepairPhase phase;
        private AuthoredLocationChunkService.@Nullable PreloadHandle preload;
        private List<AuthoredDungeonBuildEngine.Placement> placements = List.of();
        private int placementIndex;

        private ExteriorRepairJob(
                ExteriorRepairKey key,
                @Nullable CompletableFuture<OwnedRoadPlanning.SitePreflight> roadPreflight
        ) {
            this.key = key;
            this.roadPreflight = roadPreflight;
            this.phase = roadPreflight == null
                    ? ExteriorRepairPhase.PRELOAD_START
                    : ExteriorRepairPhase.ROAD_PREFLIGHT;
        }
    }

    /**
     * Covers a 13 by 13 square around the anchor. Outer-ring columns are kept only when (17x +
     * 31z) mod 3 is 0: x=6, z=0 gives 102 and stays, while x=6, z=1 gives 133 and is dropped. Each
     * kept column gets three foundation blocks, a floor block (accent when the ring distance is 5
     * or more) and six air blocks from the anchor up. Portal and markers come after the air, so
     * their blocks are not cleared.
     */
    private static List<AuthoredDungeonBuildEngine.Placement> createGateway(
            InstancedDungeonType type, BlockPos anchor
    ) {
        List<AuthoredDungeonBuildEngine.Placement> placements = new ArrayList<>();
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                int edge = Math.max(Math.abs(x), Math.abs(z));
                if (edge == 6 && Math.floorMod(x * 17 + z * 31, 3) != 0) {
                    continue;
                }
                BlockPos floor = anchor.offset(x, -1, z);
                for (int depth = 1; depth <= 3; depth++) {
                    placements.add(new AuthoredDungeonBuildEngine.Placement(
                            floor.below(depth), foundation(type)));
                }
                placements.add(new AuthoredDungeonBuildEngine.Placement(
                        floor, edge >= 5 ? accent(type) : floor(type)));
                for (int y = 0; y <= 5; y++) {
                    placements.add(new AuthoredDungeonBuildEngine.Placement(
                            anchor.offset(x, y, z), Blocks.AIR.defaultBlockState()));
                }
            }
        }
        placements.addAll(createPortal(type, anchor));
        addThemeMarkers(placements, type, anchor);
        return List.copyOf(placements);
    }

    /**
     * Frame is 4 wide (x -1 to 2) and 5 tall (y -1 to 3) in the z=0 plane around a 2 by 3 rift on
     * the X axis, so the anchor is the lower-left rift block. The list is mutable; callers copy
     * it.
     */
    private static List<AuthoredDungeonBuildEngine.Placement> createPortal(
            InstancedDungeonType type, BlockPos anchor
    ) {
        List<AuthoredDungeonBuildEngine.Placement> placements = new ArrayList<>();
        BlockState frame = frame(type);
        for (int x = -1; x <= 2; x++) {
            placements.add(new AuthoredDungeonBuildEngine.Placement(anchor.offset(x, -1, 0), frame));
            placements.add(new AuthoredDungeonBuildEngine.Placement(anchor.offset(x, 3, 0), frame));
        }
        for (int y = 0; y <= 2; y++) {
            placements.add(new AuthoredDungeonBuildEngine.Placement(anchor.offset(-1, y, 0), frame));
            placements.add(new AuthoredDungeonBuildEngine.Placement(anchor.offset(2, y, 0), frame));
            for (int x = 0; x <= 1; x++) {
                placements.add(new AuthoredDungeonBuildEngine.Placement(
                        anchor.offset(x, y, 0),
                        MegaBicContent.DUNGEON_RIFT.get().defaultBlockState()
                                .setValue(DungeonRiftBlock.AXIS, Direction.Axis.X)));
            }
        }
        return placements;
    }

    /**
     * Pillars at x -4 and 5 sit symmetric about x = 0.5, the portal's centre line; each has an
     * accent block at anchor level and a frame block above, replacing air placed earlier.
     */
    private static void addThemeMarkers(
            List<AuthoredDungeonBuildEngine.Placement> placements,
            InstancedDungeonType type,
            BlockPos anchor
    ) {
        for (BlockPos marker : List.of(
                anchor.offset(-4, 0, -3), anchor.offset(5, 0, -3),
                anchor.offset(-4, 0, 3), anchor.offset(5, 0, 3))) {
            placements.add(new AuthoredDungeonBuildEngine.Placement(marker, accent(type)));
            placements.add(new AuthoredDungeonBuildEngine.Placement(marker.above(), frame(type)));
        }
    }

    /**
     * Reads heights from the chunk generator on a 3 by 3 grid spaced 7 blocks apart. The floor is
     * the highest sample and the spread must be at most 5, so heights 64 to 69 pass and 64 to 70
     * fail. The site must also sit above sea level plus one, leave 7 blocks below the build limit,
     * and have a biome at the floor that is neither ocean nor river.
     */
    private static @Nullable BlockPos terrainCandidate(ServerLevel level, int x, int z) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        int minimumHeight = Integer.MAX_VALUE;
        int maximumHeight = Integer.MIN_VALUE;
        for (int offsetX : new int[] {-7, 0, 7}) {
            for (int offsetZ : new int[] {-7, 0, 7}) {
                int height = generator.getFirstOccupiedHeight(
                        x + offsetX,
                        z + offsetZ,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        level,
                        randomState);
                minimumHeight = Math.min(minimumHeight, height);
                maximumHeight = Math.max(maximumHeight, height);
            }
        }
        int floorY = maximumHeight;
        Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(floorY), QuartPos.fromBlock(z), randomState.sampler());
        return maximumHeight - minimumHeight <= 5
                && floorY > generator.getSeaLevel() + 1
                && floorY + 7 < level.getMaxBuildHeight()
                && !biome.is(BiomeTags.IS_OCEAN)
                && !biome.is(BiomeTags.IS_RIVER)
                ? new BlockPos(x, floorY, z)
                : null;
    }

    /**
     * The footprint is plus or minus 7 blocks horizontally and -4 to +6 vertically, taking in the
     * deepest foundation at anchor Y - 4. floorDiv keeps negative coordinates in the right chunk:
     * an anchor at x = -3 spans x -10 to 4, which is chunks -1 and 0.
     */
    private static AuthoredDungeonBuildEngine.Candidate candidateAt(BlockPos anchor) {
        BoundingBox footprint = new BoundingBox(
                anchor.getX() - 7,
                anchor.getY() - 4,
                anchor.getZ() - 7,
                anchor.getX() + 7,
                anchor.getY() + 6,
                anchor.getZ() + 7);
        List<ChunkPos> chunks = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        for (int chunkX = Math.floorDiv(footprint.minX(), 16);
             chunkX <= Math.floorDiv(footprint.maxX(), 16);
             chunkX++) {
            for (int chunkZ = Math.floorDiv(footprint.minZ(), 16);
                 chunkZ <= Math.floorDiv(footprint.maxZ(), 16);
                 chunkZ++) {
                ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
                if (visited.add(chunk.toLong())) {
                    chunks.add(chunk);
                }
            }
        }
        return new AuthoredDungeonBuildEngine.Candidate(anchor, footprint, chunks);
    }

    /**
     * A candidate fails if it is too close to the planned dark-trail target, the player's saved
     * spider lair entrance, or any surface gateway target of any type; missing targets do not
     * block it.
     */
    private static boolean isSeparatedFromExistingGateways(
            ServerLevel level, UUID playerId, BlockPos candidate
    ) {
        QuestTarget darkTower = WorldQuestLocationPlanning
                .target(level, DARK_TOWER_QUEST)
                .orElse(null);
        if (!isSeparatedFrom(level, candidate, darkTower)) {
            return false;
        }
        QuestTarget spider = SpiderLairLocationProvider.savedSurfaceEntrance(level, playerId);
        if (!isSeparatedFrom(level, candidate, spider)) {
            return false;
        }
        for (InstancedDungeonType existingType : InstancedDungeonType.values()) {
            QuestTarget existing = InstancedDungeonRuntime.surfaceTarget(level, playerId, existingType);
            if (!isSeparatedFrom(level, candidate, existing)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSeparatedFrom(
            ServerLevel level, BlockPos candidate, @Nullable QuestTarget existing
    ) {
        // Targets in another dimension never conflict; same-dimension distance is decided by
        // CampaignGatewayPlacementPolicy on X and Z only.
        return existing == null
                || !level.dimension().location().equals(existing.dimension())
                || CampaignGatewayPlacementPolicy.isSeparated(
                candidate.getX(), candidate.getZ(), existing.x(), existing.z());
    }

    /**
     * Palette per type: floor fills the platform interior, foundation the three layers beneath it,
     * frame the portal and marker tops, and accent the platform edge and marker bases.
     */
    private static BlockState floor(InstancedDungeonType type) {
        return switch (type) {
            case CHAPEL -> Blocks.DEEPSLATE_TILES.defaultBlockState();
            case CRYPT -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case HOUND -> Blocks.MUD_BRICKS.defaultBlockState();
            case CITADEL -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case MANOR -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
        };
    }

    private static BlockState foundation(InstancedDungeonType type) {
        return switch (type) {
            case CHAPEL, CRYPT -> Blocks.DEEPSLATE.defaultBlockState();
            case HOUND -> Blocks.PACKED_MUD.defaultBlockState();
            case CITADEL -> Blocks.BLACKSTONE.defaultBlockState();
            case MANOR -> Blocks.STONE_BRICKS.defaultBlockState();
        };
    }

    private static BlockState frame(InstancedDungeonType type) {
        return switch (type) {
            case CHAPEL -> Blocks.CHISELED_DEEPSLATE.defaultBlockState();
            case CRYPT -> Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
            case HOUND -> Blocks.BONE_BLOCK.defaultBlockState();
            case CITADEL -> Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
            case MANOR -> Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
        };
    }

    private static BlockState accent(InstancedDungeonType type) {
        return switch (type) {
            case CHAPEL -> Blocks.SOUL_SOIL.defaultBlockState();
            case CRYPT -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            case HOUND -> Blocks.CALCITE.defaultBlockState();
            case CITADEL -> Blocks.GILDED_BLACKSTONE.defaultBlockState();
            case MANOR -> Blocks.RED_NETHER_BRICKS.defaultBlockState();
        };
    }

    private static QuestTarget targetAt(ServerLevel level, BlockPos position) {
        // Uses the level's own dimension, so the target always names the dimension the gateway was
        // built in.
        return new QuestTarget(
                level.dimension().location(),
                position.getX(),
                position.getY(),
                position.getZ());
    }
}
