/*
 * Drives the one-time automatic binding of the Old Iron Mine from server ticks.
 * prepareAfterServerStart resets the static per-server state and delays the search by 40 ticks.
 * After that, each tickNewWorld call first resumes earlier builds once the mine's road boundary
 * site is ready. It then asks MineBootstrapProgress whether to start, wait or collect a plan.
 * Plans come from MineSurfacePlanner on a single background thread, and the finished site goes to
 * MineBuildService.create, while planning failures are recorded in MineWorldData as terminal. All
 * state is static and tied to one tracked server, and stop cancels an unfinished plan and forgets
 * that server.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.world.road.OwnedRoadPlanning;
import com.elneren.megamining.MegaMining;
import com.elneren.megastart.api.StarterShelterApi;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Performs the one-time automatic materialization of the Old Iron Mine. */
public final class MineBootstrapService {
    private MineBootstrapService() {
    }

    /**
     * A single thread means at most one site plan runs at once. Daemon status keeps it from
     * holding the JVM open, and minimum priority makes it yield to the server thread.
     */
    private static final ExecutorService PLANNER = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "MegaMining initial mine planner");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        return worker;
    });
    /**
     * At 20 ticks per second this is roughly two seconds after the server is prepared.
     */
    private static final int SEARCH_START_DELAY_TICKS = 40;
    private static final int STATUS_INTERVAL_TICKS = 20;

    /**
     * Compared by identity against the server passed to each call; every other static field
     * describes this server only.
     */
    @Nullable
    private static MinecraftServer activeServer;
    private static int searchAllowedAtTick;
    private static long searchStartedNanos;
    private static boolean resumePending;
    private static boolean waitingLogged;
    private static boolean freshWorldRequiredLogged;
    @Nullable
    private static CompletableFuture<MineSurfacePlanner.Site> planning;

    public static void prepareAfterServerStart(MinecraftServer server) {
        activeServer = server;
        // For example, preparing at tick 100 allows the search from tick 140 onward.
        searchAllowedAtTick = server.getTickCount() + SEARCH_START_DELAY_TICKS;
        resumePending = true;
        clearSearch();
        waitingLogged = false;
        freshWorldRequiredLogged = false;
        planning = null;
    }

    public static void stop(MinecraftServer server) {
        // Calls for a server other than the tracked one are ignored, so a stale stop cannot wipe a
        // newer server's state.
        if (activeServer != server) {
            return;
        }
        clearSearch();
        if (planning != null && !planning.isDone()) {
            // cancel(false) does not interrupt the planner thread, and clearing the reference
            // below means any late result is never read.
            planning.cancel(false);
        }
        planning = null;
        activeServer = null;
        resumePending = false;
        waitingLogged = false;
        freshWorldRequiredLogged = false;
    }

    public static void tickNewWorld(MinecraftServer server) {
        // A new or unseen server is prepared here, so it still gets the start delay even if
        // prepareAfterServerStart was not called for it.
        if (activeServer != server) {
            prepareAfterServerStart(server);
        }
        if (server.getTickCount() < searchAllowedAtTick) {
            return;
        }

        // The resume step runs once per prepared server. A null readySite means the boundary is
        // not ready yet and the whole call retries later, while an exception records a terminal
        // failure and skips the resume.
        if (resumePending) {
            try {
                if (InitialMineRoadBoundary.readySite(server.overworld(), AuthoredMineDefinition.OLD_IRON_MINE) == null) {
                    return;
                }
            } catch (RuntimeException failure) {
                MineWorldData.get(server.overworld()).markFailed(
                    "seed-owned mine planning failed: " + failure.getMessage());
                MegaMining.LOGGER.error(
                    "Old Iron Mine entered terminal fail-closed planning state", failure);
                resumePending = false;
                return;
            }
            resumePending = false;
            MineBuildService.resumeAfterServerStart(server);
        }

        ServerLevel level = server.overworld();
        MineWorldData data = MineWorldData.get(level);
        // An ACTIVE mine is already bound, so no planning is needed.
        if (data.state() == MineWorldData.State.ACTIVE) {
            return;
        }
        MineBootstrapProgress.Action progress = MineBootstrapProgress.next(
            data.state() == MineWorldData.State.UNBOUND, planning);
        if (progress == MineBootstrapProgress.Action.UNNEEDED) {
            clearSearch();
            return;
        }
        if (progress == MineBootstrapProgress.Action.START) {
            OwnedRoadPlanning.SitePreflight preflight = InitialMineRoadBoundary.readySite(
                level, AuthoredMineDefinition.OLD_IRON_MINE);
            BlockPos shelter = StarterShelterApi.readyShelter(level)
                .map(StarterShelterApi.Shelter::anchor).orElse(null);
            // Both the road site preflight and the starter shelter anchor must exist; otherwise
            // nothing starts and the next call checks again.
            if (preflight == null || shelter == null) {
                return;
            }
            // Site planning runs on the planner thread, off the server tick.
            planning = CompletableFuture.supplyAsync(
                () -> MineSurfacePlanner.siteAtOwnedSeed(level, preflight, shelter), PLANNER);
            // Timestamp used only for the elapsed time in the success log.
            searchStartedNanos = System.nanoTime();
            waitingLogged = false;
            return;
        }
        if (progress == MineBootstrapProgress.Action.WAIT) {
            return;
        }

        MineSurfacePlanner.Site plannedSite;
        try {
            // Reaching here means progress was none of UNNEEDED, START or WAIT. join rethrows a
            // planner exception wrapped in CompletionException, so the unwrapped cause is logged
            // while the wrapper's message goes into the failure reason.
            plannedSite = planning.join();
        } catch (CompletionException failure) {
            Throwable cause = failure.getCause() == null ? failure : failure.getCause();
            data.markFailed("seed-owned mine planning failed: " + failure.getMessage());
            MegaMining.LOGGER.error("Old Iron Mine entered terminal fail-closed planning state",
                cause);
            planning = null;
            clearSearch();
            return;
        }
        planning = null;
        // A null site is a definite planning answer rather than an error, and it is also treated
        // as terminal.
        if (plannedSite == null) {
            data.markFailed("Old Iron seed site cannot support its canonical surface-to-interior drive");
            MegaMining.LOGGER.error("Old Iron Mine entered terminal fail-closed state because "
                + "its exact seed-owned site cannot support the mine drive");
            clearSearch();
            return;
        }
        waitingLogged = false;
        MineBuildService.CreateResult result = MineBuildService.create(level, plannedSite);
        // planning is already null, so on BUSY the joined site is dropped and a later call goes
        // back through MineBootstrapProgress with no plan.
        if (result == MineBuildService.CreateResult.BUSY) {
            return;
        }
        // Any result other than STARTED or BUSY is stored by name as the failure reason.
        if (result != MineBuildService.CreateResult.STARTED) {
            data.markFailed("automatic new-world bootstrap returned " + result);
            clearSearch();
            return;
        }
        // Nanoseconds to milliseconds, for example 2_500_000_000 ns gives 2500 ms.
        long elapsedMillis = (System.nanoTime() - searchStartedNanos) / 1_000_000L;
        MegaMining.LOGGER.info("Bound Old Iron Mine to seed-owned site {} driving {} "
                + "(terrain score {}, cover policy {}, {} ms)",
            plannedSite.surfaceAnchor().toShortString(), plannedSite.forward(),
            plannedSite.terrainScore(), plannedSite.placementPolicy(), elapsedMillis);
        clearSearch();
    }

    /**
     * Only the search start time is reset; planning and the log flags are handled by callers.
     */
    private static void clearSearch() {
        searchStartedNanos = 0;
    }

}
