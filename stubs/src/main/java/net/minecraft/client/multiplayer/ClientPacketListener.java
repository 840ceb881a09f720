// Stand-in for Minecraft's ClientPacketListener: the client's connection, keeping the online players' entries and
// handling what the server sent on the client's next tick.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().getId(), info);
    }

    public void removePlayer(UUID id) {
        players.remove(id);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    private final java.util.ArrayDeque<net.minecraft.network.protocol.Packet<?>> received = new java.util.ArrayDeque<>();

    /** A packet the server sent; the client handles it on its next tick. */
    public void receive(net.minecraft.network.protocol.Packet<?> packet) {
        received.add(packet);
    }

    /** Handles the packets received so far, oldest first: a mod payload goes to its registered client handler, a menu
     *  opens its registered screen. */
    public void handleReceived() {
        for (net.minecraft.network.protocol.Packet<?> packet; (packet = received.poll()) != null; ) {
            if (packet instanceof net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket custom) {
                net.neoforged.neoforge.network.registration.NetworkRegistry.handleOnClient(
                        net.minecraft.client.Minecraft.getInstance().player, custom.payload());
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundOpenScreenPacket open) {
                net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
                net.minecraft.client.gui.screens.MenuScreens.create(open.type(), minecraft, open.containerId(), open.title(),
                        open.extraData() == null ? null : new net.minecraft.network.RegistryFriendlyByteBuf(
                                io.netty.buffer.Unpooled.wrappedBuffer(open.extraData()), minecraft.level.registryAccess()));
            }
        }
    }
}
