// Stand-in for Minecraft's ServerboundAcceptTeleportationPacket: the client's answer to a teleport id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundAcceptTeleportationPacket implements Packet<ServerGamePacketListener> {
    private final int id;

    public ServerboundAcceptTeleportationPacket(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
