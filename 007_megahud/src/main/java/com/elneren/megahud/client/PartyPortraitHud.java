package com.elneren.megahud.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a player's face portrait from their skin, the hat layer over the face. A player the client
 * has no tab-list entry for gets the default skin of their id.
 */
final class PartyPortraitHud {
    private PartyPortraitHud() {}

    static void render(GuiGraphics graphics, UUID playerId, int x, int y, int size) {
        Minecraft minecraft = Minecraft.getInstance();
        PlayerInfo info = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(playerId);
        PlayerSkin skin = info == null ? DefaultPlayerSkin.get(playerId) : info.getSkin();
        // The face is the 8x8 square at (8, 8) of the 64x64 skin and the hat layer the one at (40, 8).
        graphics.blit(skin.texture(), x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
        graphics.blit(skin.texture(), x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
    }
}
