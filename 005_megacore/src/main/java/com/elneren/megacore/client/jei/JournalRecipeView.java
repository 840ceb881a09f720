package com.elneren.megacore.client.jei;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * A recipe rendered for the quest journal at the recipe type's own size.
 */
public interface JournalRecipeView {
    /**
     * The implementations here report the JEI layout's rectangle, so size varies by category.
     */
    int width();

    int height();

    /** Draws the recipe; the coordinates are the mouse position. */
    void draw(GuiGraphics graphics, int mouseX, int mouseY);

    /** The item under the cursor, or {@link ItemStack#EMPTY}. */
    ItemStack itemAt(int mouseX, int mouseY);
}
