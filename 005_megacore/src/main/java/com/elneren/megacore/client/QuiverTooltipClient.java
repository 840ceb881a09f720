/*
 * Tooltip body that lays the quiver's item stacks in a grid of six 20-pixel cells per row. The
 * first cell gets a gold outline and the others a grey one, and empty stacks get only the
 * background. Height and width are derived from the same six-column grid.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.archery.QuiverTooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.item.ItemStack;

public final class QuiverTooltipClient implements ClientTooltipComponent {
    private final QuiverTooltip data;

    public QuiverTooltipClient(QuiverTooltip data) {
        this.data = data;
    }

    public int getHeight() {
        // Ceiling division into rows: 7 items give 2 rows and 44 pixels, and 0 items give 4.
        return (data.items().size() + 5) / 6 * 20 + 4;
    }

    public int getWidth(Font font) {
        // Capped at six columns, so 0 items give width 0.
        return Math.min(6, data.items().size()) * 20;
    }

    public void renderImage(Font font, int x, int y, GuiGraphics g) {
        for (int i = 0; i < data.items().size(); i++) {
            int slotX = x + i % 6 * 20;
            int slotY = y + i / 6 * 20;
            ItemStack stack = data.items().get(i);
            // 19-pixel boxes on a 20-pixel pitch leave a 1-pixel gap between cells.
            g.fill(slotX, slotY, slotX + 19, slotY + 19, 0xCC202020);
            g.renderOutline(slotX, slotY, 19, 19, i == 0 ? 0xFFD2AD52 : 0xFF666666);
            if (!stack.isEmpty()) {
                g.renderItem(stack, slotX + 1, slotY + 1);
                g.renderItemDecorations(font, stack, slotX + 1, slotY + 1);
            }
        }
    }
}
