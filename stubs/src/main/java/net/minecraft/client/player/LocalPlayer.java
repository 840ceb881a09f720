// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    private int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The operator level the server granted this player. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** The player closes the open menu's screen: the server is told, then the client closes it. */
    @Override
    public void closeContainer() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            minecraft.getConnection().send(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(containerMenu.containerId));
        }
        clientSideCloseContainer();
    }

    /** Closes the menu and its screen on this client only (the server closed it, or was told). */
    public void clientSideCloseContainer() {
        super.closeContainer();
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
    }

    /** How far the jump of a rideable mount is charged, 0..1. */
    private float jumpRidingScale;

    public float getJumpRidingScale() {
        return jumpRidingScale;
    }

    public void setJumpRidingScale(float jumpRidingScale) {
        this.jumpRidingScale = jumpRidingScale;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    private final java.util.List<net.minecraft.network.chat.Component> received = new java.util.ArrayList<>();

    /** Shows a line in this client's chat (or action bar); the lines are kept until taken. */
    @Override
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        received.add(message);
    }

    /** Lines this client showed since the last call, oldest first. */
    public java.util.List<net.minecraft.network.chat.Component> takeReceivedMessages() {
        java.util.List<net.minecraft.network.chat.Component> out = java.util.List.copyOf(received);
        received.clear();
        return out;
    }
}
