/*
 * Plans owned roads and authored-site preflight checks for a server level. Each entry point
 * derives the same planning inputs from the level: the world seed, a road origin resolved from the
 * chunk source's random state, and a terrain sampler. It then either answers on the calling thread
 * or hands the planning to one shared daemon worker and returns a future. The worker lambdas never
 * read the ServerLevel itself, only values captured before the hop. When physical roads are
 * disabled, snapshots come back empty and branch checks only ask whether the authored location
 * resolves in the plan. Results can be routed back to the server thread with
 * continueOnServerAfterPreflight.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.quest.api.LocationPlanningFailureBoundary;
import com.elneren.megacore.world.interest.WorldInterestPoint;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.RandomState;

public final class OwnedRoadPlanning {
    /**
     * One thread serves every async method here, so planning tasks run one at a time in submission
     * order. The thread is a daemon so it does not keep the JVM alive on shutdown.
     */
    private static final ExecutorService PREFLIGHT_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        final var worker = new Thread(task, "megacore-owned-road-preflight");
        worker.setDaemon(true);
        return worker;
    });

    private OwnedRoadPlanning() {
    }

    /**
     * Builds a full bounded snapshot on every call and queries it, so each lookup pays for a
     * complete site plan. A maximumDistance of zero is accepted and a negative one is rejected;
     * the exception message also covers a null level.
     */
    public static Optional<RoadAccessPoint> nearest(
            final ServerLevel level,
            final double x,
            final double z,
            final double maximumDistance) {
        if (level == null
                || !Double.isFinite(x)
                || !Double.isFinite(z)
                || !Double.isFinite(maximumDistance)
                || maximumDistance < 0.0D) {
            throw new IllegalArgumentException("Owned road lookup requires finite coordinates");
        }
        return snapshot(level).nearest(x, z, maximumDistance);
    }

    /**
     * Bounds the network to the box around every planned site's primary position, padded by 368
     * blocks on each side. For example, primaries at x=100 and x=500 give an x range of -268 to
     * 868.
     */
    public static RoadNetworkSnapshot snapshot(final ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("Owned road snapshot requires a server level");
        }
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            return OwnedRoadMode.emptySnapshot();
        }
        final var randomState = level.getChunkSource().randomState();
        final var origin = OwnedRoadOriginResolver.resolve(randomState);
        final var terrain = OwnedRoadTerrain.forLevel(level);
        final var sites = AuthoredLocationSeedPlan.snapshot(level.getSeed(), origin, terrain);
        // Each axis falls back to the origin when the plan has no sites, which gives a 736-block
        // square centred on the origin.
        final var minimumX = sites.sites().values().stream()
                .mapToDouble(site -> site.primary().getX())
                .min()
                .orElse(origin.x());
        final var minimumZ = sites.sites().values().stream()
                .mapToDouble(site -> site.primary().getZ())
                .min()
                .orElse(origin.z());
        final var maximumX = sites.sites().values().stream()
                .mapToDouble(site -> site.primary().getX())
                .max()
                .orElse(origin.x());
        final var maximumZ = sites.sites().values().stream()
                .mapToDouble(site -> site.primary().getZ())
                .max()
                .orElse(origin.z());
        return new RoadNetworkSnapshot(
                OwnedRoadNetworkProvider.BACKEND,
                FiniteAuthoredRoadNetwork.segmentsInArea(
                        level.getSeed(),
                        origin,
                        terrain,
                        minimumX - 368.0D,
                        minimumZ - 368.0D,
                        maximumX + 368.0D,
                        maximumZ + 368.0D,
                        1.55D));
    }

    /**
     * Uses caller-supplied bounds without planning sites first. Equal minimum and maximum values
     * are allowed and give a degenerate area.
     */
    public static RoadNetworkSnapshot snapshot(
            final ServerLevel level,
            final double minimumX,
            final double minimumZ,
            final double maximumX,
            final double maximumZ) {
        if (level == null
                || !Double.isFinite(minimumX)
                || !Double.isFinite(minimumZ)
                || !Double.isFinite(maximumX)
                || !Double.isFinite(maximumZ)
                || minimumX > maximumX
                || minimumZ > maximumZ) {
            throw new IllegalArgumentException("Owned road snapshot bounds are invalid");
        }
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            return OwnedRoadMode.emptySnapshot();
        }
        final var randomState = level.getChunkSource().randomState();
        return new RoadNetworkSnapshot(
                OwnedRoadNetworkProvider.BACKEND,
                FiniteAuthoredRoadNetwork.segmentsInArea(
                        level.getSeed(),
                        OwnedRoadOriginResolver.resolve(randomState),
                        OwnedRoadTerrain.forLevel(level),
                        minimumX,
                        minimumZ,
                        maximumX,
                        maximumZ,
                        1.55D));
    }

    /**
     * When roads are disabled this completes true at once without looking at the point. Otherwise
     * the worker requires three things: the site is in the plan, its computed road approach equals
     * the point's approach exactly, and it has at least one segment. Unlike hasCompleteBranch,
     * shelters get no exception here.
     */
    public static CompletableFuture<Boolean> canConnectAsync(
            final ServerLevel level,
            final WorldInterestPoint point) {
        if (level == null || point == null || point.approach() == null) {
            throw new IllegalArgumentException("Owned road preflight requires a level and structural approach");
        }
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            return CompletableFuture.completedFuture(true);
        }
        // These inputs are captured on the calling thread so the worker task only touches plain
        // values.
        final var randomState = level.getChunkSource().randomState();
        final var worldSeed = level.getSeed();
        final var origin = OwnedRoadOriginResolver.resolve(randomState);
        final var terrain = OwnedRoadTerrain.forLevel(level);
        return CompletableFuture.supplyAsync(() -> {
            try {
                final var plan = AuthoredLocationSeedPlan.snapshot(worldSeed, origin, terrain);
                final var planned = plan.site(point.id()).orElse(null);
                return planned != null
                        && matchesPlannedApproach(planned, terrain, point.approach())
                        && !FiniteAuthoredRoadNetwork.segmentsForSite(plan, terrain, planned).isEmpty();
            } catch (final AuthoredLocationSeedPlan.PlanningFailure ignored) {
                return false;
            }
        }, PREFLIGHT_EXECUTOR);
    }

    /**
     * Captures level-owned planning inputs on the calling thread and plans the
     * site on the preflight executor.
     */
    public static CompletableFuture<SitePreflight> prepareSiteAsync(
            final ServerLevel level,
            final ResourceLocation locationId) {
        if (level == null || locationId == null) {
            throw new IllegalArgumentException("Async authored-site planning requires a level and authored location id");
        }
        // Inputs are captured before the mode check, so both branches plan from the same seed,
        // origin and terrain.
        final var inputs = captureInputs(level);
        // With roads disabled, site resolution goes through siteAsync and the result is converted
        // on the worker by preflightForSite.
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            return preflightForSite(
                    AuthoredLocationSeedPlan.siteAsync(
                            inputs.worldSeed(),
                            inputs.origin(),
                            inputs.terrain(),
                            locationId),
                    inputs.terrain());
        }
        return CompletableFuture.supplyAsync(() -> {
            // require throws when the location cannot be planned. supplyAsync then completes the
            // future exceptionally, wrapping the failure in a CompletionException.
            final var site = AuthoredLocationSeedPlan.require(
                    inputs.worldSeed(),
                    inputs.origin(),
                    inputs.terrain(),
                    locationId);
            return new SitePreflight(
                    locationId,
                    site.primary(),
                    AuthoredLocationSeedPlan.roadApproach(site, inputs.terrain()));
        }, PREFLIGHT_EXECUTOR);
    }

    /**
     * The conversion always runs on the preflight executor, whichever thread completed the site
     * future. If the site future failed, the mapping is skipped and the same failure propagates.
     */
    static CompletableFuture<SitePreflight> preflightForSite(
            final CompletableFuture<AuthoredLocationSeedPlan.Site> site,
            final RoadTerrainSampler terrain) {
        return site.thenApplyAsync(accepted -> new SitePreflight(
                accepted.id(),
                accepted.primary(),
                AuthoredLocationSeedPlan.roadApproach(accepted, terrain)), PREFLIGHT_EXECUTOR);
    }

    /**
     * Runs the continuation on the server thread once the prerequisite has
     * completed.
     */
    public static <T, R> CompletableFuture<R> continueOnServerAfterPreflight(
            final CompletableFuture<T> prerequisite,
            final MinecraftServer server,
            final Function<? super T, ? extends R> continuation) {
        // Only the server is checked here; the prerequisite and continuation go on unchecked.
        if (server == null) {
            throw new IllegalArgumentException("Async authored-site planning requires a server");
        }
        return LocationPlanningFailureBoundary.continueOnOwner(
                prerequisite,
                PREFLIGHT_EXECUTOR,
                server::execute,
                continuation);
    }

    public static CompletableFuture<Boolean> hasCompleteBranchAsync(
            final ServerLevel level,
            final ResourceLocation locationId) {
        if (level == null || locationId == null) {
            throw new IllegalArgumentException("Async owned-road branch lookup requires a level and authored location id");
        }
        // With roads disabled, a branch counts as complete when the site resolves. A planning
        // failure maps to false and any other failure stays exceptional.
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            final var inputs = captureInputs(level);
            return AuthoredLocationSeedPlan.siteAsync(
                    inputs.worldSeed(),
                    inputs.origin(),
                    inputs.terrain(),
                    locationId).handleAsync((site, failure) -> {
                if (failure == null) {
                    return true;
                }
                var cause = failure;
                // Unwraps nested CompletionException layers until a non-wrapper or a wrapper with
                // no cause remains. For example,
                // CompletionException(CompletionException(PlanningFailure)) reduces to the
                // PlanningFailure and yields false.
                while (cause instanceof CompletionException
                        && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                if (cause instanceof AuthoredLocationSeedPlan.PlanningFailure) {
                    return false;
                }
                // Rewraps the unwrapped cause so the returned future completes exceptionally with
                // the original error as its cause.
                throw new CompletionException(cause);
            }, PREFLIGHT_EXECUTOR);
        }
        // This captures the same values as captureInputs, inline, before the task is submitted.
        final var randomState = level.getChunkSource().randomState();
        final var worldSeed = level.getSeed();
        final var origin = OwnedRoadOriginResolver.resolve(randomState);
        final var terrain = OwnedRoadTerrain.forLevel(level);
        return CompletableFuture.supplyAsync(
                () -> hasCompleteBranch(worldSeed, origin, terrain, locationId),
                PREFLIGHT_EXECUTOR);
    }

    /**
     * Plans on the calling thread and can block it for a full site plan.
     */
    public static boolean hasCompleteBranch(final ServerLevel level, final ResourceLocation locationId) {
        if (level == null || locationId == null) {
            throw new IllegalArgumentException("Owned road branch lookup requires a level and authored location id");
        }
        final var randomState = level.getChunkSource().randomState();
        final var terrain = OwnedRoadTerrain.forLevel(level);
        return hasCompleteBranch(
                level.getSeed(),
                OwnedRoadOriginResolver.resolve(randomState),
                terrain,
                locationId);
    }

    /**
     * Same check as hasCompleteBranch, but it reports an incomplete branch by throwing
     * PlanningFailure instead of returning false.
     */
    public static void requireCompleteBranch(final ServerLevel level, final ResourceLocation locationId) {
        if (level == null || locationId == null) {
            throw new IllegalArgumentException("Owned road branch lookup requires a level and authored location id");
        }
        final var randomState = level.getChunkSource().randomState();
        requireCompleteBranch(
                level.getSeed(),
                OwnedRoadOriginResolver.resolve(randomState),
                OwnedRoadTerrain.forLevel(level),
                locationId);
    }

    /**
     * Throws a planning failure when the location is missing from the plan or,
     * unless it is a shelter, has no road segments.
     */
    public static void requireCompleteBranch(
            final long seed,
            final RoadOrigin origin,
            final RoadTerrainSampler terrain,
            final ResourceLocation locationId) {
        // With roads disabled, the location only has to resolve; the shelter and segment checks do
        // not apply.
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            AuthoredLocationSeedPlan.require(seed, origin, terrain, locationId);
            return;
        }
        // Builds the whole plan for every call, then looks up the one site.
        final var plan = AuthoredLocationSeedPlan.snapshot(seed, origin, terrain);
        final var site = plan.site(locationId)
                .orElseThrow(() -> new AuthoredLocationSeedPlan.PlanningFailure(
                        "Resolved authored road plan has no location " + locationId));
        // Shelters pass without segments, and the && short-circuit means their segments are never
        // computed.
        if (!AuthoredLocationSeedPlan.isShelter(site)
                && FiniteAuthoredRoadNetwork.segmentsForSite(plan, terrain, site).isEmpty()) {
            throw new AuthoredLocationSeedPlan.PlanningFailure(
                    "Resolved authored road plan has no complete branch for " + locationId);
        }
    }

    /**
     * Returns false for a missing site or a failure during segment planning. A PlanningFailure
     * thrown by snapshot itself is not caught and reaches the caller.
     */
    public static boolean hasCompleteBranch(
            final long seed,
            final RoadOrigin origin,
            final RoadTerrainSampler terrain,
            final ResourceLocation locationId) {
        if (origin == null || terrain == null || locationId == null) {
            throw new IllegalArgumentException("Owned road branch lookup requires origin, terrain and authored location id");
        }
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            try {
                AuthoredLocationSeedPlan.require(seed, origin, terrain, locationId);
                return true;
            } catch (final AuthoredLocationSeedPlan.PlanningFailure ignored) {
                return false;
            }
        }
        final var plan = AuthoredLocationSeedPlan.snapshot(seed, origin, terrain);
        final var site = plan.site(locationId).orElse(null);
        if (site == null) {
            return false;
        }
        try {
            // A shelter counts as complete without a road, and the || skips segment planning for
            // it.
            return AuthoredLocationSeedPlan.isShelter(site)
                    || !FiniteAuthoredRoadNetwork.segmentsForSite(plan, terrain, site).isEmpty();
        } catch (final AuthoredLocationSeedPlan.PlanningFailure ignored) {
            return false;
        }
    }

    /**
     * Null inputs give false instead of throwing. The comparison is exact BlockPos equality, so an
     * approach one block away does not match.
     */
    static boolean matchesPlannedApproach(
            final AuthoredLocationSeedPlan.Site planned,
            final RoadTerrainSampler terrain,
            final BlockPos approach) {
        return planned != null
                && terrain != null
                && approach != null
                && AuthoredLocationSeedPlan.roadApproach(planned, terrain).equals(approach);
    }

    /**
     * Does not check level for null; every caller validates it first.
     */
    private static PlanningInputs captureInputs(final ServerLevel level) {
        final var randomState = level.getChunkSource().randomState();
        return new PlanningInputs(
                level.getSeed(),
                OwnedRoadOriginResolver.resolve(randomState),
                OwnedRoadTerrain.forLevel(level));
    }

    /**
     * Result of an async site preflight: the location id, its primary position and its computed
     * road approach.
     */
    public record SitePreflight(
            ResourceLocation locationId,
            BlockPos primary,
            BlockPos roadApproach) {
        /**
         * Nulls are rejected with NullPointerException. Positions are stored as immutable copies,
         * so a mutable BlockPos passed in cannot change the record afterwards.
         */
        public SitePreflight {
            locationId = Objects.requireNonNull(locationId, "Authored site id is required");
            primary = Objects.requireNonNull(primary, "Authored site primary is required").immutable();
            roadApproach = Objects.requireNonNull(roadApproach, "Authored site road approach is required")
                    .immutable();
        }
    }

    /**
     * Captured inputs carried into the worker tasks by prepareSiteAsync and the disabled-mode
     * branch of hasCompleteBranchAsync.
     */
    private record PlanningInputs(
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain) {
    }
}
