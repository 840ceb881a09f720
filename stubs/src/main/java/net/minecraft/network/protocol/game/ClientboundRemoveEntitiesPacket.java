// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: entities a client no longer tracks, by id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... ids) implements Packet<ClientGamePacketListener> {
}
