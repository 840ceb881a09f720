/*
 * Registers an enqueue listener that sends the megacore mod, under spawn_road_origin_v2, a list of
 * two payload providers. The first maps a random state to the road origin derived from the starter
 * chunk's arrival point. The second maps a live level to the ready shelter anchor, or null when
 * none is ready.
 */
package com.elneren.megastart.shelter;

import java.util.List;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;

/** Sends the road origin and ready-shelter payload providers to MegaCore over IMC. */
public final class StarterRoadOriginImc {
    private static final String TARGET_MOD = "megacore";
    private static final String METHOD = "spawn_road_origin_v2";

    private StarterRoadOriginImc() {}

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(StarterRoadOriginImc::enqueue);
    }

    static long[] originPayload(RandomState randomState) {
        return originPayloadForChunk(StarterSpawnRegion.starterChunk(randomState));
    }

    static long[] originPayloadForChunk(ChunkPos starterChunk) {
        return originPayloadForChunk(starterChunk.x, starterChunk.z);
    }

    static long[] originPayloadForChunk(int starterChunkX, int starterChunkZ) {
        return StarterRoadExit.originPayload(
                StarterSpawnRegion.arrivalBlockX(starterChunkX),
                StarterSpawnRegion.arrivalBlockZ(starterChunkZ));
    }

    static long[] readyShelterPayload(ServerLevel level) {
        // The payload is a leading 1 followed by the packed anchor position; with no anchor the
        // result is null rather than an empty array.
        return SurvivorShelterAccess.readyAnchor(level)
                .map(anchor -> new long[] {1L, anchor.asLong()})
                .orElse(null);
    }

    private static void enqueue(InterModEnqueueEvent event) {
        // Functions are sent rather than values, so the receiver computes payloads later with its
        // own random state or level; the casts fix each method reference's target type.
        InterModComms.sendTo(TARGET_MOD, METHOD, () -> List.of(
                (Function<RandomState, long[]>) StarterRoadOriginImc::originPayload,
                (Function<ServerLevel, long[]>) StarterRoadOriginImc::readyShelterPayload));
    }
}
