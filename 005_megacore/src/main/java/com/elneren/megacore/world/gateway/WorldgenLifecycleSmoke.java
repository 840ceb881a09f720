/*
 * Runs a two-phase server smoke test chosen by the megacore.worldgenLifecycleSmoke system
 * property; an empty property makes register do nothing. register adds test locations to the
 * catalog and seed policy, then hooks the server started, tick, stopping and stopped events. In
 * interrupt mode, started preloads the chunks of the first two early candidate sites for the first
 * gateway. tick then waits for that preload and halts once some gateway work has placed part, but
 * not all, of its blocks. In resume mode, started demands that such uncommitted partial work was
 * loaded back. tick then waits for eight committed works and checks the first gateway's frame and
 * native structure start before halting. The static fields carry state between handlers, and
 * stopped fails the run unless success was set.
 */
package com.elneren.megacore.world.gateway;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megacore.world.road.OwnedRoadOriginResolver;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadArchitectBridge;
import com.elneren.megacore.world.road.RoadOrigin;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Smoke test: "interrupt" halts the server during deferred gateway placement,
/// "resume" checks that all eight gateways finish with frame and native start.
public final class WorldgenLifecycleSmoke {
    private static final String MODE = System.getProperty("megacore.worldgenLifecycleSmoke", "");

    private static AuthoredLocationChunkService.PreloadHandle witness;
    private static boolean chunkPassed;
    private static int startedTick;
    private static boolean success;

    private WorldgenLifecycleSmoke() {
    }

    public static void register() {
        if (MODE.isEmpty()) return;
        ResourceLocation slow = ResourceLocation.parse("aaa_worldgen_test:slow");
        registerSite(slow, AuthoredLocationSeedPolicy.ordinary(slow, 192, 384)
                .withSurfaceProfile(AuthoredLocationSeedPolicy.SiteSurfaceProfile.flatSquare(0, 1, 0.0, false)));
        // The eight gateway test sites are registered only when megacataclysm is absent, with
        // indices 0 to 7 as the last policy argument.
        if (!ModList.get().isLoaded("megacataclysm")) {
            for (int i = 0; i < 8; i++) {
                ResourceLocation id = ResourceLocation.parse("worldgen_test:gateway_" + i);
                registerSite(id, AuthoredLocationSeedPolicy.dormantGateway(id, 512, 1_100, i));
            }
        }
        // The tick, stopping and stopped handlers run at LOWEST priority, after other listeners on
        // the same events.
        NeoForge.EVENT_BUS.addListener(WorldgenLifecycleSmoke::started);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, WorldgenLifecycleSmoke::tick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, WorldgenLifecycleSmoke::stopping);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, WorldgenLifecycleSmoke::stopped);
    }

    /**
     * Each test site becomes an overworld world-singleton RIFT entry with primary, approach and
     * safe-arrival roles, gets its seed policy, and is registered as its own producer.
     */
    private static void registerSite(ResourceLocation id, AuthoredLocationSeedPolicy.Policy policy) {
        AuthoredLocationCatalog.register(AuthoredLocationCatalog.worldPointOfInterest(
                AuthoredLocationIdentity.ownedBy(id.getNamespace(), id), AuthoredLocationKind.RIFT,
                Level.OVERWORLD.location(), LocationMultiplicity.WORLD_SINGLETON, id,
                LocationAnchorRole.PRIMARY, LocationAnchorRole.APPROACH, LocationAnchorRole.SAFE_ARRIVAL));
        AuthoredLocationSeedPolicy.register(policy);
        AuthoredLocationAuthority.registerProducer(id, id);
    }

    /**
     * Reads the seed policy's dormant gateway id list, the same list that
     * DormantGatewayWorldgen.site indexes by slot.
     */
    private static ResourceLocation gateway(int index) {
        return AuthoredLocationSeedPolicy.dormantGatewayIds().get(index);
    }

    private static void started(ServerStartedEvent event) {
        ServerLevel level = event.getServer().overworld();
        // Baseline for the timeout in tick.
        startedTick = event.getServer().getTickCount();
        SmokeActions.prepareWorld(event.getServer());
        if (MODE.equals("resume")) {
            // Resume mode needs at least one loaded work that is uncommitted and has a cursor
            // above zero, meaning it was saved partway through placement.
            DormantGatewayWork saved = DormantGatewayStorage.get(level).work.values().stream()
                    .filter(work -> !work.committed && work.cursor > 0).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Smoke resume did not load a partially placed landmark"));
            MegaCore.LOGGER.info("WORLDGEN_LIFECYCLE resumed cursor={} at {}", saved.cursor, saved.anchor());
            return;
        }
        // Any mode other than resume reaches this preload, including unknown modes, which then
        // time out in tick.
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(level.getChunkSource().randomState());
        List<AuthoredLocationSeedPlan.Site> candidates = AuthoredLocationSeedPlan.earlyCandidates(
                level.getSeed(), gateway(0), origin, OwnedRoadTerrain.forLevel(level));
        witness = AuthoredLocationChunkService.preload(level, candidates.stream().limit(2)
                .map(site -> new ChunkPos(site.primary())).distinct().toList());
    }

    private static void tick(ServerTickEvent.Post event) {
        if (MODE.isEmpty() || success) return;
        ServerLevel level = event.getServer().overworld();
        // 4_800 ticks is four minutes at the standard 20 ticks per second.
        if (event.getServer().getTickCount() - startedTick > 4_800) {
            throw new IllegalStateException("Worldgen lifecycle smoke timed out");
        }
        if (MODE.equals("interrupt")) {
            if (!chunkPassed && witness.future().isDone()) {
                // The future's list must hold one entry per requested chunk; a shorter result
                // means the preload failed.
                if (witness.future().join().size() != witness.chunks().size()) {
                    throw new IllegalStateException("Smoke witness preload failed");
                }
                chunkPassed = true;
                MegaCore.LOGGER.info("WORLDGEN_LIFECYCLE CHUNK_PASS with prepared world plan");
                // Released as soon as it has passed, so the witness chunks are not held for the
                // rest of the run.
                AuthoredLocationChunkService.release(level, witness);
            }
            // The halt fires only after the chunk check, when some work has a cursor strictly
            // between zero and its block count.
            if (chunkPassed && DormantGatewayStorage.get(level).work.values().stream()
                    .anyMatch(work -> work.cursor > 0 && work.cursor < work.blocks.size())) {
                success = true;
                MegaCore.LOGGER.info("WORLDGEN_LIFECYCLE INTERRUPT_PASS saving partial placement");
                // halt(false) asks the server to stop without the calling thread waiting for
                // shutdown to finish.
                event.getServer().halt(false);
            }
            return;
        }
        if (!MODE.equals("resume")) return;
        DormantGatewayStorage storage = DormantGatewayStorage.get(level);
        // Waits until exactly eight works exist and every one is committed.
        if (storage.work.size() != 8 || storage.work.values().stream().anyMatch(work -> !work.committed)) return;
        // In resume mode started returns before creating a witness, so the anchor chunk of the
        // first gateway is preloaded here, once.
        if (witness == null) {
            witness = AuthoredLocationChunkService.preload(level, List.of(new ChunkPos(
                    storage.work.get(gateway(0)).anchor())));
        }
        if (!witness.future().isDone()) return;
        DormantGatewayWork work = storage.work.get(gateway(0));
        if (!DormantGatewayWorldgen.activationEnvelopeIntact(level, work.anchor())) {
            throw new IllegalStateException("Resumed gateway frame/core is incomplete");
        }
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .getHolderOrThrow(DormantGatewayWorldgen.STRUCTURE_KEY).value();
        // Checks the first preloaded chunk, the anchor chunk, for a start of the dormant gateway
        // structure.
        if (witness.future().join().getFirst().getStartForStructure(structure) == null) {
            throw new IllegalStateException("Deferred placement lost native structure metadata");
        }
        success = true;
        MegaCore.LOGGER.info("WORLDGEN_LIFECYCLE RESUME_PASS eight landmarks, actual frame and native start");
        AuthoredLocationChunkService.release(level, witness);
        event.getServer().halt(false);
    }

    private static void stopping(ServerStoppingEvent event) {
        // Calls protectsTree at the origin while the server is stopping; STOP_READ_PASS is logged
        // only if that call returns without throwing.
        RoadArchitectBridge.protectsTree(event.getServer().overworld(), BlockPos.ZERO);
        MegaCore.LOGGER.info("WORLDGEN_LIFECYCLE STOP_READ_PASS");
    }

    private static void stopped(ServerStoppedEvent event) {
        // A server that stops before tick set success fails the run here, including a shutdown
        // forced by the timeout exception.
        if (!success) throw new IllegalStateException("Worldgen smoke stopped before acceptance");
        MegaCore.LOGGER.info("WORLDGEN_LIFECYCLE STOPPED_PASS mode={}", MODE);
    }
}
