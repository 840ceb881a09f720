// Stand-in for Minecraft's ServerboundClientCommandPacket: the client asks the server to act for its player (respawn).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundClientCommandPacket(Action action) implements Packet<ServerGamePacketListener> {
    public Action getAction() {
        return action;
    }

    public enum Action {
        /** The death screen's Respawn. */
        PERFORM_RESPAWN
    }
}
