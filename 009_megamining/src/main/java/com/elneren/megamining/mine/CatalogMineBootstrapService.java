/*
 * Drives catalog mine setup from the server tick. After start it waits for two seed-road sites and
 * resumes interrupted builds. Then, every 100 ticks, it picks the first catalog mine needing work.
 * Planning runs on a single background worker, and its result reaches CatalogMineBuildService on a
 * later tick. All state is static and tied to one server: tick resets it when the server changes,
 * and stop cancels pending planning.
 */
package com.elneren.megamining.mine;

import com.elneren.megamining.MegaMining;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/** Supervises background terrain planning and the building of catalog mines. */
public final class CatalogMineBootstrapService {
    /**
     * One daemon, low-priority thread, so at most one planning task runs at a time and it never
     * keeps the JVM alive.
     */
    private static final ExecutorService PLANNER = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "MegaMining catalog planner");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        return worker;
    });

    @Nullable private static MinecraftServer activeServer;
    @Nullable private static AuthoredMineDefinition planningMine;
    @Nullable private static CompletableFuture<MineSurfacePlanner.Site> planning;
    private static int nextCheckTick;
    private static boolean resumePending;

    private CatalogMineBootstrapService() {}

    public static void prepareAfterServerStart(MinecraftServer server) {
        activeServer = server;
        planningMine = null;
        planning = null;
        nextCheckTick = server.getTickCount() + 100;
        resumePending = true;
    }

    public static void stop(MinecraftServer server) {
        // Stopping a server other than the tracked one does nothing.
        if (activeServer != server) return;
        if (planning != null && !planning.isDone()) planning.cancel(true);
        planning = null;
        planningMine = null;
        resumePending = false;
        CatalogMineBuildService.stop(server);
        activeServer = null;
    }

    public static void tick(MinecraftServer server) {
        if (activeServer != server) prepareAfterServerStart(server);
        if (resumePending) {
            try {
                // Until both seed-road sites are ready this returns every tick, so no resume,
                // build ticking or planning happens meanwhile.
                if (InitialMineRoadBoundary.readySite(server.overworld(), AuthoredMineDefinition.SILVER_CLAIM)
                                == null
                        || InitialMineRoadBoundary.readySite(
                                        server.overworld(), AuthoredMineDefinition.STONE_CROWN_RIFT)
                                == null) {
                    return;
                }
            } catch (RuntimeException failure) {
                // A failure clears the pending resume without resuming builds; the periodic scan
                // below can still resume a PREPARING mine.
                MegaMining.LOGGER.error("Catalog mine seed-road planning failed closed before recovery", failure);
                resumePending = false;
                return;
            }
            resumePending = false;
            CatalogMineBuildService.resumeAfterServerStart(server);
        }
        CatalogMineBuildService.tick(server);
        // While a build runs, a finished planning result is left untouched and no new planning
        // starts.
        if (CatalogMineBuildService.busy()) return;

        if (planning != null) {
            if (MineBootstrapProgress.next(true, planning) == MineBootstrapProgress.Action.WAIT) return;
            AuthoredMineDefinition mine = planningMine;
            MineSurfacePlanner.Site site;
            try {
                site = planning.join();
            } catch (CompletionException exception) {
                // A planner exception is recorded on the mine with its cause, and the planning
                // state is cleared.
                MineCatalogData.get(server.overworld())
                        .markFailed(mine, "terrain planning failed: " + exception.getCause());
                planning = null;
                planningMine = null;
                return;
            }
            if (site == null) {
                planning = null;
                planningMine = null;
                MineCatalogData.get(server.overworld()).markFailed(mine, "no safe deterministic site found");
                return;
            }
            CatalogMineBuildService.BeginResult result = CatalogMineBuildService.begin(server, mine, site);
            // BUSY keeps the planned site and mine, so begin is retried on a later tick with the
            // same site.
            if (result == CatalogMineBuildService.BeginResult.BUSY) return;
            planning = null;
            planningMine = null;
            if (result != CatalogMineBuildService.BeginResult.STARTED) {
                MineCatalogData.get(server.overworld()).markFailed(mine, "catalog builder rejected planned site");
            }
            return;
        }

        if (server.getTickCount() < nextCheckTick) return;
        nextCheckTick = server.getTickCount() + 100;
        if (MineWorldData.get(server.overworld()).state() != MineWorldData.State.ACTIVE) return;
        MineCatalogData data = MineCatalogData.get(server.overworld());
        AuthoredMineDefinition next = null;
        // Whichever comes first in catalog order wins. A PREPARING mine resumes its build instead
        // of planning, and the first UNPLANNED mine ends the scan, so later entries go unchecked.
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (mine.legacyOldIron()) continue;
            MineCatalogData.Entry entry = data.entry(mine);
            if (entry.state() == MineCatalogData.State.PREPARING) {
                CatalogMineBuildService.resumeAfterServerStart(server);
                return;
            }
            if (entry.state() == MineCatalogData.State.UNPLANNED) {
                next = mine;
                break;
            }
        }
        if (next == null) return;
        planningMine = next;
        // The lambda needs an effectively final copy because next is reassigned in the loop.
        AuthoredMineDefinition scheduled = next;
        planning = CompletableFuture.supplyAsync(() -> CatalogMinePlanner.find(server, scheduled), PLANNER);
        MegaMining.LOGGER.info("Started deterministic terrain planning for {}", scheduled.id());
    }
}
