/*
 * Places each authored overworld location around a road origin and can then join the sites with
 * road branches, doing the work on a single daemon planner thread. sitePlanning starts plan() once
 * per terrain sampler and (seed, origin) and caches its future in SITES; resolutionPlanning waits
 * on that future, runs resolveBranches, and caches in RESOLUTIONS. plan puts the shelter at the
 * origin, then takes policies in a fixed order and accepts, for each, the first seeded candidate
 * that passes the surface profile, portal spacing, the policy resolver and spacing from sites
 * already accepted. PlanningFailure marks a deterministic rejection that the async entry points
 * turn into a result value, while other exceptions stay exceptional; clear cancels and forgets
 * everything for one sampler.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.world.loading.WorldLoadProgress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SplittableRandom;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Deterministic placement of every authored overworld location around the road origin. Each
 * location with a seed policy gets one site inside its radius band, chosen from seeded candidates
 * that pass its surface profile, its geometry resolver, footprint spacing and portal spacing.
 * Plans are cached per terrain sampler and key (seed, origin).
 */
public final class AuthoredLocationSeedPlan {
    /**
     * plan() always inserts this site first, at the origin, and requireCatalogPolicyCoverage
     * leaves it out.
     */
    static final ResourceLocation SHELTER = ResourceLocation.fromNamespaceAndPath("megacore", "shelter");
    /** Seeded candidates tried per location before planning fails. */
    static final int CANDIDATES = 384;
    /**
     * Candidates with x or z beyond this absolute value are dropped, not retried, so a policy may
     * get fewer than CANDIDATES tries.
     */
    private static final int WORLD_LIMIT = 29_999_000;

    /**
     * One thread runs every site plan and branch resolution in submission order, so two plans
     * never run at once; daemon so it does not keep the JVM running.
     */
    private static final ExecutorService PLANNER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "megacore-authored-site-plan");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Weak keys let a sampler's cached plans go once the sampler is unreachable. The synchronized
     * wrapper covers single calls; compound steps lock the map explicitly.
     */
    private static final Map<RoadTerrainSampler, Map<Key, Planning<Snapshot>>> SITES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Same caching scheme as SITES, for the branch resolutions.
     */
    private static final Map<RoadTerrainSampler, Map<Key, Planning<Resolution>>> RESOLUTIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private AuthoredLocationSeedPlan() {
    }

    /** A deterministic planning rejection; callers treat it as a terminal, non-retryable result. */
    public static class PlanningFailure extends RuntimeException {
        public PlanningFailure(String message) {
            super(message);
        }

        public PlanningFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** One planned location: primary surface block, polar placement around the origin, optional facing. */
    public record Site(ResourceLocation id, BlockPos primary, double radius, double angle,
                       Optional<Direction> facing, Optional<BlockPos> resolvedApproach) {
        public Site {
            Objects.requireNonNull(id, "Site id is required");
            // BlockPos.immutable() gives a position that later changes to a mutable caller
            // position cannot affect.
            primary = Objects.requireNonNull(primary, "Site primary is required").immutable();
            facing = Objects.requireNonNull(facing);
            resolvedApproach = Objects.requireNonNull(resolvedApproach).map(BlockPos::immutable);
            // UP or DOWN facing throws; roadAnchor and protectsRoadColumn step along this
            // direction in the horizontal plane.
            if (facing.isPresent() && !facing.get().getAxis().isHorizontal()) {
                throw new IllegalArgumentException("Site facing must be horizontal");
            }
        }

        public Site(ResourceLocation id, BlockPos primary, double radius, double angle) {
            this(id, primary, radius, angle, Optional.empty(), Optional.empty());
        }

        public Site withFacing(Direction direction) {
            return new Site(id, primary, radius, angle, Optional.of(direction), resolvedApproach);
        }

        /**
         * Package-private; place() uses it to attach the standing position computed by
         * roadApproach.
         */
        Site withResolvedApproach(BlockPos approach) {
            return new Site(id, primary, radius, angle, facing, Optional.of(approach));
        }
    }

    /** Every planned site (the shelter first), optionally with the resolved road branches. */
    public record Snapshot(long seed, RoadOrigin origin, Map<ResourceLocation, Site> sites,
                           Map<ResourceLocation, ResourceLocation> parentByChild,
                           Map<String, List<RoadSegment>> branchesByRoad) {
        public Snapshot {
            // A LinkedHashMap copy keeps insertion order (shelter first, then policy order);
            // Map.copyOf for the other two keeps no order and rejects null keys or values.
            sites = Collections.unmodifiableMap(new LinkedHashMap<>(sites));
            parentByChild = Map.copyOf(parentByChild);
            branchesByRoad = Map.copyOf(branchesByRoad);
        }

        public Optional<Site> site(ResourceLocation id) {
            // A null id yields empty instead of a lookup.
            return id == null ? Optional.empty() : Optional.ofNullable(sites.get(id));
        }

        public Site shelter() {
            return site(SHELTER).orElseThrow(() -> new PlanningFailure("Authored plan has no shelter"));
        }

        public boolean hasResolvedBranches() {
            // plan() leaves this map empty, and resolveBranches fills it for every non-shelter
            // site; a plan holding only the shelter stays false even after resolving.
            return !parentByChild.isEmpty();
        }

        /** Non-shelter sites that own a resolved branch, in radius then id order. */
        public List<Site> outerSites() {
            return sites.values().stream()
                    .filter(site -> !isShelter(site) && parentByChild.containsKey(site.id()))
                    .sorted(Comparator.comparingDouble(Site::radius).thenComparing(site -> site.id().toString()))
                    .toList();
        }
    }

    /** Sites plus resolved branches, or the failure that stopped them. */
    public record Resolution(Snapshot snapshot, PlanningFailure failure) {
        public boolean complete() {
            return failure == null && snapshot != null;
        }

        public Snapshot requireSnapshot() {
            // Rethrows the stored failure, or a new one when both fields are null.
            if (!complete()) throw failure != null ? failure : new PlanningFailure("Authored plan is incomplete");
            return snapshot;
        }
    }

    /** Sites alone, or the failure that stopped them. */
    public record SiteOnlyResolution(Snapshot snapshot, PlanningFailure failure) {
        public boolean complete() {
            return failure == null && snapshot != null;
        }

        public Snapshot requireCompleteSnapshot() {
            if (!complete()) throw failure != null ? failure : new PlanningFailure("Authored site plan is incomplete");
            return snapshot;
        }
    }

    private record Key(long seed, RoadOrigin origin) {
    }

    private static final class Planning<T> {
        final CompletableFuture<T> result = new CompletableFuture<>();
        /**
         * Volatile because the planner submission sets it while clear() may read it from another
         * thread; it can still be null when clear() runs, in which case only the result is
         * cancelled.
         */
        volatile Future<?> task;
    }

    // ---- catalogue --------------------------------------------------------------------------

    /** Every overworld point of interest with an initial overland approach needs a seed policy. */
    public static void requireCatalogPolicyCoverage(Collection<AuthoredLocationDefinition> definitions) {
        // Only overworld locations that have an initial overland approach are checked, and the
        // shelter never needs a policy.
        AuthoredLocationSeedPolicy.requireCoverage(definitions.stream()
                .filter(definition -> definition.dimension().equals(Level.OVERWORLD.location()))
                .filter(AuthoredLocationDefinition::hasInitialOverlandApproach)
                .map(AuthoredLocationDefinition::id)
                .filter(id -> !id.equals(SHELTER))
                .toList());
    }

    /**
     * Order matters: every accepted site constrains later ones through spacing, so reordering
     * changes all later placements for the same seed. Policies fixed at early reservation sort
     * first (false before true after negation), then by gateway slot, minimum radius and id;
     * distinct drops a policy reached from two definitions.
     */
    private static List<AuthoredLocationSeedPolicy.Policy> plannedPolicies() {
        return AuthoredLocationCatalog.all().stream()
                .filter(definition -> definition.dimension().equals(Level.OVERWORLD.location()))
                .map(definition -> AuthoredLocationSeedPolicy.find(definition.id()))
                .flatMap(Optional::stream)
                .distinct()
                .sorted(Comparator
                        .comparing((AuthoredLocationSeedPolicy.Policy policy) -> !policy.fixedAtEarlyReservation())
                        .thenComparingInt(AuthoredLocationSeedPolicy.Policy::dormantGatewaySlot)
                        .thenComparingInt(AuthoredLocationSeedPolicy.Policy::minimumRadius)
                        .thenComparing(policy -> policy.locationId().toString()))
                .toList();
    }

    public static boolean isShelter(Site site) {
        return site != null && SHELTER.equals(site.id());
    }

    // ---- plans ------------------------------------------------------------------------------

    public static Snapshot snapshot(long seed, RoadOrigin origin, RoadTerrainSampler terrain) {
        // Blocks until the plan finishes and unwraps a CompletionException through join().
        return join(sitePlanning(seed, origin, terrain, null).result);
    }

    public static CompletableFuture<SiteOnlyResolution> siteOnlyResolutionAsync(long seed, RoadOrigin origin,
            RoadTerrainSampler terrain, WorldLoadProgress.Session loading) {
        // The loading session is used only when this call starts the plan; if the key is already
        // cached, its progress is not reported to this session.
        return sitePlanning(seed, origin, terrain, loading).result.handle((snapshot, failure) -> {
            if (failure == null) return new SiteOnlyResolution(snapshot, null);
            // A PlanningFailure anywhere in the cause chain becomes a failed SiteOnlyResolution;
            // anything else, such as cancellation, is rethrown wrapped in CompletionException.
            PlanningFailure planning = planningFailure(failure);
            if (planning == null) throw failure instanceof CompletionException c ? c : new CompletionException(failure);
            return new SiteOnlyResolution(null, planning);
        });
    }

    public static CompletableFuture<Resolution> resolutionAsync(long seed, RoadOrigin origin,
            RoadTerrainSampler terrain) {
        // Returns the cached future, so callers with the same sampler, seed and origin share one
        // resolution.
        return resolutionPlanning(seed, origin, terrain).result;
    }

    public static Resolution resolution(long seed, RoadOrigin origin, RoadTerrainSampler terrain) {
        return join(resolutionPlanning(seed, origin, terrain).result);
    }

    /** The completed site plan for these inputs, without waiting for one still in progress. */
    public static Optional<Snapshot> availableSites(long seed, RoadOrigin origin, RoadTerrainSampler terrain) {
        Map<Key, Planning<Snapshot>> plans = SITES.get(terrain);
        Planning<Snapshot> planning;
        // The inner LinkedHashMap is not synchronized, so the read happens under the outer map's
        // lock.
        synchronized (SITES) {
            planning = plans == null ? null : plans.get(new Key(seed, origin));
        }
        // Absent, still running, failed and cancelled plans all give empty; cancellation counts as
        // exceptional completion.
        if (planning == null || !planning.result.isDone() || planning.result.isCompletedExceptionally()) {
            return Optional.empty();
        }
        // Does not block, since the future is already done.
        return Optional.of(planning.result.join());
    }

    public static CompletableFuture<Site> siteAsync(long seed, RoadOrigin origin, RoadTerrainSampler terrain,
            ResourceLocation id) {
        // The plan completes normally even when the id is missing; only this derived future fails.
        return sitePlanning(seed, origin, terrain, null).result.thenApply(snapshot -> snapshot.site(id)
                .orElseThrow(() -> new PlanningFailure("Authored plan has no location " + id)));
    }

    public static Site require(long seed, RoadOrigin origin, RoadTerrainSampler terrain, ResourceLocation id) {
        return snapshot(seed, origin, terrain).site(id)
                .orElseThrow(() -> new PlanningFailure("Authored plan has no location " + id));
    }

    /** Seeded candidate positions for one location, in the order planning tries them. */
    public static List<Site> earlyCandidates(long seed, ResourceLocation id, RoadOrigin origin,
            RoadTerrainSampler terrain) {
        // Recomputed on each call instead of taken from the cache; being seeded, it yields the
        // same list and order that place() walks.
        return candidates(seed, AuthoredLocationSeedPolicy.require(id), origin, terrain);
    }

    /** Cancels and forgets every plan made against this terrain sampler. */
    public static void clear(RoadTerrainSampler terrain) {
        // Plans are collected under each map's lock but cancelled after the locks are released.
        List<Planning<?>> cancelled = new ArrayList<>();
        synchronized (SITES) {
            Map<Key, Planning<Snapshot>> plans = SITES.remove(terrain);
            if (plans != null) cancelled.addAll(plans.values());
        }
        synchronized (RESOLUTIONS) {
            Map<Key, Planning<Resolution>> plans = RESOLUTIONS.remove(terrain);
            if (plans != null) cancelled.addAll(plans.values());
        }
        for (Planning<?> planning : cancelled) {
            Future<?> task = planning.task;
            // Interrupting the planner thread makes the next checkCancellation throw inside plan()
            // or resolveBranches.
            if (task != null) task.cancel(true);
            // Completes the future with a CancellationException so waiting callers do not hang; a
            // later complete() from the planner then has no effect.
            planning.result.cancel(false);
        }
    }

    /** Throws CancellationException when the planning thread was interrupted; the flag stays set. */
    public static void checkCancellation() {
        // isInterrupted() leaves the flag set, unlike Thread.interrupted().
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Authored location planning cancelled");
        }
    }

    private static Planning<Snapshot> sitePlanning(long seed, RoadOrigin origin, RoadTerrainSampler terrain,
            WorldLoadProgress.Session loading) {
        Objects.requireNonNull(origin, "Road origin is required");
        Objects.requireNonNull(terrain, "Road terrain is required");
        Planning<Snapshot> planning = new Planning<>();
        Planning<Snapshot> existing;
        synchronized (SITES) {
            // putIfAbsent under the lock ensures one planning per key; a racing caller receives
            // the first one and submits nothing.
            existing = SITES.computeIfAbsent(terrain, ignored -> new LinkedHashMap<>())
                    .putIfAbsent(new Key(seed, origin), planning);
        }
        if (existing != null) return existing;
        // The task is submitted outside the lock, after the entry is visible to other callers.
        planning.task = PLANNER.submit(() -> {
            try {
                planning.result.complete(plan(seed, origin, terrain, loading));
            } catch (Throwable failure) {
                planning.result.completeExceptionally(failure);
            }
        });
        return planning;
    }

    private static Planning<Resolution> resolutionPlanning(long seed, RoadOrigin origin, RoadTerrainSampler terrain) {
        Planning<Resolution> planning = new Planning<>();
        Planning<Resolution> existing;
        synchronized (RESOLUTIONS) {
            existing = RESOLUTIONS.computeIfAbsent(terrain, ignored -> new LinkedHashMap<>())
                    .putIfAbsent(new Key(seed, origin), planning);
        }
        if (existing != null) return existing;
        // Branch resolution starts only when the site plan is done and runs as a second planner
        // task, queued behind any work already submitted.
        sitePlanning(seed, origin, terrain, null).result.whenComplete((snapshot, failure) -> {
            if (failure != null) {
                PlanningFailure planningFailure = planningFailure(failure);
                // A site-planning rejection becomes a completed Resolution with a failure;
                // cancellation and unexpected errors keep the future exceptional.
                if (planningFailure != null) planning.result.complete(new Resolution(null, planningFailure));
                else planning.result.completeExceptionally(failure);
                return;
            }
            planning.task = PLANNER.submit(() -> {
                try {
                    planning.result.complete(new Resolution(resolveBranches(snapshot, terrain), null));
                } catch (PlanningFailure failed) {
                    planning.result.complete(new Resolution(null, failed));
                } catch (Throwable failed) {
                    planning.result.completeExceptionally(failed);
                }
            });
        });
        return planning;
    }

    private static <T> T join(CompletableFuture<T> future) {
        try {
            // A CancellationException from a cancelled future is not a CompletionException and
            // passes through unchanged.
            return future.join();
        } catch (CompletionException failure) {
            Throwable cause = failure.getCause();
            // Unwraps so callers catch PlanningFailure directly; a checked cause keeps its
            // wrapper.
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw failure;
        }
    }

    private static PlanningFailure planningFailure(Throwable failure) {
        // Returns the first PlanningFailure walking outward to inner causes, or null when the
        // chain has none.
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof PlanningFailure planning) return planning;
            if (current.getCause() == current) break;
        }
        return null;
    }

    // ---- site placement ---------------------------------------------------------------------

    private static Snapshot plan(long seed, RoadOrigin origin, RoadTerrainSampler terrain,
            WorldLoadProgress.Session loading) {
        List<AuthoredLocationSeedPolicy.Policy> policies = plannedPolicies();
        WorldLoadProgress.Work work = loading == null ? null
                : loading.stage(WorldLoadProgress.Phase.SITES, policies.size(), "loading.megacore.sites");
        LinkedHashMap<ResourceLocation, Site> accepted = new LinkedHashMap<>();
        // The shelter column is the floored origin, with radius 0 and its angle taken from the
        // origin direction through atan2(dz, dx).
        int shelterX = (int) Math.floor(origin.x());
        int shelterZ = (int) Math.floor(origin.z());
        accepted.put(SHELTER, new Site(SHELTER,
                new BlockPos(shelterX, surfaceY(terrain, shelterX, shelterZ), shelterZ),
                0.0D, Math.atan2(origin.directionZ(), origin.directionX())));
        for (AuthoredLocationSeedPolicy.Policy policy : policies) {
            // Checked once per policy, besides the checks inside place().
            checkCancellation();
            if (work != null) {
                // A linear search of the catalogue, only to find the name key shown in progress.
                AuthoredLocationCatalog.all().stream()
                        .filter(definition -> definition.id().equals(policy.locationId()))
                        .findFirst()
                        .ifPresent(definition -> work.active(definition.nameKey()));
            }
            Site site = place(seed, policy, origin, terrain, accepted.values());
            // There is no backtracking: sites already accepted are never moved to make room, so
            // one location without a site fails the whole plan.
            if (site == null) {
                if (work != null) work.failed(policy.locationId().toString());
                throw new PlanningFailure("No admissible authored site for " + policy.locationId()
                        + " within radius " + policy.minimumRadius() + ".." + policy.maximumRadius());
            }
            accepted.put(site.id(), site);
            if (work != null) work.completed(policy.locationId().toString());
        }
        // Empty branch maps make this a site-only snapshot; hasResolvedBranches() is false until
        // resolveBranches runs.
        return new Snapshot(seed, origin, accepted, Map.of(), Map.of());
    }

    private static Site place(long seed, AuthoredLocationSeedPolicy.Policy policy, RoadOrigin origin,
            RoadTerrainSampler terrain, Collection<Site> accepted) {
        boolean portal = PortalSiteSpacing.isPortal(policy.locationId());
        // Primaries of portal sites accepted so far; spacing is tested against them only when the
        // location being placed is itself a portal.
        List<BlockPos> portals = accepted.stream()
                .filter(site -> PortalSiteSpacing.isPortal(site.id()))
                .map(Site::primary)
                .toList();
        // Candidates are tried in generation order, and the first that clears every test wins.
        for (Site candidate : candidates(seed, policy, origin, terrain)) {
            checkCancellation();
            if (!surfaceAccepts(policy.surfaceProfile(), candidate.primary(), terrain)) continue;
            if (portal && !PortalSiteSpacing.separated(candidate.primary().getX(), candidate.primary().getZ(), portals)) {
                continue;
            }
            Optional<Site> resolved;
            try {
                // A resolver rejection skips only this candidate; the next one is tried.
                resolved = AuthoredLocationSeedPolicy.resolve(candidate, origin, terrain);
            } catch (PlanningFailure rejected) {
                continue;
            }
            if (resolved.isEmpty()) continue;
            // The approach is computed from the resolved site, which may carry a facing, before
            // spacing against accepted sites is tested.
            Site site = resolved.get().withResolvedApproach(roadApproach(resolved.get(), terrain));
            if (LocationSiteSpacing.separated(site, accepted)) return site;
        }
        return null;
    }

    private static List<Site> candidates(long seed, AuthoredLocationSeedPolicy.Policy policy, RoadOrigin origin,
            RoadTerrainSampler terrain) {
        // Mixing the seed with the location id gives each location its own candidate stream,
        // unaffected by other policies. hashCode() + 1L widens to long first, so a hash of
        // Integer.MAX_VALUE becomes 2147483648 instead of overflowing.
        SplittableRandom random = new SplittableRandom(seed ^ (0x9E3779B97F4A7C15L
                * (policy.locationId().toString().hashCode() + 1L)));
        List<Site> result = new ArrayList<>(CANDIDATES);
        double span = policy.maximumRadius() - policy.minimumRadius();
        for (int index = 0; index < CANDIDATES; index++) {
            // Radius is uniform in [minimum, maximum); with equal bounds every candidate sits at
            // the minimum.
            double radius = policy.minimumRadius() + span * random.nextDouble();
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Floored to a block column: origin x 100.0, angle 0 and radius 250.5 give x = 350.
            int x = (int) Math.floor(origin.x() + Math.cos(angle) * radius);
            int z = (int) Math.floor(origin.z() + Math.sin(angle) * radius);
            if (Math.abs(x) > WORLD_LIMIT || Math.abs(z) > WORLD_LIMIT) continue;
            result.add(new Site(policy.locationId(), new BlockPos(x, surfaceY(terrain, x, z), z), radius, angle));
        }
        return List.copyOf(result);
    }

    private static boolean surfaceAccepts(AuthoredLocationSeedPolicy.SiteSurfaceProfile profile, BlockPos primary,
            RoadTerrainSampler terrain) {
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        // Relief is the spread of sampled heights over the probes: heights 64, 66 and 63 give 3.
        // With no probes the spread is negative infinity and always passes.
        for (AuthoredLocationSeedPolicy.ProbeOffset probe : profile.reliefProbes()) {
            double height = terrain.sample(primary.getX() + probe.x(), primary.getZ() + probe.z()).height();
            low = Math.min(low, height);
            high = Math.max(high, height);
        }
        if (high - low > profile.maximumRelief()) return false;
        for (AuthoredLocationSeedPolicy.DryRequirement requirement : profile.dryRequirements()) {
            long dry = requirement.probes().stream()
                    .filter(probe -> terrain.isDryStructureSite(primary.getX() + probe.x(), primary.getZ() + probe.z()))
                    .count();
            // Percent compared in integers without division: 7 of 10 probes dry against a 75%
            // minimum gives 700 < 750, so the candidate is rejected. An empty probe list passes,
            // since 0 < 0 is false.
            if (dry * 100L < (long) requirement.minimumDryPercent() * requirement.probes().size()) return false;
        }
        return true;
    }

    private static int surfaceY(RoadTerrainSampler terrain, int x, int z) {
        // Block Y is the floor of the sampled terrain height.
        return (int) Math.floor(terrain.sample(x, z).height());
    }

    // ---- road terminals ---------------------------------------------------------------------

    /** The road terminal column of a site, at the primary's height. */
    public static BlockPos roadAnchor(Site site) {
        if (isShelter(site)) return site.primary();
        Optional<AuthoredLocationSeedPolicy.Policy> policy = AuthoredLocationSeedPolicy.find(site.id());
        if (policy.isEmpty()) return site.primary();
        AuthoredLocationSeedPolicy.RoadTerminalProfile terminal = policy.get().roadTerminal();
        // The anchor keeps the primary's Y in every mode. FIXED adds the policy and terminal
        // offsets; TOWARD_SHELTER steps clearance blocks back along the site angle, so angle 0
        // with clearance 6 gives x - 6; CARDINAL_TOWARD_SHELTER steps clearance blocks opposite
        // the facing.
        return switch (terminal.mode()) {
            case FIXED -> site.primary().offset(policy.get().roadOffsetX() + terminal.offsetX(), 0,
                    policy.get().roadOffsetZ() + terminal.offsetZ());
            case TOWARD_SHELTER -> site.primary().offset(
                    (int) Math.round(-Math.cos(site.angle()) * terminal.clearance()), 0,
                    (int) Math.round(-Math.sin(site.angle()) * terminal.clearance()));
            case CARDINAL_TOWARD_SHELTER -> site.primary().relative(facing(site).getOpposite(), terminal.clearance());
        };
    }

    /** The standing position on the terrain above the road terminal column. */
    public static BlockPos roadApproach(Site site, RoadTerrainSampler terrain) {
        BlockPos anchor = roadAnchor(site);
        // One block above the floored surface at the anchor column, so the approach is a position
        // standing on the ground.
        return new BlockPos(anchor.getX(), surfaceY(terrain, anchor.getX(), anchor.getZ()) + 1, anchor.getZ());
    }

    /** The site's facing, or the cardinal direction pointing away from the origin. */
    static Direction facing(Site site) {
        return site.facing().orElseGet(() -> {
            double dx = Math.cos(site.angle());
            double dz = Math.sin(site.angle());
            // Picks the dominant axis of the outward direction, ties going to east or west; angle
            // 0 gives EAST.
            if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0.0D ? Direction.EAST : Direction.WEST;
            return dz >= 0.0D ? Direction.SOUTH : Direction.NORTH;
        });
    }

    /** True where the site's terminal footprint owns the column, so roads must not pave it. */
    public static boolean protectsRoadColumn(Site site, int x, int z) {
        Optional<AuthoredLocationSeedPolicy.Policy> policy = AuthoredLocationSeedPolicy.find(site.id());
        if (policy.isEmpty()) return false;
        AuthoredLocationSeedPolicy.RoadTerminalProfile terminal = policy.get().roadTerminal();
        BlockPos primary = site.primary();
        if (terminal.protectedRadius() > 0) {
            double dx = x - primary.getX();
            double dz = z - primary.getZ();
            // Squared distances avoid a square root, and the double cast keeps the radius product
            // from overflowing int; the disc edge counts as protected.
            if (dx * dx + dz * dz <= (double) terminal.protectedRadius() * terminal.protectedRadius()) return true;
        }
        if (terminal.mode() == AuthoredLocationSeedPolicy.TerminalMode.CARDINAL_TOWARD_SHELTER) {
            Direction forward = facing(site);
            Direction right = forward.getClockWise();
            int dx = x - primary.getX();
            int dz = z - primary.getZ();
            // Offsets are projected onto the facing frame: facing north with right east, a column
            // at dx 2, dz -3 gives ahead 3 and across 2, both bounds inclusive.
            int ahead = dx * forward.getStepX() + dz * forward.getStepZ();
            int across = dx * right.getStepX() + dz * right.getStepZ();
            return across >= terminal.minimumRight() && across <= terminal.maximumRight()
                    && ahead >= terminal.minimumAhead() && ahead <= terminal.maximumAhead();
        }
        return false;
    }

    public static boolean protectsRoadColumn(Snapshot plan, int x, int z) {
        // A null plan protects no column.
        if (plan == null) return false;
        for (Site site : plan.sites().values()) {
            if (protectsRoadColumn(site, x, z)) return true;
        }
        return false;
    }

    /** True within distance of any non-shelter site's road terminal. */
    public static boolean withinRoadTerminalClearance(Snapshot plan, double x, double z, double distance) {
        for (Site site : plan.sites().values()) {
            if (isShelter(site)) continue;
            BlockPos anchor = roadAnchor(site);
            // Measured from the centre of the anchor column, hence the 0.5 offsets; the shelter is
            // skipped above.
            if (Math.hypot(anchor.getX() + 0.5D - x, anchor.getZ() + 0.5D - z) <= distance) return true;
        }
        return false;
    }

    // ---- branches (physical roads) -------------------------------------------------------------

    private static Snapshot resolveBranches(Snapshot sites, RoadTerrainSampler terrain) {
        // Nearest-first by radius, ties by id, so each child can link to sites resolved before it,
        // shelter included.
        List<Site> ordered = sites.sites().values().stream()
                .sorted(Comparator.comparingDouble(Site::radius).thenComparing(site -> site.id().toString()))
                .toList();
        List<Site> resolved = new ArrayList<>();
        List<RoadSegment> tree = new ArrayList<>();
        Map<ResourceLocation, ResourceLocation> parents = new LinkedHashMap<>();
        Map<String, List<RoadSegment>> branches = new LinkedHashMap<>();
        resolved.add(sites.shelter());
        for (Site child : ordered) {
            checkCancellation();
            if (isShelter(child)) continue;
            // Each branch is chosen against the growing tree, so earlier branches shape later
            // ones.
            FiniteAuthoredRoadNetwork.CandidateBranch branch = FiniteAuthoredRoadNetwork.resolveCandidateBranch(
                    sites.seed(), terrain, resolved, tree, child);
            if (branch == null) {
                // One location without a road branch fails the whole resolution.
                throw new PlanningFailure("Authored site " + child.id() + " has no admissible road branch");
            }
            parents.put(child.id(), branch.parent().id());
            branches.put(branch.roadId(), branch.segments());
            // Extending the tree and resolved list makes this child and its road available to the
            // children that follow.
            tree.addAll(branch.segments());
            resolved.add(child);
        }
        // Keeps the original site map and adds only parents and branches.
        return new Snapshot(sites.seed(), sites.origin(), sites.sites(), parents, branches);
    }
}
