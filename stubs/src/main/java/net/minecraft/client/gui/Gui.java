// Stand-in for Minecraft's Gui: the in-game HUD, keeping the heights taken by left and right status rows.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    private final Minecraft minecraft;
    public int leftHeight = 39;
    public int rightHeight = 39;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private final net.minecraft.client.gui.components.BossHealthOverlay bossOverlay = new net.minecraft.client.gui.components.BossHealthOverlay();

    public net.minecraft.client.gui.components.BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    /** Draws the held item's name at the given height (no pixels are drawn here). */
    public void renderSelectedItemName(GuiGraphics graphics, int yShift) {
    }
}
