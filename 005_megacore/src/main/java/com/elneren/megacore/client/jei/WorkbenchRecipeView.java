/*
 * Extends a journal recipe view with availability shading per ingredient and with a lookup of the
 * ingredient under the cursor.
 */
package com.elneren.megacore.client.jei;

import net.minecraft.client.gui.GuiGraphics;

public interface WorkbenchRecipeView extends JournalRecipeView {
    void drawAvailability(GuiGraphics graphics, boolean[] supplied);

    int ingredientAt(int mouseX, int mouseY);
}
