/*
 * Decides whether the first instance of three authored mines may be built where the builder
 * proposes, by comparing the proposal with a seed-owned road site. forLevel gets that site from an
 * asynchronous preflight future, cached per server and location; prepare can start the preflight
 * early, and reset drops a server's futures. The two inspect overloads check the primary surface,
 * the facing and the road handoff. Each returns an Admission that carries the expected handoff and
 * facing, so callers can report the mismatch, and startIfAccepted runs work only on acceptance.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.OwnedRoadPlanning;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

final class InitialMineRoadBoundary {

    /**
     * Each key holds one future, kept until reset for its server, so a finished result or a
     * failure is reused by every later call.
     */
    private static final Map<PlanningKey, CompletableFuture<OwnedRoadPlanning.SitePreflight>> PREFLIGHTS =
            new ConcurrentHashMap<>();

    private InitialMineRoadBoundary() {
    }

    /**
     * Returns one of four outcomes. Mines outside the boundary are accepted with no expectations.
     * A running preflight gives PENDING, so callers must ask again later. A failed preflight gives
     * SEED_PLANNING_FAILED. A finished preflight is checked against surface and forward.
     */
    static Admission forLevel(ServerLevel level, AuthoredMineDefinition mine, int instanceNumber,
                              BlockPos surface, Direction forward) {
        Objects.requireNonNull(level, "Initial mine road boundary requires a level");
        if (!appliesTo(mine, instanceNumber)) {
            // Mines outside the boundary are accepted without an expected handoff.
            return Admission.accepted(null, null);
        }
        try {
            OwnedRoadPlanning.SitePreflight seedSite = readySite(level, mine);
            if (seedSite == null) {
                // The preflight is still running.
                return Admission.waiting();
            }
            return inspect(seedSite, surface, forward);
        } catch (CompletionException exception) {
            // join rethrows a failed preflight as CompletionException. The underlying cause is
            // reported, or its simple class name when it has no message.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            return Admission.rejected(Rejection.SEED_PLANNING_FAILED, null, null,
                    cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage());
        }
    }

    /**
     * Starts the preflight before the first forLevel call; repeated calls reuse the existing
     * future through computeIfAbsent. A null mine is ignored.
     */
    static void prepare(ServerLevel level, AuthoredMineDefinition mine) {
        if (mine == null) {
            return;
        }
        ResourceLocation locationId = MineAuthoredLocationDefinitions.definitionId(mine);
        PREFLIGHTS.computeIfAbsent(
                new PlanningKey(level.getServer(), locationId),
                ignored -> OwnedRoadPlanning.prepareSiteAsync(level, locationId)
        );
    }

    /**
     * Also creates the future if prepare was never called, so the first call can return null while
     * the work starts. join runs only once isDone is true, so it does not block.
     */
    static OwnedRoadPlanning.SitePreflight readySite(ServerLevel level, AuthoredMineDefinition mine) {
        ResourceLocation locationId = MineAuthoredLocationDefinitions.definitionId(mine);
        CompletableFuture<OwnedRoadPlanning.SitePreflight> preflight = PREFLIGHTS.computeIfAbsent(
                new PlanningKey(level.getServer(), locationId),
                ignored -> OwnedRoadPlanning.prepareSiteAsync(level, locationId)
        );
        return preflight.isDone() ? preflight.join() : null;
    }

    /**
     * Removes only the entries whose key holds this exact server instance and cancels them without
     * interrupting. Preflights for other servers stay in place.
     */
    static void reset(MinecraftServer server) {
        PREFLIGHTS.entrySet().removeIf(entry -> {
            if (entry.getKey().server() != server) {
                return false;
            }
            entry.getValue().cancel(false);
            return true;
        });
    }

    /**
     * Checks run in a fixed order and the first failure wins: primary surface, then facing, then
     * handoff. Every rejection still reports the expected handoff and facing.
     */
    static Admission inspect(OwnedRoadPlanning.SitePreflight seedSite, BlockPos surface, Direction forward) {
        Objects.requireNonNull(seedSite, "Initial mine seed preflight is required");
        Objects.requireNonNull(surface, "Initial mine surface is required");
        Objects.requireNonNull(forward, "Initial mine facing is required");
        BlockPos expectedHandoff = seedSite.roadApproach();
        Direction expectedFacing = MineGeometry.outward(expectedHandoff, seedSite.primary());
        // The builder surface must be the block right above the primary: a primary at (10,64,20)
        // requires the surface (10,65,20).
        if (!surface.equals(seedSite.primary().above())) {
            return Admission.rejected(Rejection.WRONG_PRIMARY, expectedHandoff, expectedFacing,
                    "builder surface does not equal the seed-owned primary");
        }
        if (!forward.getAxis().isHorizontal() || forward != expectedFacing) {
            return Admission.rejected(Rejection.WRONG_FACING, expectedHandoff, expectedFacing,
                    "builder facing does not equal the seed-owned cardinal facing");
        }
        BlockPos actualHandoff = MineAuthoredLocationProjection.roadHandoff(surface, forward);
        // Only X and Z are compared, so a handoff at a different height still passes.
        if (actualHandoff.getX() != expectedHandoff.getX() || actualHandoff.getZ() != expectedHandoff.getZ()) {
            return Admission.rejected(Rejection.WRONG_HANDOFF, expectedHandoff, expectedFacing,
                    "builder handoff does not equal the seed-owned road terminal");
        }
        return Admission.accepted(expectedHandoff, expectedFacing);
    }

    /**
     * Variant for a site taken from the seed plan. The road approach and the completeness of the
     * road branch are passed in, and the expected facing comes from the site itself.
     */
    static Admission inspect(AuthoredLocationSeedPlan.Site seedSite, BlockPos surface,
                             Direction forward, BlockPos roadApproach, boolean completeBranch) {
        Objects.requireNonNull(seedSite, "Initial mine seed site is required");
        Objects.requireNonNull(surface, "Initial mine surface is required");
        Objects.requireNonNull(forward, "Initial mine facing is required");
        Objects.requireNonNull(roadApproach, "Initial mine road approach is required");
        BlockPos expectedRoadSurface = AuthoredLocationSeedPlan.roadAnchor(seedSite);
        BlockPos expectedHandoff = roadApproach.immutable();
        Direction expectedFacing = MineSurfacePlanner.canonicalOutward(seedSite);
        // Checked first: a site without a complete branch is rejected before surface or facing are
        // looked at.
        if (!completeBranch) {
            return Admission.rejected(Rejection.NO_COMPLETE_BRANCH, expectedHandoff,
                    expectedFacing, "seed site has no complete bounded authored-road branch");
        }
        if (!surface.equals(seedSite.primary().above())) {
            return Admission.rejected(Rejection.WRONG_PRIMARY, expectedHandoff, expectedFacing,
                    "builder surface does not equal the seed-owned primary");
        }
        if (!forward.getAxis().isHorizontal() || forward != expectedFacing) {
            return Admission.rejected(Rejection.WRONG_FACING, expectedHandoff, expectedFacing,
                    "builder facing does not equal the seed-owned cardinal facing");
        }
        BlockPos actualHandoff = MineAuthoredLocationProjection.roadHandoff(surface, forward);
        // Both the builder's handoff and the supplied road approach must share the road anchor's X
        // and Z; either one being off rejects.
        if (actualHandoff.getX() != expectedRoadSurface.getX()
                || actualHandoff.getZ() != expectedRoadSurface.getZ()
                || expectedHandoff.getX() != expectedRoadSurface.getX()
                || expectedHandoff.getZ() != expectedRoadSurface.getZ()) {
            return Admission.rejected(Rejection.WRONG_HANDOFF, expectedHandoff, expectedFacing,
                    "builder handoff does not equal the seed-owned road terminal");
        }
        return Admission.accepted(expectedHandoff, expectedFacing);
    }

    /**
     * Only instance number 1 of these three mines is bounded; later instances and other mines skip
     * the preflight entirely.
     */
    static boolean appliesTo(AuthoredMineDefinition mine, int instanceNumber) {
        return mine != null
                && instanceNumber == 1
                && (mine == AuthoredMineDefinition.OLD_IRON_MINE
                || mine == AuthoredMineDefinition.SILVER_CLAIM
                || mine == AuthoredMineDefinition.STONE_CROWN_RIFT);
    }

    /**
     * Both PENDING and real rejections return rejectedResult without calling the supplier.
     */
    static <T> T startIfAccepted(Admission admission, Supplier<T> admittedWork, T rejectedResult) {
        Objects.requireNonNull(admission, "Initial mine admission is required");
        Objects.requireNonNull(admittedWork, "Initial mine admitted work is required");
        return admission.accepted() ? admittedWork.get() : rejectedResult;
    }

    /**
     * NONE means accepted and PENDING means the preflight has not finished. The other constants
     * name the first check that failed.
     */
    enum Rejection {
        NONE,
        PENDING,
        NO_COMPLETE_BRANCH,
        WRONG_PRIMARY,
        WRONG_FACING,
        WRONG_HANDOFF,
        SEED_PLANNING_FAILED
    }

    record Admission(Rejection rejection, BlockPos expectedHandoff, Direction expectedFacing, String detail) {
        /**
         * A null detail becomes an empty string, and the handoff is stored as an immutable
         * position.
         */
        Admission {
            Objects.requireNonNull(rejection, "Initial mine admission rejection is required");
            detail = detail == null ? "" : detail;
            if (expectedHandoff != null) {
                expectedHandoff = expectedHandoff.immutable();
            }
        }

        static Admission accepted(BlockPos expectedHandoff, Direction expectedFacing) {
            return new Admission(Rejection.NONE, expectedHandoff, expectedFacing, "");
        }

        static Admission waiting() {
            return new Admission(Rejection.PENDING, null, null, "seed-road preflight is running");
        }

        /**
         * Refuses NONE, so a rejection always has a reason.
         */
        static Admission rejected(Rejection rejection, BlockPos expectedHandoff,
                                  Direction expectedFacing, String detail) {
            if (rejection == Rejection.NONE) {
                throw new IllegalArgumentException("Rejected initial mine admission needs a reason");
            }
            return new Admission(rejection, expectedHandoff, expectedFacing, detail);
        }

        boolean accepted() {
            return rejection == Rejection.NONE;
        }

        boolean pending() {
            return rejection == Rejection.PENDING;
        }

        /**
         * For example, "<mine id> rejected by seed-road boundary: WRONG_FACING (builder facing
         * does not equal the seed-owned cardinal facing)"; with a null mine the prefix is "initial
         * mine".
         */
        String failureMessage(AuthoredMineDefinition mine) {
            String prefix = mine == null ? "initial mine" : mine.id().toString();
            return prefix + " rejected by seed-road boundary: " + rejection + " (" + detail + ")";
        }
    }

    /**
     * Pairs the server with the location, so two servers never share a preflight for the same
     * mine.
     */
    private record PlanningKey(MinecraftServer server, ResourceLocation locationId) {
    }
}
