/*
 * Holds process-wide registries that content code fills before seeds are planned: seed policies
 * keyed by location id, optional orientation resolvers, terrain formation factories and a set of
 * ids that need prepared geometry. Every registry is read and written under the class lock.
 * Planning code reads them in several ways: require and find fetch a policy, resolve lets a
 * registered resolver change only a candidate's facing, and formedTerrain wraps a terrain sampler
 * so that each site's formation reshapes sampled heights in turn. The nested records check their
 * construction data when they are created, and registerAll keeps dormant gateway slots numbered
 * contiguously from zero.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/** Content-owned construction data for point-of-interest seeds. */
public final class AuthoredLocationSeedPolicy {
    /**
     * Policies by location id; registerAll is the only writer, and insertion order is kept.
     */
    private static final Map<ResourceLocation, Policy> POLICIES =
            new LinkedHashMap<>();
    /**
     * At most one resolver per location id; a second registration for the same id throws.
     */
    private static final Map<ResourceLocation, SiteResolver> RESOLVERS =
            new LinkedHashMap<>();
    /**
     * Ids marked for prepared geometry; marking an id twice has no further effect.
     */
    private static final Set<ResourceLocation> PREPARED_GEOMETRY =
            new HashSet<>();
    /**
     * Formation factories keyed by site id, applied per site by terrainFormation.
     */
    private static final Map<ResourceLocation,
            Function<AuthoredLocationSeedPlan.Site,
                    WildernessTerrainPlan.Formation>> FORMATIONS =
            new LinkedHashMap<>();

    /**
     * The first factory registered for an id wins; a later one throws and leaves the first in
     * place.
     */
    public static synchronized void registerTerrainFormation(
            ResourceLocation id,
            Function<AuthoredLocationSeedPlan.Site, WildernessTerrainPlan
                    .Formation> factory) {
        if (FORMATIONS.putIfAbsent(id, factory) != null) {
            throw new IllegalStateException(
                    "Duplicate terrain formation " + id);
        }
    }

    /**
     * Builds a new formation on every call by applying the factory to this site, while holding the
     * class lock; empty when no factory is registered for the site's id.
     */
    public static synchronized java.util.Optional<WildernessTerrainPlan
            .Formation> terrainFormation(AuthoredLocationSeedPlan.Site site) {
        Function<AuthoredLocationSeedPlan.Site,
                WildernessTerrainPlan.Formation> factory =
                FORMATIONS.get(site.id());
        return factory == null ? java.util.Optional.empty() :
                java.util.Optional.of(factory.apply(site));
    }

    /**
     * Collects formations in the iteration order of the sites and skips sites without a factory.
     * The order matters, because each formation receives the height produced by the one before it.
     */
    static RoadTerrainSampler formedTerrain(
            RoadTerrainSampler original,
            java.util.Collection<AuthoredLocationSeedPlan.Site> sites) {
        java.util.List<WildernessTerrainPlan.Formation> formations =
                sites.stream().flatMap(site -> terrainFormation(site).stream())
                        .toList();
        return formedTerrain(original, formations);
    }

    static RoadTerrainSampler formedTerrain(
            RoadTerrainSampler original,
            List<WildernessTerrainPlan.Formation> formations) {
        // With nothing to apply, the original sampler is returned unwrapped, so sampling is
        // unchanged.
        if (formations.isEmpty()) return original;
        return new RoadTerrainSampler() {
            @Override
            public TerrainSample sample(double x, double z) {
                TerrainSample raw = original.sample(x, z);
                double height = raw.height();
                double solid = raw.solidHeight();
                // Surface height and solid height are folded separately through the same chain of
                // formations, in list order.
                for (WildernessTerrainPlan.Formation formation : formations) {
                    height = formation.formHeight(height, x, z);
                    solid = formation.formHeight(solid, x, z);
                }
                // Solid height is capped at surface height. For example, a formed height of 64
                // with a formed solid of 66 is reported as solid 64.
                return new TerrainSample(
                        height, raw.continentalness(),
                        Math.min(height, solid));
            }

            @Override
            public double continentalness(double x, double z) {
                // Continentalness passes through untouched by formations.
                return original.continentalness(x, z);
            }

            @Override
            public boolean isDryStructureSite(double x, double z) {
                // A column counts as dry if any formation covers it fully. Without a mask, that
                // means its weight is exactly 1.0, so 0.99 does not count. With a mask, it depends
                // on whether the mask has a surface there. Otherwise the original sampler decides.
                return formations.stream().anyMatch(f -> f.mask() == null
                        ? f.weight(x, z) == 1.0 : f.mask().hasSurface(x, z))
                        || original.isDryStructureSite(x, z);
            }
        };
    }

    private AuthoredLocationSeedPolicy() {
    }

    /** Chooses the orientation for one authored seed. */
    @FunctionalInterface
    public interface SiteResolver {
        /** Adjusts only the candidate's orientation. */
        Optional<AuthoredLocationSeedPlan.Site> resolve(
                AuthoredLocationSeedPlan.Site candidate, RoadOrigin origin,
                RoadTerrainSampler terrain);
    }

    /**
     * Both arguments are null-checked before insertion; a duplicate id throws and keeps the first
     * resolver.
     */
    public static synchronized void registerResolver(
            ResourceLocation id, SiteResolver resolver) {
        if (RESOLVERS.putIfAbsent(
                java.util.Objects.requireNonNull(id),
                java.util.Objects.requireNonNull(resolver)) != null) {
            throw new IllegalStateException(
                    "Duplicate authored geometry resolver for " + id);
        }
    }

    /** Marks a location as requiring prepared geometry. */
    public static synchronized void registerPreparedGeometry(
            ResourceLocation id) {
        PREPARED_GEOMETRY.add(java.util.Objects.requireNonNull(id));
    }

    /**
     * Ids that were never marked return false.
     */
    public static synchronized boolean requiresPreparedGeometry(
            ResourceLocation id) {
        return PREPARED_GEOMETRY.contains(id);
    }

    /**
     * Returns the candidate, possibly with a new facing, or empty when a resolver rejects it.
     */
    static Optional<AuthoredLocationSeedPlan.Site> resolve(
            AuthoredLocationSeedPlan.Site candidate,
            RoadOrigin origin,
            RoadTerrainSampler terrain) {
        SiteResolver resolver;
        // Only the map lookup happens under the lock; the resolver itself runs without holding it.
        synchronized (AuthoredLocationSeedPolicy.class) {
            resolver = RESOLVERS.get(candidate.id());
        }
        // Without a registered resolver, the candidate is accepted unchanged.
        Optional<AuthoredLocationSeedPlan.Site> result = resolver == null
                ? Optional.of(candidate)
                : resolver.resolve(candidate, origin, terrain);
        // A rejected, empty result skips the check. A present result must keep the same id,
        // primary, radius and angle; any other field may differ.
        result.ifPresent(site -> {
            if (!site.id().equals(candidate.id())
                    || !site.primary().equals(candidate.primary())
                    || site.radius() != candidate.radius()
                    || site.angle() != candidate.angle()) {
                throw new IllegalStateException(
                        "Geometry resolver may choose facing, not replace " +
                                "candidate identity");
            }
        });
        return result;
    }

    public record Policy(
            ResourceLocation locationId,
            int minimumRadius,
            int maximumRadius,
            boolean fixedAtEarlyReservation,
            int roadOffsetX,
            int roadOffsetZ,
            int dormantGatewaySlot,
            SiteSurfaceProfile surfaceProfile,
            RoadTerminalProfile roadTerminal
    ) {
        /**
         * Explicit canonical constructor, so every copy made by the with-methods is validated
         * again.
         */
        public Policy(
                ResourceLocation locationId,
                int minimumRadius,
                int maximumRadius,
                boolean fixedAtEarlyReservation,
                int roadOffsetX,
                int roadOffsetZ,
                int dormantGatewaySlot,
                SiteSurfaceProfile surfaceProfile,
                RoadTerminalProfile roadTerminal) {
            java.util.Objects.requireNonNull(
                    locationId, "Seed-policy location id is required");
            java.util.Objects.requireNonNull(
                    surfaceProfile, "Seed-policy surface profile is required");
            java.util.Objects.requireNonNull(
                    roadTerminal, "Seed-policy road terminal is required");
            // Allows a minimum of zero and a minimum equal to the maximum, which gives a single
            // fixed radius.
            if (minimumRadius < 0 || maximumRadius < minimumRadius) {
                throw new IllegalArgumentException(
                        "Invalid authored seed radius range");
            }
            // A slot of -1 means the location is not a dormant gateway; lower values are rejected.
            if (dormantGatewaySlot < -1) {
                throw new IllegalArgumentException(
                        "Invalid dormant gateway slot");
            }
            // The slot and the flag must agree in both directions. An early-fixed policy with slot
            // -1 throws, and so does a slot of 0 on a policy that is not early-fixed.
            if ((dormantGatewaySlot >= 0) != fixedAtEarlyReservation) {
                throw new IllegalArgumentException(
                        "Only early-fixed locations may own dormant " +
                                "gateway slots");
            }
            this.locationId = locationId;
            this.minimumRadius = minimumRadius;
            this.maximumRadius = maximumRadius;
            this.fixedAtEarlyReservation = fixedAtEarlyReservation;
            this.roadOffsetX = roadOffsetX;
            this.roadOffsetZ = roadOffsetZ;
            this.dormantGatewaySlot = dormantGatewaySlot;
            this.surfaceProfile = surfaceProfile;
            this.roadTerminal = roadTerminal;
        }

        /**
         * Returns a copy with only the surface profile replaced; the receiver is unchanged.
         */
        public Policy withSurfaceProfile(SiteSurfaceProfile profile) {
            return new Policy(
                    locationId, minimumRadius, maximumRadius,
                    fixedAtEarlyReservation, roadOffsetX, roadOffsetZ,
                    dormantGatewaySlot,
                    java.util.Objects.requireNonNull(
                            profile, "Surface profile is required"),
                    roadTerminal);
        }

        /**
         * Returns a copy with only the road terminal replaced.
         */
        public Policy withRoadTerminal(RoadTerminalProfile terminal) {
            return new Policy(locationId, minimumRadius, maximumRadius,
                    fixedAtEarlyReservation, roadOffsetX, roadOffsetZ,
                    dormantGatewaySlot, surfaceProfile,
                    java.util.Objects.requireNonNull(
                            terminal, "Road terminal is required"));
        }
    }

    public record SiteSurfaceProfile(
            List<ProbeOffset> reliefProbes,
            double maximumRelief,
            List<DryRequirement> dryRequirements
    ) {
        public SiteSurfaceProfile(
                List<ProbeOffset> reliefProbes,
                double maximumRelief,
                List<DryRequirement> dryRequirements) {
            // Copies are made before validation, so the checks and the stored fields see the same
            // immutable lists.
            reliefProbes = List.copyOf(reliefProbes);
            dryRequirements = List.copyOf(dryRequirements);
            // At least one relief probe and a finite, non-negative relief limit are required; the
            // list of dry requirements may be empty.
            if (reliefProbes.isEmpty() || !Double.isFinite(maximumRelief)
                    || maximumRelief < 0.0) {
                throw new IllegalArgumentException(
                        "Surface compatibility must have finite probes");
            }
            this.reliefProbes = reliefProbes;
            this.maximumRelief = maximumRelief;
            this.dryRequirements = dryRequirements;
        }

        /**
         * A single centre probe with zero allowed relief and no dry checks.
         */
        public static SiteSurfaceProfile terrainForming() {
            return new SiteSurfaceProfile(
                    List.of(new ProbeOffset(0, 0)), 0.0, List.of());
        }

        /**
         * Radius 40 with step 20 gives offsets -40, -20, 0, 20 and 40 on each axis, which makes 25
         * probes with relief up to 8 and no dry check.
         */
        public static SiteSurfaceProfile standard() {
            return flatSquare(40, 20, 8.0, false);
        }

        public static SiteSurfaceProfile flatSquare(
                int radius,
                int step,
                double maximumRelief,
                boolean requireDry) {
            // When dryness is required, the same probes form one requirement at 100 percent.
            List<ProbeOffset> probes = squareOffsets(radius, step);
            return new SiteSurfaceProfile(
                    probes,
                    maximumRelief,
                    requireDry
                            ? List.of(new DryRequirement(probes, 100))
                            : List.of());
        }

        /**
         * Returns a new profile with the requirement appended; the existing requirements are kept.
         */
        public SiteSurfaceProfile withDryRequirement(
                DryRequirement requirement) {
            ArrayList<DryRequirement> requirements =
                    new ArrayList<>(dryRequirements);
            requirements.add(java.util.Objects.requireNonNull(
                    requirement, "Dry requirement is required"));
            return new SiteSurfaceProfile(
                    reliefProbes, maximumRelief, requirements);
        }
    }

    public record DryRequirement(
            List<ProbeOffset> probes,
            int minimumDryPercent) {
        public DryRequirement(
                List<ProbeOffset> probes, int minimumDryPercent) {
            probes = List.copyOf(probes);
            // The percentage must lie between 1 and 100 inclusive, so 0 is rejected.
            if (probes.isEmpty()
                    || minimumDryPercent < 1
                    || minimumDryPercent > 100) {
                throw new IllegalArgumentException(
                        "Dry requirement must have probes and a percentage");
            }
            this.probes = probes;
            this.minimumDryPercent = minimumDryPercent;
        }

        public static DryRequirement square(
                int radius, int step, int minimumDryPercent) {
            return new DryRequirement(
                    squareOffsets(radius, step), minimumDryPercent);
        }
    }

    public record ProbeOffset(int x, int z) {
    }

    public record RoadTerminalProfile(
            TerminalMode mode,
            int offsetX,
            int offsetZ,
            int clearance,
            int protectedRadius,
            int minimumRight,
            int maximumRight,
            int minimumAhead,
            int maximumAhead) {
        public RoadTerminalProfile(
                TerminalMode mode,
                int offsetX,
                int offsetZ,
                int clearance,
                int protectedRadius,
                int minimumRight,
                int maximumRight,
                int minimumAhead,
                int maximumAhead) {
            java.util.Objects.requireNonNull(
                    mode, "Road terminal mode is required");
            // Clearance and protected radius must be non-negative, and each range must be ordered.
            // The offsets are unrestricted and may be negative.
            if (clearance < 0 || protectedRadius < 0
                    || minimumRight > maximumRight
                    || minimumAhead > maximumAhead) {
                throw new IllegalArgumentException(
                        "Invalid road terminal geometry");
            }
            this.mode = mode;
            this.offsetX = offsetX;
            this.offsetZ = offsetZ;
            this.clearance = clearance;
            this.protectedRadius = protectedRadius;
            this.minimumRight = minimumRight;
            this.maximumRight = maximumRight;
            this.minimumAhead = minimumAhead;
            this.maximumAhead = maximumAhead;
        }

        /**
         * A fixed terminal at offset zero with no protected radius, so hasProtectedFootprint is
         * false.
         */
        public static RoadTerminalProfile none() {
            return new RoadTerminalProfile(
                    TerminalMode.FIXED, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        public static RoadTerminalProfile fixed(
                int offsetX, int offsetZ, int protectedRadius) {
            return new RoadTerminalProfile(
                    TerminalMode.FIXED, offsetX, offsetZ, 0,
                    protectedRadius, 0, 0, 0, 0);
        }

        /**
         * No offsets and no cardinal ranges; only the clearance and the protected radius apply.
         */
        public static RoadTerminalProfile towardShelter(
                int clearance, int protectedRadius) {
            return new RoadTerminalProfile(
                    TerminalMode.TOWARD_SHELTER, 0, 0, clearance,
                    protectedRadius, 0, 0, 0, 0);
        }

        /**
         * The protected radius is 0, but this mode still reports a protected footprint.
         */
        public static RoadTerminalProfile cardinalTowardShelter(
                int clearance,
                int minimumRight,
                int maximumRight,
                int minimumAhead,
                int maximumAhead) {
            return new RoadTerminalProfile(
                    TerminalMode.CARDINAL_TOWARD_SHELTER, 0, 0, clearance,
                    0, minimumRight, maximumRight, minimumAhead, maximumAhead);
        }

        /**
         * True when the protected radius is positive, or for the cardinal mode whatever its
         * radius.
         */
        public boolean hasProtectedFootprint() {
            return protectedRadius > 0
                    || mode == TerminalMode.CARDINAL_TOWARD_SHELTER;
        }
    }

    public enum TerminalMode {
        FIXED,
        TOWARD_SHELTER,
        CARDINAL_TOWARD_SHELTER
    }

    /**
     * Walks a grid from -radius in steps of the given size. The last value may fall short of
     * +radius, and zero may be skipped. For example, radius 5 with step 3 gives -5, -2, 1 and 4 on
     * each axis, which is 16 offsets plus the added centre, 17 in all. Radius 0 gives only the
     * centre.
     */
    private static List<ProbeOffset> squareOffsets(int radius, int step) {
        if (radius < 0 || step < 1) {
            throw new IllegalArgumentException(
                    "Probe square radius and step are invalid");
        }
        ArrayList<ProbeOffset> result = new ArrayList<>();
        for (int x = -radius; x <= radius; x += step) {
            for (int z = -radius; z <= radius; z += step) {
                result.add(new ProbeOffset(x, z));
            }
        }
        // The centre is always included, since a step that does not divide the radius would skip
        // it.
        if (result.stream().noneMatch(
                offset -> offset.x() == 0 && offset.z() == 0)) {
            result.add(new ProbeOffset(0, 0));
        }
        return List.copyOf(result);
    }

    /**
     * Registers a single policy through the same checks as a batch.
     */
    public static synchronized void register(Policy policy) {
        registerAll(List.of(policy));
    }

    /** Adds new policies; an identical re-registration is accepted, a conflicting one throws. */
    public static synchronized void registerAll(
            Collection<Policy> contribution) {
        // A null or empty contribution is rejected before anything is stored.
        Objects.requireNonNull(contribution,
                "Seed-policy contribution is required");
        if (contribution.isEmpty()) {
            throw new IllegalArgumentException(
                    "Seed-policy contribution must not be empty");
        }
        for (Policy policy : contribution) {
            Objects.requireNonNull(policy, "Seed policy is required");
            // The first policy for an id is kept; a later one is only compared against it.
            Policy previous = POLICIES.putIfAbsent(
                    policy.locationId(), policy);
            // Spacing is registered only when a dormant gateway id is first inserted, so an
            // identical re-registration does not register it again.
            if (previous == null && policy.dormantGatewaySlot() >= 0) {
                LocationSiteSpacing.register(
                        policy.locationId(),
                        site -> LocationSiteSpacing.Area.around(
                                site.primary(), 6));
            }
            // Compared with record equality, so a re-registration must match in every field,
            // including both profiles.
            if (previous != null && !previous.equals(policy)) {
                throw new IllegalStateException(
                        "Conflicting authored seed policy for "
                                + policy.locationId());
            }
        }
        // Checks the slots of all registered policies, not only the new ones. Existing slots {0,
        // 1} plus a new 3 give [0, 1, 3], which fails at index 2. Duplicate slots [0, 0] fail at
        // index 1.
        validateDormantSlots(POLICIES.values());
    }

    /**
     * Throws when no policy exists for the id; find gives the same lookup as an Optional.
     */
    public static synchronized Policy require(
            ResourceLocation locationId) {
        Policy policy = POLICIES.get(Objects.requireNonNull(
                locationId, "Location id is required"));
        if (policy == null) {
            throw new IllegalStateException(
                    "Point-of-interest has no content-owned seed policy: "
                            + locationId);
        }
        return policy;
    }

    static synchronized Optional<Policy> find(ResourceLocation locationId) {
        return Optional.ofNullable(POLICIES.get(
                Objects.requireNonNull(locationId, "Location id is required")));
    }

    /**
     * Reports every missing id at once, without duplicates and sorted by string, so the message is
     * the same for any input order. A null id throws.
     */
    public static synchronized void requireCoverage(
            Collection<ResourceLocation> locationIds) {
        Objects.requireNonNull(locationIds,
                "Point-of-interest inventory is required");
        List<ResourceLocation> missing = locationIds.stream()
                .map(id -> Objects.requireNonNull(id,
                        "Point-of-interest id is required"))
                .distinct()
                .filter(id -> !POLICIES.containsKey(id))
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
        if (!missing.isEmpty()) {
            throw new IllegalStateException(
                    "Point-of-interest seed policies are missing: "
                            + missing);
        }
    }

    /** Dormant gateway location ids ordered by slot number. */
    public static synchronized List<ResourceLocation>
            dormantGatewayIds() {
        // Once slots have passed validation, each id's list index equals its slot.
        return POLICIES.values().stream()
                .filter(policy -> policy.dormantGatewaySlot() >= 0)
                .sorted(Comparator.comparingInt(
                        Policy::dormantGatewaySlot))
                .map(Policy::locationId)
                .toList();
    }

    /** Ordinary site: standard surface profile and no road terminal. */
    public static Policy ordinary(
            ResourceLocation locationId,
            int minimumRadius,
            int maximumRadius) {
        // Not early-fixed and with slot -1, which the constructor requires for a policy without a
        // gateway slot.
        return new Policy(locationId, minimumRadius, maximumRadius,
                false, 0, 0, -1, SiteSurfaceProfile.standard(),
                RoadTerminalProfile.none());
    }

    /** Dormant gate: early-fixed, dry flat square and a terminal toward shelter. */
    public static Policy dormantGateway(
            ResourceLocation locationId,
            int minimumRadius,
            int maximumRadius,
            int slot) {
        // Offsets -6, -3, 0, 3 and 6 on each axis give 25 probes. All of them must be dry, with
        // relief up to 3, and the terminal has clearance 8 and protected radius 7. The slot must
        // be 0 or more, since the policy is early-fixed.
        return new Policy(locationId, minimumRadius, maximumRadius,
                true, 0, 0, slot,
                SiteSurfaceProfile.flatSquare(6, 3, 3.0, true),
                RoadTerminalProfile.towardShelter(8, 7));
    }

    private static void validateDormantSlots(
            Collection<Policy> policies) {
        List<Integer> slots = policies.stream()
                .map(Policy::dormantGatewaySlot)
                .filter(slot -> slot >= 0)
                .sorted()
                .toList();
        for (int index = 0; index < slots.size(); index++) {
            // The Integer is unboxed, so values are compared, not references.
            if (slots.get(index) != index) {
                throw new IllegalStateException(
                        "Dormant gateway slots must be contiguous from "
                                + "zero: " + slots);
            }
        }
    }
}
