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

    /** The server end of this connection (null: none). */
    private java.util.function.Consumer<net.minecraft.network.protocol.Packet<?>> server;

    public void connectServer(java.util.function.Consumer<net.minecraft.network.protocol.Packet<?>> server) {
        this.server = server;
    }

    /** Sends a packet to the server, which handles it at once. */
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        if (server != null) server.accept(packet);
    }

    /** Handles the packets received so far, oldest first: a mod payload goes to its registered client handler, a menu
     *  opens its registered screen or closes it, the player's position is set (and the teleport accepted), and the
     *  entities the server tracks for this player are added to the client's level, moved, given their data and removed. */
    public void handleReceived() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        for (net.minecraft.network.protocol.Packet<?> packet; (packet = received.poll()) != null; ) {
            ClientLevel level = minecraft.level;
            if (packet instanceof net.minecraft.network.protocol.game.ClientboundAddEntityPacket add) {
                net.minecraft.world.entity.Entity entity = add.type().create(level);
                if (entity == null) continue;
                entity.setId(add.id());
                entity.setUUID(add.uuid());
                entity.moveTo(add.x(), add.y(), add.z(), add.yRot(), add.xRot());
                net.minecraft.world.entity.Entity old = level.getEntity(add.id());
                if (old != null) old.setRemoved(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                level.addEntity(entity, false);
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket move) {
                net.minecraft.world.entity.Entity entity = level.getEntity(move.id());
                if (entity == null) continue;
                entity.xo = entity.getX();
                entity.yo = entity.getY();
                entity.zo = entity.getZ();
                entity.setPos(move.x(), move.y(), move.z());
                entity.setYRot(move.yRot());
                entity.setXRot(move.xRot());
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket data) {
                net.minecraft.world.entity.Entity entity = level.getEntity(data.id());
                if (entity != null) entity.getEntityData().assignValues(data.values());
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket remove) {
                for (int id : remove.ids()) {
                    net.minecraft.world.entity.Entity entity = level.getEntity(id);
                    if (entity != null && entity != minecraft.player) entity.setRemoved(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                }
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket position) {
                minecraft.player.moveTo(position.getX(), position.getY(), position.getZ(), position.getYRot(), position.getXRot());
                send(new net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket(position.getId()));
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundContainerClosePacket) {
                minecraft.player.clientSideCloseContainer();
            } else if (packet instanceof net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket custom) {
                net.neoforged.neoforge.network.registration.NetworkRegistry.handleOnClient(
                        net.minecraft.client.Minecraft.getInstance().player, custom.payload());
            } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundOpenScreenPacket open) {
                net.minecraft.client.gui.screens.MenuScreens.create(open.type(), minecraft, open.containerId(), open.title(),
                        open.extraData() == null ? null : new net.minecraft.network.RegistryFriendlyByteBuf(
                                io.netty.buffer.Unpooled.wrappedBuffer(open.extraData()), minecraft.level.registryAccess()));
            }
        }
    }
}
