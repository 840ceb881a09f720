// Stand-in for Minecraft's ClientboundOpenScreenPacket: tells the client to show a menu's screen (with NeoForge's extra data, or null).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, byte[] extraData)
        implements Packet<ClientGamePacketListener> {
}
