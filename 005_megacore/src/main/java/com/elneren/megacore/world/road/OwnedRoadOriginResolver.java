/*
 * Takes the road-origin and ready-shelter providers that the megastart mod sends over inter-mod
 * messages during IMC processing, and serves them to road code. register must add processImc to
 * the mod bus for anything to be stored. Until a provider is stored, resolve falls back to the
 * middle of the climate spawn chunk and readyShelterAnchor returns empty. Both payloads are long
 * arrays that must start with 1.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.event.lifecycle.InterModProcessEvent;

/**
 * Resolves the MegaStart spawn-road origin and ready-shelter anchor published
 * over IMC, falling back to the climate spawn position when none was sent.
 */
public final class OwnedRoadOriginResolver {
    public static final String IMC_METHOD = "spawn_road_origin_v2";

    /**
     * volatile makes providers stored during IMC processing visible to later reads on other
     * threads.
     */
    private static volatile Function<RandomState, long[]> roadOriginProvider;
    private static volatile Function<ServerLevel, long[]> readyShelterProvider;

    private OwnedRoadOriginResolver() {}

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(OwnedRoadOriginResolver::processImc);
    }

    public static RoadOrigin resolve(RandomState random) {
        // Reading the field once into a local keeps the null check and the call on the same
        // provider.
        var provider = roadOriginProvider;
        if (provider != null) return decode(provider.apply(random));
        // The fallback origin is the middle block of the chunk holding the climate sampler's spawn
        // position, with fixed values 0.0 and 1.0 for the remaining fields.
        var fallback = new ChunkPos(random.sampler().findSpawnPosition());
        return new RoadOrigin(fallback.getMiddleBlockX(), fallback.getMiddleBlockZ(), 0.0, 1.0);
    }

    public static Optional<BlockPos> readyShelterAnchor(ServerLevel level) {
        var provider = readyShelterProvider;
        if (provider == null) return Optional.empty();
        // A null payload means no anchor. Otherwise it must be exactly {1, packed position}, which
        // BlockPos.of unpacks.
        var payload = provider.apply(level);
        if (payload == null) return Optional.empty();
        if (payload.length != 2 || payload[0] != 1L) throw new IllegalArgumentException("Invalid ready-shelter payload");
        return Optional.of(BlockPos.of(payload[1]));
    }

    static RoadOrigin decode(long[] payload) {
        // The array must have five entries with 1 first; the next four are passed to RoadOrigin in
        // order.
        if (payload == null || payload.length != 5 || payload[0] != 1L) {
            throw new IllegalArgumentException("Invalid spawn-road origin payload");
        }
        return new RoadOrigin(payload[1], payload[2], payload[3], payload[4]);
    }

    @SuppressWarnings("unchecked")
    private static void processImc(InterModProcessEvent event) {
        // Only messages for this method from the megastart sender count, and receiving more than
        // one is fatal.
        List<InterModComms.IMCMessage> messages = InterModComms.getMessages("megacore", IMC_METHOD::equals)
                .filter(message -> "megastart".equals(message.senderModId()))
                .toList();
        if (messages.size() > 1) {
            throw new IllegalStateException("MegaStart published more than one spawn-road origin provider");
        }
        if (messages.isEmpty()) {
            MegaCore.LOGGER.warn("MegaStart road origin was not published; using climate-spawn fallback");
            return;
        }

        // The payload must be a two-element list holding the origin function, then the shelter
        // function. The casts are unchecked, so wrong type arguments surface only when a function
        // is applied.
        var payload = messages.getFirst().messageSupplier().get();
        if (!(payload instanceof List<?> functions)
                || functions.size() != 2
                || !(functions.get(0) instanceof Function<?, ?> originProvider)
                || !(functions.get(1) instanceof Function<?, ?> shelterProvider)) {
            throw new IllegalStateException("MegaStart shelter provider bundle has an invalid type");
        }
        roadOriginProvider = (Function<RandomState, long[]>) originProvider;
        readyShelterProvider = (Function<ServerLevel, long[]>) shelterProvider;
        MegaCore.LOGGER.info("Accepted MegaStart road-origin and ready-shelter providers");
    }
}
