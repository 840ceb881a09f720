// Stand-in for Spell Engine's Drawable: a HUD image drawn at a point with horizontal and vertical anchors.
package net.spell_engine.client.gui;

import net.minecraft.client.gui.GuiGraphics;

public interface Drawable {
    void draw(GuiGraphics graphics, int x, int y, Anchor horizontal, Anchor vertical);

    enum Anchor {
        LEADING, CENTER, TRAILING
    }
}
