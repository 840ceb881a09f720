// Stand-in for Minecraft's ClientboundSetEntityDataPacket: a tracked entity's synced values, by data id.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetEntityDataPacket(int id, Map<Integer, Object> values) implements Packet<ClientGamePacketListener> {
}
