/*
 * Runs an opt-in end-to-end check, switched on by a system property, that the first dormant
 * gateway site generated and a road reaches it. On server start it arms a deadline and prepares
 * the world. Every 20 ticks it loads the chunks around slot 0, checks the reserved envelope, looks
 * up the planned road network near the anchor and scans the terrain for placed road surface. When
 * enough road blocks lie close to the anchor it logs a pass line, releases the chunks and halts
 * the server; until then each check returns and retries. preload and deadline are static state
 * shared by both listeners.
 */
package com.elneren.megacore.world.gateway;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.testing.SmokeDeadline;
import com.elneren.megacore.world.road.RoadAccessPoint;
import com.elneren.megacore.world.road.RoadNetworkService;
import com.elneren.megacore.world.road.RoadNetworkSnapshot;
import com.elneren.megacore.world.road.WorldRoadFeature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DormantGatewaySmokeEvents {
    private static final String ENABLE_PROPERTY = "megacore.dormantGatewaySmoke";
    /**
     * 4 chunks each way gives a 9 by 9 square of 81 chunks centred on the site chunk.
     */
    private static final int CHUNK_RADIUS = 4;
    /**
     * Blocks each way from the anchor, so the scan covers 129 by 129 columns.
     */
    private static final int PHYSICAL_SCAN_RADIUS = 64;
    /**
     * The closest placed road block must lie within this horizontal distance of the anchor.
     */
    private static final double MAXIMUM_LAST_MILE_DISTANCE = 22.0;
    private static AuthoredLocationChunkService.PreloadHandle preload;
    private static SmokeDeadline deadline;

    private DormantGatewaySmokeEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DormantGatewaySmokeEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(DormantGatewaySmokeEvents::onTick);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // Boolean.getBoolean is true only when the property reads "true" (any case); otherwise
        // both listeners do nothing.
        if (!Boolean.getBoolean(ENABLE_PROPERTY)) {
            return;
        }
        // Cleared so that the first sampled tick requests a fresh preload.
        preload = null;
        deadline = new SmokeDeadline("dormant gateway physical completion", event.getServer().getTickCount(), 7_200L);
        SmokeActions.prepareWorld(event.getServer());
    }

    private static void onTick(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean(ENABLE_PROPERTY)) {
            return;
        }
        // Fed on every tick, before the 20-tick throttle, so the deadline also sees the ticks the
        // checks skip.
        deadline.ready(false, event.getServer().getTickCount());
        if (event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        ServerLevel level = event.getServer().overworld();
        // With no slot-0 site yet, the check just waits for a later pass.
        DormantGatewayWorldgen.Site site = DormantGatewayWorldgen.site(level, 0).orElse(null);
        if (site == null) {
            return;
        }
        List<ChunkPos> chunks = square(site.chunk(), CHUNK_RADIUS);
        // The first sampled tick only requests the preload; the checks begin once its future
        // completes on a later pass.
        if (preload == null) {
            preload = AuthoredLocationChunkService.preload(level, chunks);
            return;
        }
        if (!preload.future().isDone()) {
            return;
        }
        // Getting back fewer chunks than requested is a hard failure, not a retry.
        if (preload.future().join().size() != chunks.size()) {
            throw new IllegalStateException("Smoke preload failed");
        }
        // The reserved envelope must be intact before any road check counts.
        if (!DormantGatewayWorldgen.activationEnvelopeIntact(level, site.anchor())) {
            throw new IllegalStateException(
                    "Dormant gateway did not generate its intact activation envelope at "
                            + site.anchor().toShortString());
        }
        // Taken after the chunks are loaded, so elapsedMs covers only the snapshot and the
        // physical scan.
        long started = System.nanoTime();
        RoadNetworkSnapshot snapshot = RoadNetworkService.snapshot(level, chunks);
        // Looks for the nearest planned access point within 64 blocks of the anchor's column
        // centre; none yet means wait.
        RoadAccessPoint nearest = snapshot.nearest(
                site.anchor().getX() + 0.5D, site.anchor().getZ() + 0.5D, 64.0D)
                .orElse(null);
        if (nearest == null) {
            return;
        }
        PhysicalRoadScan physical = scanPhysicalRoadBlocks(level, site.anchor(), PHYSICAL_SCAN_RADIUS, snapshot);
        // Both thresholds must hold: for example 55 road columns with the nearest at 23.4 blocks
        // keeps waiting, and finding no road at all gives an infinite distance.
        if (physical.count() < 40 || physical.nearestDistance() > MAXIMUM_LAST_MILE_DISTANCE) {
            return;
        }
        MegaCore.LOGGER.info(
                "DORMANT_GATEWAY_SMOKE_PASS slot={} chunk={},{} anchor={} backend={} tier={} nearestPlannedDistance={} nearestPhysicalDistance={} physicalRoadBlocks={} elapsedMs={}",
                site.slot(), site.chunk().x, site.chunk().z, site.anchor().toShortString(),
                snapshot.backend(), nearest.tier(), Math.round(nearest.distance()),
                Math.round(physical.nearestDistance()), physical.count(),
                (System.nanoTime() - started) / 1_000_000L);
        // The preload is handed back before the server is halted.
        AuthoredLocationChunkService.release(level, preload);
        event.getServer().halt(false);
    }

    /**
     * Row-major with x outer; radius 4 around chunk (10,-3) yields x 6..14 and z -7..1, 81
     * positions, returned as an immutable list.
     */
    private static List<ChunkPos> square(ChunkPos center, int radius) {
        ArrayList<ChunkPos> result = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int x = center.x - radius; x <= center.x + radius; x++) {
            for (int z = center.z - radius; z <= center.z + radius; z++) {
                result.add(new ChunkPos(x, z));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Only columns whose centre lies within 1.55 blocks of a planned access point are probed, so
     * the count measures road surface along the planned route.
     */
    private static PhysicalRoadScan scanPhysicalRoadBlocks(
            ServerLevel level, BlockPos anchor, int radius, RoadNetworkSnapshot snapshot) {
        int count = 0;
        double nearestDistanceSquared = Double.POSITIVE_INFINITY;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = anchor.getX() - radius; x <= anchor.getX() + radius; x++) {
            for (int z = anchor.getZ() - radius; z <= anchor.getZ() + radius; z++) {
                if (snapshot.nearest(x + 0.5D, z + 0.5D, 1.55D).isEmpty()) {
                    continue;
                }
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // Probes from 6 above to 14 below the WORLD_SURFACE height, clamped at the build
                // floor, so at most 21 blocks per column; the first road surface ends the column,
                // so each column counts once.
                for (int y = top + 6; y >= Math.max(level.getMinBuildHeight(), top - 14); y--) {
                    cursor.set(x, y, z);
                    if (WorldRoadFeature.isRoadSurface(level.getBlockState(cursor))) {
                        count++;
                        // Horizontal distance between column centres; height is ignored.
                        double dx = x + 0.5D - (anchor.getX() + 0.5D);
                        double dz = z + 0.5D - (anchor.getZ() + 0.5D);
                        nearestDistanceSquared = Math.min(nearestDistanceSquared, dx * dx + dz * dz);
                        break;
                    }
                }
            }
        }
        // With no hit the squared distance stays infinite and its square root is infinite, which
        // fails the 22-block check.
        return new PhysicalRoadScan(count, Math.sqrt(nearestDistanceSquared));
    }

    private record PhysicalRoadScan(int count, double nearestDistance) {
    }
}
