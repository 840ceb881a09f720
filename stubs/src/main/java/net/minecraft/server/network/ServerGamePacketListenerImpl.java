// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; what the server sends is kept in order.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** The connection's player; a respawn hands the connection to the new player. */
    public ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();

    private final net.minecraft.network.Connection connection;
    private int awaitingTeleport;
    private boolean awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this(player.getServer(), new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND),
                player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
    }

    public ServerGamePacketListenerImpl(net.minecraft.server.MinecraftServer server, net.minecraft.network.Connection connection,
            ServerPlayer player, CommonListenerCookie cookie) {
        this.player = player;
        this.connection = connection;
    }

    public net.minecraft.network.Connection getConnection() {
        return connection;
    }

    /** A payload goes to the client wrapped in a custom-payload packet. */
    public void send(CustomPacketPayload payload) {
        send(new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(payload));
    }

    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        send(packet, null);
    }

    public void send(net.minecraft.network.protocol.Packet<?> packet, net.minecraft.network.PacketSendListener listener) {
        sent.add(packet);
        if (client != null) client.accept(packet);
    }

    /** The client end of this connection, when that player's client runs in this process (null: none). */
    private java.util.function.Consumer<net.minecraft.network.protocol.Packet<?>> client;

    public void connectClient(java.util.function.Consumer<net.minecraft.network.protocol.Packet<?>> client) {
        this.client = client;
    }

    /** Everything sent to this player's client so far, oldest first. */
    public List<Object> sent() {
        return sent;
    }

    /**
     * Moves the player (the chunks in its view generated in full) and tells the client, which must answer with the
     * teleport's id.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        if (player.level() instanceof net.minecraft.server.level.ServerLevel level) level.getChunkSource().chunkMap.move(player);
        if (++awaitingTeleport == Integer.MAX_VALUE) awaitingTeleport = 0;
        awaitingPositionFromClient = true;
        send(new net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket(x, y, z, yRot, xRot, awaitingTeleport));
    }

    /** A packet from this player's client, handled on the server. */
    public void handle(net.minecraft.network.protocol.Packet<?> packet) {
        if (packet instanceof net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket accept) handleAcceptTeleportPacket(accept);
        else if (packet instanceof net.minecraft.network.protocol.game.ServerboundContainerClosePacket close) handleContainerClose(close);
        else if (packet instanceof net.minecraft.network.protocol.game.ServerboundClientCommandPacket command) handleClientCommand(command);
    }

    /** The client closed its screen: the server closes that menu, telling the client nothing back. */
    public void handleContainerClose(net.minecraft.network.protocol.game.ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
    }

    /** The client asks to respawn its dead player (the death screen's Respawn): the server makes it anew. */
    public void handleClientCommand(net.minecraft.network.protocol.game.ServerboundClientCommandPacket packet) {
        if (packet.getAction() == net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN
                && player.isDeadOrDying()) {
            player.getServer().getPlayerList().respawn(player, false);
        }
    }

    /** The client confirmed the teleport: a dimension change that waited for it is complete. */
    public void handleAcceptTeleportPacket(net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket packet) {
        if (awaitingPositionFromClient && packet.getId() == awaitingTeleport) {
            awaitingPositionFromClient = false;
            if (player.isChangingDimension()) player.hasChangedDimension();
        }
    }
}
