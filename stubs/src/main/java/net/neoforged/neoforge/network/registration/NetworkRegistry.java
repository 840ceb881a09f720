// Stand-in for NeoForge's NetworkRegistry: the registered payload types, by id, and delivery to their handlers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> toClient,
            IPayloadHandler<?> toServer, String version) {
    }

    private static final Map<ResourceLocation, Registration> PAYLOADS = new ConcurrentHashMap<>();
    private static volatile Player localPlayer;

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> toClient, IPayloadHandler<?> toServer, String version) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration(codec, toClient, toServer, version)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    /** The player this process plays as (the loader sets it when the player joins). */
    public static Player localPlayer() {
        return localPlayer;
    }

    public static void setLocalPlayer(Player player) {
        localPlayer = player;
    }

    public static Registration get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    /** Runs the server-side handler of the payload as if the player had sent it; false if none is registered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean handleOnServer(Player sender, CustomPacketPayload payload) {
        Registration registration = PAYLOADS.get(payload.type().id());
        if (sender == null || registration == null || registration.toServer() == null) return false;
        ((IPayloadHandler) registration.toServer()).handle(payload, () -> sender);
        return true;
    }

    /** Runs the client-side handler of a payload the server sent to the local player; false if none is registered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean handleOnClient(Player receiver, CustomPacketPayload payload) {
        Registration registration = PAYLOADS.get(payload.type().id());
        if (receiver == null || registration == null || registration.toClient() == null) return false;
        ((IPayloadHandler) registration.toClient()).handle(payload, () -> receiver);
        return true;
    }
}
