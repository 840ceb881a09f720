/*
 * Wires overworld loading and server shutdown to the authored-site, gateway, prepared-worldgen and
 * RoadArchitect services, and records player block edits so generated road sections leave those
 * columns alone. On overworld load it seals the location catalog, opens a load-progress session
 * and, depending on whether physical roads are enabled, either hands a background site-only
 * resolution to RoadArchitect or starts a full road resolution that moves the progress session
 * through its stages. Shutdown runs in two passes: services are stopped while the server is
 * stopping, and their per-server state is cleared once it has stopped. Block placement and
 * breaking only matter while RoadArchitect is enabled for the level.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.world.gateway.DormantGatewayService;
import com.elneren.megacore.world.loading.WorldLoadProgress;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Server lifecycle for independent authored sites and local-section generation.
 */
public final class AuthoredRoadPlanLifecycle {
    private AuthoredRoadPlanLifecycle() { }

    /**
     * Load and stopped handlers run at LOWEST priority, after other listeners of those events; the
     * stopping handler runs at HIGHEST, before them. The tickers and block handlers use the
     * default priority.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AuthoredRoadPlanLifecycle::onLevelLoad);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AuthoredRoadPlanLifecycle::onServerStopping);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AuthoredRoadPlanLifecycle::onServerStopped);
        // The gateway ticker is registered regardless of road mode.
        NeoForge.EVENT_BUS.addListener(DormantGatewayService::tick);
        NeoForge.EVENT_BUS.addListener(PreparedLocationWorldgen::tick);
        NeoForge.EVENT_BUS.addListener(RoadArchitectBridge::onTick);
        NeoForge.EVENT_BUS.addListener(AuthoredRoadPlanLifecycle::onPlayerPlace);
        NeoForge.EVENT_BUS.addListener(AuthoredRoadPlanLifecycle::onPlayerBreak);
    }

    private static void onLevelLoad(LevelEvent.Load event) {
        // Only the server-side overworld triggers setup; client levels and other dimensions return
        // here, so nothing below runs for them.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(Level.OVERWORLD)) {
            return;
        }
        // Seal the catalog before any site plan is built.
        AuthoredLocationCatalog.seal();

        WorldLoadProgress.Session loading = WorldLoadProgress.begin(level.getServer());
        RandomState noise = level.getChunkSource().randomState();
        // The branches handle failure differently: here a synchronous failure while starting
        // RoadArchitect or the gateway service fails the load session and is rethrown, while a
        // failure of the background resolution is only logged.
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            // Sites resolve in the background; RoadArchitect consumes the future.
            CompletableFuture<AuthoredLocationSeedPlan.SiteOnlyResolution>
                    sites = AuthoredLocationSeedPlan.siteOnlyResolutionAsync(
                            level.getSeed(),
                            OwnedRoadOriginResolver.resolve(noise),
                            OwnedRoadTerrain.forLevel(level),
                            loading)
                    .whenComplete((resolution, failure) -> {
                        // A cancelled resolution is not reported; any other failure is logged but
                        // does not fail the load session.
                        if (failure != null && !(failure instanceof CancellationException)) {
                            MegaCore.LOGGER.error("Authored site-only prewarm failed", failure); }
                    });
            // Catching Error as well as RuntimeException means any throwable from startup marks
            // the session failed before it is rethrown unchanged.
            try {
                RoadArchitectBridge.start(level, sites);
                DormantGatewayService.start(level);
            } catch (RuntimeException | Error failure) {
                loading.fail();
                throw failure;
            }
            MegaCore.LOGGER.info(
                    "Legacy owned roads disabled; independent authored sites feed RoadArchitect local-section roads");
            return;
        }
        // The stage is set to SITES before the resolution is launched; the completion callback
        // then either fails the session or advances it to SPAWN.
        loading.stage(WorldLoadProgress.Phase.SITES, -1, "loading.megacore.sites");
        AuthoredLocationSeedPlan.resolutionAsync(
                level.getSeed(),
                OwnedRoadOriginResolver.resolve(noise),
                OwnedRoadTerrain.forLevel(level))
                .whenComplete((resolution, failure) -> {
                    if (failure != null) {
                        loading.fail();
                        MegaCore.LOGGER.error("Authored road prewarm failed", failure);
                    } else {
                        loading.stage(WorldLoadProgress.Phase.SPAWN, -1,
                                "loading.megacore.spawn");
                    }
                });
        // The gateway service is started at once, without waiting for the resolution future to
        // complete.
        DormantGatewayService.start(level);
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        PreparedLocationWorldgen.stop(event.getServer());
        DormantGatewayService.stop(event.getServer());
        RoadArchitectBridge.stop();
    }

    /**
     * OwnedRoadTerrain is cleared last, after AuthoredLocationSeedPlan.clear has looked up the
     * overworld terrain through it.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        WorldLoadProgress.clear(event.getServer());
        PreparedLocationWorldgen.clear(event.getServer());
        AuthoredLocationSeedPlan.clear(OwnedRoadTerrain.forLevel(event.getServer().overworld()));
        RoadArchitectBridge.clear();
        DormantGatewayService.clear(event.getServer());
        OwnedRoadTerrain.clear(event.getServer());
    }

    /**
     * Only player placements count. For a multi-place event each replaced snapshot's position is
     * preserved, so every affected column is recorded, not only the event's main position.
     */
    private static void onPlayerPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof Player)
                || !(event.getLevel() instanceof ServerLevel level)
                || !RoadArchitectBridge.enabled(level)) return;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            multi.getReplacedBlockSnapshots().forEach(snapshot ->
                    preserve(level, snapshot.getPos())
            );
        } else {
            preserve(level, event.getPos());
        }
    }

    /**
     * Unlike placement, no check of the breaking entity is made here.
     */
    private static void onPlayerBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && RoadArchitectBridge.enabled(level)) {
            preserve(level, event.getPos());
        }
    }

    /**
     * Only X and Z are passed, so the whole column is marked. Both callers check enabled(level)
     * first, so ready(level) is reached only while RoadArchitect is enabled for that level.
     */
    private static void preserve(ServerLevel level, BlockPos pos) {
        RoadArchitectBridge.ready(level).sections.preservePlayerColumn(
                pos.getX(), pos.getZ());
    }
}
