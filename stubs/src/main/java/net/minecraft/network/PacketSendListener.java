// Stand-in for Minecraft's PacketSendListener: told when a sent packet goes out.
package net.minecraft.network;

public interface PacketSendListener {
}
