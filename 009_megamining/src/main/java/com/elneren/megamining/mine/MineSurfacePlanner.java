/*
 * Chooses where the authored mine opens at the surface and which horizontal way its drive runs.
 * Seed placement builds the anchor one block above the authored site's primary position and points
 * the drive away from the road approach, while the incremental search walks candidate points in
 * rings around the starter shelter. Each search candidate passes through the same stages in order:
 * flat dry terrain, dry land context, drive probes, then site spacing and world bounds. All
 * searches for a level share one static ProbeCache, and a SearchSession can be advanced repeatedly
 * under probe and time budgets, resuming where the last call stopped.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.OwnedRoadPlanning;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadTerrainSampler;
import com.elneren.megastart.api.StarterShelterApi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class MineSurfacePlanner {
    /**
     * Every site built by evaluateDrive uses TEMPLATE_FORMED; STRICT_NATURAL is only the default
     * of the three-argument Site constructor.
     */
    public enum PlacementPolicy {
        STRICT_NATURAL,
        TEMPLATE_FORMED
    }

    public record Site(BlockPos surfaceAnchor, Direction forward, int terrainScore,
                       PlacementPolicy placementPolicy) {
        public Site(BlockPos surfaceAnchor, Direction forward, int terrainScore) {
            this(surfaceAnchor, forward, terrainScore, PlacementPolicy.STRICT_NATURAL);
        }

        /**
         * The anchor is copied with immutable() so a mutable position passed in cannot move the
         * site later; a null policy or a vertical drive is rejected here, so every Site has a
         * horizontal forward.
         */
        public Site {
            surfaceAnchor = surfaceAnchor.immutable();
            if (placementPolicy == null) {
                throw new IllegalArgumentException("Mine placement policy is required");
            }
            if (!forward.getAxis().isHorizontal()) {
                throw new IllegalArgumentException("Mine drive must be horizontal");
            }
        }

        public BlockPos interiorAnchor() {
            return MineGeometry.interiorAnchor(surfaceAnchor, forward);
        }
    }

    /**
     * Search ring distances from the shelter anchor, tried nearest first; each ring is finished
     * before the next begins.
     */
    private static final int[] RADII = {128, 144, 160, 176, 192, 224, 256, 288, 320};
    /**
     * Sixteen headings: eight compass steps plus eight in between; they are not unit length and
     * are normalised in nextCandidate.
     */
    private static final int[][] DIRECTIONS = {
            {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1},
            {2, 1}, {1, 2}, {-1, 2}, {-2, 1}, {-2, -1}, {-1, -2}, {1, -2}, {2, -1}
    };
    /**
     * Nine jitter points around each ring position: the position itself and a square 12 blocks out
     * on each axis.
     */
    private static final int[][] LOCAL_OFFSETS = {
            {0, 0}, {0, 12}, {0, -12}, {12, 0}, {-12, 0},
            {12, 12}, {-12, 12}, {12, -12}, {-12, -12}
    };
    /**
     * Candidates closer than this many blocks (strict, compared as squared distance) to the
     * replaced anchor are skipped; for example dx 10, dz 12 gives 244 < 256 and is skipped.
     */
    private static final int RELOCATION_EXCLUSION = 16;

    /**
     * Both fields are replaced together inside the synchronized probes() method; a different level
     * discards the whole cache.
     */
    @Nullable private static volatile ServerLevel cachedLevel;
    @Nullable private static volatile ProbeCache cachedProbes;

    private MineSurfacePlanner() {
    }

    @Nullable
    public static Site find(ServerLevel level) {
        // Returns null while the shelter is not ready, so callers can retry later.
        StarterShelterApi.Shelter shelter = StarterShelterApi.readyShelter(level).orElse(null);
        if (shelter == null) {
            return null;
        }
        // A null preflight also means not ready yet; only once both the shelter and the authored
        // site are ready does a missing site become an error.
        OwnedRoadPlanning.SitePreflight authored = InitialMineRoadBoundary.readySite(
                level,
                AuthoredMineDefinition.OLD_IRON_MINE);
        if (authored == null) {
            return null;
        }

        Site site = siteAtOwnedSeed(level, authored);
        if (site == null) {
            throw new IllegalStateException("Old Iron seed site cannot support its canonical surface-to-interior drive");
        }
        return site;
    }

    @Nullable
    public static SearchSession beginIncremental(ServerLevel level) {
        StarterShelterApi.Shelter shelter = StarterShelterApi.readyShelter(level).orElse(null);
        // The session has no excluded anchor; the caller must drive it with advance until it
        // yields a site or is exhausted.
        return shelter == null ? null : new SearchSession(level, shelter.anchor(), null);
    }

    @Nullable
    public static Site findReplacement(ServerLevel level, BlockPos oldSurfaceAnchor) {
        StarterShelterApi.Shelter shelter = StarterShelterApi.readyShelter(level).orElse(null);
        // Runs a full blocking search that skips points near the old anchor.
        return shelter == null ? null : find(level, shelter.anchor(), oldSurfaceAnchor);
    }

    @Nullable
    static Site find(ServerLevel level, BlockPos shelterAnchor, @Nullable BlockPos excludedSurfaceAnchor) {
        // With the largest budgets a single advance normally runs to a result; the loop still
        // repeats if a budget ever runs out before a site or exhaustion.
        SearchSession session = new SearchSession(level, shelterAnchor, excludedSurfaceAnchor);
        SearchStep step;
        do {
            step = session.advance(Integer.MAX_VALUE, Long.MAX_VALUE);
        } while (step.site() == null && !step.exhausted());
        return step.site();
    }

    @Nullable
    static Site siteAt(ServerLevel level, BlockPos surfaceAnchor, Direction preferredForward) {
        return siteAt(level, AuthoredMineDefinition.OLD_IRON_MINE, surfaceAnchor, preferredForward);
    }

    @Nullable
    static Site siteAt(ServerLevel level, AuthoredMineDefinition definition, BlockPos surfaceAnchor,
                       Direction preferredForward) {
        // A vertical preferred direction yields null instead of the exception the Site constructor
        // would throw.
        if (!preferredForward.getAxis().isHorizontal()) {
            return null;
        }
        ProbeCache probes = probes(level);
        // Directions are tried in the order MineTerrainEnvelope gives for the preferred one; the
        // first that passes spacing and drive evaluation wins.
        for (Direction forward : MineTerrainEnvelope.directions(preferredForward)) {
            if (!MineSiteSpacing.available(level, definition, surfaceAnchor, forward)) {
                continue;
            }
            Site site = evaluateDrive(level, definition, probes, surfaceAnchor, forward);
            if (site != null) {
                return site;
            }
        }
        return null;
    }

    /** Place one authored Mine at its owned-road seed, driving away from the road handoff. */
    @Nullable
    static Site siteAtOwnedSeed(ServerLevel level, AuthoredLocationSeedPlan.Site seedSite) {
        // The drive points from the road anchor toward the seed, so the mine runs away from where
        // the road arrives.
        Direction forward = canonicalOutward(seedSite);
        BlockPos anchor = seedSite.primary().above();
        ProbeCache probes = probes(level);
        AuthoredMineDefinition definition = mineFor(seedSite.id());

        return evaluateDrive(level, definition, probes, anchor, forward);
    }

    @Nullable
    static Site siteAtOwnedSeed(ServerLevel level, OwnedRoadPlanning.SitePreflight authored) {
        return siteAtOwnedSeed(level, authored, null);
    }

    @Nullable
    static Site siteAtOwnedSeed(ServerLevel level,
                                OwnedRoadPlanning.SitePreflight authored,
                                @Nullable BlockPos shelterAnchor) {
        Direction forward = canonicalOutward(authored);
        BlockPos anchor = authored.primary().above();
        ProbeCache probes = probes(level);
        AuthoredMineDefinition definition = mineFor(authored.locationId());
        return evaluateDrive(level, definition, probes, anchor, forward);
    }

    /**
     * Both overloads compute the same thing: the outward direction from the road-side position to
     * the primary position.
     */
    static Direction canonicalOutward(AuthoredLocationSeedPlan.Site authored) {
        BlockPos approach = AuthoredLocationSeedPlan.roadAnchor(authored);
        return MineGeometry.outward(approach, authored.primary());
    }

    static Direction canonicalOutward(OwnedRoadPlanning.SitePreflight authored) {
        return MineGeometry.outward(authored.roadApproach(), authored.primary());
    }

    /**
     * Linear scan of the ordered definitions by their location id; an unknown id throws rather
     * than returning null.
     */
    private static AuthoredMineDefinition mineFor(ResourceLocation id) {
        return AuthoredMineDefinition.ordered().stream()
                .filter(definition -> MineAuthoredLocationDefinitions.definitionId(definition).equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown authored mine: " + id));
    }

    /**
     * Accepts when the terrain envelope fits inside the build height and world border and the
     * spacing area's two corners, taken at the anchor's Y, lie inside the border; terrainScore is
     * always 0.
     */
    @Nullable
    private static Site evaluateDrive(ServerLevel level, AuthoredMineDefinition definition,
                                      ProbeCache probes, BlockPos surfaceAnchor, Direction forward) {
        BoundingBox terrain = MineTerrainEnvelope.bounds(definition, surfaceAnchor, forward);
        LocationSiteSpacing.Area spacing = MineSiteSpacing.area(definition, surfaceAnchor, forward);
        return withinWorld(level, terrain)
                && level.getWorldBorder().isWithinBounds(
                        new BlockPos(spacing.minX(), surfaceAnchor.getY(), spacing.minZ()))
                && level.getWorldBorder().isWithinBounds(
                        new BlockPos(spacing.maxX(), surfaceAnchor.getY(), spacing.maxZ()))
                ? new Site(surfaceAnchor, forward, 0, PlacementPolicy.TEMPLATE_FORMED)
                : null;
    }

    /**
     * Only the minimum and maximum corners are tested against the border; the Y checks are strict,
     * so the envelope may not touch the lowest build layer.
     */
    private static boolean withinWorld(ServerLevel level, BoundingBox bounds) {
        return bounds.minY() > level.getMinBuildHeight()
                && bounds.maxY() < level.getMaxBuildHeight()
                && level.getWorldBorder().isWithinBounds(
                        new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()))
                && level.getWorldBorder().isWithinBounds(
                        new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ()));
    }

    /**
     * Synchronized so concurrent callers for a new level do not each build a separate cache; the
     * level is compared by identity.
     */
    private static synchronized ProbeCache probes(ServerLevel level) {
        if (cachedLevel != level || cachedProbes == null) {
            cachedLevel = level;
            cachedProbes = new ProbeCache(level);
        }
        return cachedProbes;
    }

    /**
     * Reads a 3 by 3 grid of columns 7 blocks apart; any wet column rejects at once. The height
     * spread must be at most 7, e.g. heights 70 to 77 pass and 70 to 78 fail, and the centre
     * surface must be above sea level with 7 blocks of room below the build limit.
     */
    @Nullable
    private static BlockPos terrainCandidate(ServerLevel level, ProbeCache probes, int x, int z) {
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (int offsetX : new int[]{-7, 0, 7}) {
            for (int offsetZ : new int[]{-7, 0, 7}) {
                ColumnInfo info = probes.info(x + offsetX, z + offsetZ);
                if (!info.dry()) {
                    return null;
                }
                lowest = Math.min(lowest, info.motionBlockingY());
                highest = Math.max(highest, info.motionBlockingY());
            }
        }
        // The centre column is one of the nine already read, so this lookup is a cache hit.
        int surfaceY = probes.info(x, z).motionBlockingY();
        if (highest - lowest <= 7
                && surfaceY > level.getSeaLevel()
                && surfaceY + 7 < level.getMaxBuildHeight()) {
            return new BlockPos(x, surfaceY, z);
        }
        return null;
    }

    /**
     * Lists exactly the nine columns terrainCandidate reads, so prewarming them lets it run
     * without new probes; Y is 0 because only x and z are used as keys.
     */
    private static List<BlockPos> terrainProbePositions(int x, int z) {
        List<BlockPos> probes = new ArrayList<>(9);
        for (int offsetX : new int[]{-7, 0, 7}) {
            for (int offsetZ : new int[]{-7, 0, 7}) {
                probes.add(new BlockPos(x + offsetX, 0, z + offsetZ));
            }
        }
        return List.copyOf(probes);
    }

    /**
     * Shifts the 289 dense-core and 289 context offsets to the candidate; the nine shared offsets
     * appear once, giving 569 columns.
     */
    private static List<BlockPos> landContextProbePositions(int x, int z) {
        return MineSurfaceLandPolicy.probeOffsets().stream()
                .map(offset -> new BlockPos(x + offset.x(), 0, z + offset.z()))
                .toList();
    }

    /**
     * Adapts the cache to the land policy; the candidate's x and z equal the anchor's, so every
     * column read here was prewarmed from landContextProbePositions. With 289 context points, at
     * least 232 must be dry.
     */
    private static boolean hasDryLandContext(ProbeCache probes, BlockPos surfaceAnchor) {
        return MineSurfaceLandPolicy.accepts((x, z) -> probes.info(
                surfaceAnchor.getX() + x,
                surfaceAnchor.getZ() + z).dry());
    }

    /**
     * Four rows behind the anchor (ahead -7, -5, -3, -1) times three lateral offsets give 12
     * columns, followed by the envelope's roof columns. Flattening Y to 0 lets the set drop
     * repeated columns while keeping insertion order.
     */
    private static List<BlockPos> driveProbePositions(BlockPos surfaceAnchor, Direction forward) {
        LinkedHashSet<BlockPos> probes = new LinkedHashSet<>();
        for (int ahead = -7; ahead <= -1; ahead += 2) {
            for (int right : new int[]{-4, 0, 4}) {
                BlockPos position = MineGeometry.at(surfaceAnchor, forward, right, 0, ahead);
                probes.add(new BlockPos(position.getX(), 0, position.getZ()));
            }
        }
        for (BlockPos roofColumn : MineTerrainEnvelope.roofColumns(
                AuthoredMineDefinition.OLD_IRON_MINE,
                surfaceAnchor,
                forward)) {
            probes.add(new BlockPos(roofColumn.getX(), 0, roofColumn.getZ()));
        }
        return List.copyOf(probes);
    }

    /**
     * Resumable search: the three indices are a cursor over radius, heading and jitter, and at
     * most one candidate is in progress at a time. Apart from cancel, a session is meant to be
     * advanced from one thread.
     */
    public static final class SearchSession {
        private final ServerLevel level;
        private final BlockPos shelterAnchor;
        @Nullable private final BlockPos excludedSurfaceAnchor;
        private final ProbeCache probes;

        private int radiusIndex;
        private int directionIndex;
        private int offsetIndex;
        private int testedCandidates;
        private int computedProbes;
        private boolean exhausted;
        private volatile boolean cancelled;
        @Nullable private Site foundSite;
        @Nullable private CandidateState candidate;

        private SearchSession(ServerLevel level, BlockPos shelterAnchor,
                              @Nullable BlockPos excludedSurfaceAnchor) {
            this.level = level;
            this.shelterAnchor = shelterAnchor.immutable();
            this.excludedSurfaceAnchor = excludedSurfaceAnchor == null
                    ? null
                    : excludedSurfaceAnchor.immutable();
            this.probes = MineSurfacePlanner.probes(level);
        }

        /**
         * Computes at most maxNewProbes uncached columns and stops at the deadline, then reports
         * cumulative progress; cached columns cost nothing. Throws CancellationException after
         * cancel or thread interrupt.
         */
        public SearchStep advance(int maxNewProbes, long maxNanos) {
            if (maxNewProbes < 1 || maxNanos < 1L) {
                throw new IllegalArgumentException("Incremental mine search requires a positive probe and time budget");
            }
            // Finished sessions return the same snapshot without doing work.
            if (this.foundSite != null || this.exhausted) {
                return snapshot();
            }
            AdvanceBudget budget = new AdvanceBudget(maxNewProbes, maxNanos);
            while (this.foundSite == null && !this.exhausted) {
                if (this.cancelled || Thread.currentThread().isInterrupted()) {
                    throw new CancellationException("Mine search cancelled");
                }
                if (this.candidate == null) {
                    CandidatePoint next = nextCandidate();
                    if (next == null) {
                        this.exhausted = true;
                        break;
                    }
                    // Long arithmetic keeps the squared distance from overflowing for far
                    // coordinates; excluded points still count as tested.
                    if (this.excludedSurfaceAnchor != null) {
                        long dx = (long) next.x() - this.excludedSurfaceAnchor.getX();
                        long dz = (long) next.z() - this.excludedSurfaceAnchor.getZ();
                        if (dx * dx + dz * dz < (long) RELOCATION_EXCLUSION * RELOCATION_EXCLUSION) {
                            this.testedCandidates++;
                            continue;
                        }
                    }
                    this.candidate = new CandidateState(next.x(), next.z());
                }

                if (this.candidate.surfaceAnchor == null) {
                    // Stage one: warm the nine terrain columns, and stop this call if the budget
                    // ran out; the saved index resumes the stage next time.
                    this.candidate.terrainProbeIndex = prewarm(
                            this.candidate.terrainProbes,
                            this.candidate.terrainProbeIndex,
                            budget);
                    if (this.candidate.terrainProbeIndex < this.candidate.terrainProbes.size()) {
                        break;
                    }
                    BlockPos surfaceAnchor = terrainCandidate(this.level, this.probes,
                            this.candidate.x, this.candidate.z);
                    if (surfaceAnchor == null) {
                        this.testedCandidates++;
                        this.candidate = null;
                        continue;
                    }
                    this.candidate.surfaceAnchor = surfaceAnchor;
                    // The 569 land-context columns are built only for candidates that passed the
                    // flatness test, so rejected points never pay for them.
                    this.candidate.landContextProbes = MineSurfacePlanner.landContextProbePositions(
                            this.candidate.x,
                            this.candidate.z);
                }

                this.candidate.landContextProbeIndex = prewarm(
                        this.candidate.landContextProbes,
                        this.candidate.landContextProbeIndex,
                        budget);
                if (this.candidate.landContextProbeIndex
                        < this.candidate.landContextProbes.size()) {
                    break;
                }
                if (!MineSurfacePlanner.hasDryLandContext(this.probes, this.candidate.surfaceAnchor)) {
                    this.testedCandidates++;
                    this.candidate = null;
                    continue;
                }

                // An empty drive list marks a drive index not yet set up: the heading is derived
                // from shelter-to-anchor outward direction and indexed by driveIndex, 0 to 3.
                if (this.candidate.driveProbes.isEmpty()) {
                    this.candidate.forward = MineTerrainEnvelope.directions(
                            MineGeometry.outward(this.shelterAnchor,
                                    this.candidate.surfaceAnchor))
                            .get(this.candidate.driveIndex);
                    this.candidate.driveProbes = MineSurfacePlanner.driveProbePositions(
                            this.candidate.surfaceAnchor,
                            this.candidate.forward);
                }

                // Passing false warms only terrain samples; columns already holding dryness info
                // were sampled through createInfo, so they count as cached.
                this.candidate.driveProbeIndex = prewarm(
                        this.candidate.driveProbes,
                        this.candidate.driveProbeIndex,
                        budget,
                        false);
                if (this.candidate.driveProbeIndex < this.candidate.driveProbes.size()) {
                    break;
                }

                // A spacing failure or a failed drive evaluation leaves foundSite null and moves
                // on to the next heading.
                this.foundSite = MineSiteSpacing.available(
                        this.level,
                        AuthoredMineDefinition.OLD_IRON_MINE,
                        this.candidate.surfaceAnchor,
                        this.candidate.forward)
                        ? evaluateDrive(this.level,
                        AuthoredMineDefinition.OLD_IRON_MINE,
                        this.probes,
                        this.candidate.surfaceAnchor, this.candidate.forward)
                        : null;
                // Each heading counts as one tested candidate; after four headings the candidate
                // is dropped, otherwise clearing the drive list triggers setup for the next
                // heading.
                this.testedCandidates++;
                this.candidate.driveIndex++;
                if (this.candidate.driveIndex >= 4) {
                    this.candidate = null;
                } else {
                    this.candidate.driveProbes = List.of();
                    this.candidate.driveProbeIndex = 0;
                }
            }
            return snapshot();
        }

        /**
         * Volatile so another thread can stop a running advance; the flag is checked before each
         * stage loop pass and before each probe.
         */
        public void cancel() {
            this.cancelled = true;
        }

        private int prewarm(List<BlockPos> positions, int start, AdvanceBudget budget) {
            return prewarm(positions, start, budget, true);
        }

        /**
         * Skips cached positions and computes missing ones until the budget refuses, returning the
         * first index not yet done; the result equals positions.size() when the stage is complete.
         */
        private int prewarm(List<BlockPos> positions, int start, AdvanceBudget budget,
                            boolean dryColumn) {
            int index = start;
            while (index < positions.size()) {
                if (this.cancelled || Thread.currentThread().isInterrupted()) {
                    throw new CancellationException("Mine search cancelled");
                }
                BlockPos probe = positions.get(index);
                boolean cached = dryColumn
                        ? this.probes.isCached(probe.getX(), probe.getZ())
                        : this.probes.isTerrainCached(probe.getX(), probe.getZ());
                if (cached) {
                    index++;
                    continue;
                }
                if (!budget.canCompute()) {
                    return index;
                }
                if (dryColumn) {
                    this.probes.info(probe.getX(), probe.getZ());
                } else {
                    this.probes.sample(probe.getX(), probe.getZ());
                }
                this.computedProbes++;
                budget.consume();
                index++;
            }
            return index;
        }

        /**
         * Jitter varies fastest, then heading, then radius, giving 9 x 16 x 9 = 1296 points before
         * null. For radius 128 and heading {2, 1}, length is about 2.236, so the point is the
         * shelter plus (114, 57) plus the jitter.
         */
        @Nullable
        private CandidatePoint nextCandidate() {
            if (this.radiusIndex >= RADII.length) {
                return null;
            }
            int radius = RADII[this.radiusIndex];
            int[] direction = DIRECTIONS[this.directionIndex];
            int[] offset = LOCAL_OFFSETS[this.offsetIndex];
            double length = Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1]);
            int x = this.shelterAnchor.getX()
                    + (int) Math.round(direction[0] / length * radius)
                    + offset[0];
            int z = this.shelterAnchor.getZ()
                    + (int) Math.round(direction[1] / length * radius)
                    + offset[1];
            this.offsetIndex++;
            if (this.offsetIndex >= LOCAL_OFFSETS.length) {
                this.offsetIndex = 0;
                this.directionIndex++;
                if (this.directionIndex >= DIRECTIONS.length) {
                    this.directionIndex = 0;
                    this.radiusIndex++;
                }
            }
            return new CandidatePoint(x, z);
        }

        private SearchStep snapshot() {
            return new SearchStep(this.foundSite, this.exhausted,
                    this.testedCandidates, this.computedProbes);
        }
    }

    /**
     * A non-null site means success, exhausted means every point was tried; both counters are
     * cumulative over the session.
     */
    public record SearchStep(@Nullable Site site, boolean exhausted,
                             int testedCandidates, int computedProbes) {
    }

    /**
     * Holds one candidate's progress between advance calls: the terrain index, then the
     * land-context list and index once an anchor is known, then the current heading and its drive
     * probes; the initial SOUTH is replaced before use.
     */
    private static final class CandidateState {
        private final int x;
        private final int z;
        private final List<BlockPos> terrainProbes;
        private int terrainProbeIndex;
        @Nullable private BlockPos surfaceAnchor;
        private List<BlockPos> landContextProbes = List.of();
        private int landContextProbeIndex;
        private Direction forward = Direction.SOUTH;
        private int driveIndex;
        private List<BlockPos> driveProbes = List.of();
        private int driveProbeIndex;

        private CandidateState(int x, int z) {
            this.x = x;
            this.z = z;
            this.terrainProbes = MineSurfacePlanner.terrainProbePositions(x, z);
        }
    }

    private record CandidatePoint(int x, int z) {
    }

    /**
     * Budget for a single advance call; the deadline is fixed at construction.
     */
    private static final class AdvanceBudget {
        private int remainingProbes;
        private int computedProbes;
        private final long deadlineNanos;

        private AdvanceBudget(int maxNewProbes, long maxNanos) {
            this.remainingProbes = maxNewProbes;
            // Long.MAX_VALUE means no deadline and is kept as is, since adding it to nanoTime
            // would wrap negative.
            this.deadlineNanos = maxNanos == Long.MAX_VALUE
                    ? Long.MAX_VALUE
                    : System.nanoTime() + maxNanos;
        }

        private boolean canCompute() {
            // The first probe of each call ignores the deadline so every call makes progress.
            return this.remainingProbes > 0
                    && (this.computedProbes == 0 || System.nanoTime() < this.deadlineNanos);
        }

        private void consume() {
            this.remainingProbes--;
            this.computedProbes++;
        }
    }

    /**
     * motionBlockingY is the block just above the sampled terrain height; dry comes from the
     * sampler's structure-site check.
     */
    private record ColumnInfo(int motionBlockingY, boolean dry) {
    }

    /**
     * Both maps are keyed by ChunkPos.asLong over block x and z, packing the two ints into one
     * long. The info map holds height and dryness per column, while sampled only records which
     * columns had a terrain sample taken.
     */
    private static final class ProbeCache {
        private final RoadTerrainSampler terrain;
        private final Map<Long, ColumnInfo> info = new ConcurrentHashMap<>();
        private final Set<Long> sampled = ConcurrentHashMap.newKeySet();

        private ProbeCache(ServerLevel level) {
            this.terrain = OwnedRoadTerrain.forLevel(level);
        }

        private ColumnInfo info(int x, int z) {
            long key = ChunkPos.asLong(x, z);
            // computeIfAbsent creates each column's info once, even when several sessions ask for
            // it.
            return this.info.computeIfAbsent(key, ignored -> createInfo(x, z));
        }

        private boolean isCached(int x, int z) {
            return this.info.containsKey(ChunkPos.asLong(x, z));
        }

        private boolean isTerrainCached(int x, int z) {
            return this.sampled.contains(ChunkPos.asLong(x, z));
        }

        /**
         * The sample is returned but not stored; only the column's key is recorded so prewarm can
         * treat it as cached.
         */
        private RoadTerrainSampler.TerrainSample sample(int x, int z) {
            RoadTerrainSampler.TerrainSample sample = this.terrain.sample(x, z);
            this.sampled.add(ChunkPos.asLong(x, z));
            return sample;
        }

        private ColumnInfo createInfo(int x, int z) {
            RoadTerrainSampler.TerrainSample terrain = sample(x, z);
            // A sampled height of 63.4 floors to 63, so the surface Y is 64.
            int surfaceY = (int) Math.floor(terrain.height()) + 1;
            return new ColumnInfo(surfaceY, this.terrain.isDryStructureSite(x, z));
        }
    }
}
