/*
 * Integer helpers for the effect tooltip list: row spacing, mouse hit-testing, text width and page
 * wrapping.
 */
package com.elneren.megahud.client;

final class EffectTooltipLayout {
    private EffectTooltipLayout() {
    }

    /**
     * Five or fewer rows get 33 px; more rows squeeze into the same 132 px span, so seven give 22.
     */
    static int nativeSpacing(int activeCount) {
        return activeCount > 5
                ? 132 / (activeCount - 1) : 33;
    }

    static int hoveredRow(
            int mouseX,
            int mouseY,
            int left,
            int top,
            int width,
            int spacing,
            int visibleRows
    ) {
        if (mouseX < left || mouseX > left + width) {
            return -1;
        }
        int hoveredRow = -1;
        for (int row = 0; row < visibleRows; row++) {
            int rowTop = top + row * spacing;
            // Edges are inclusive, so a boundary pixel matches two rows and the later row wins.
            if (mouseY >= rowTop && mouseY <= rowTop + spacing) {
                hoveredRow = row;
            }
        }
        return hoveredRow;
    }

    static int textWidth(int screenWidth) {
        return Math.max(1, Math.min(260, screenWidth - 24));
    }

    static int page(int current, int delta, int pageCount) {
        // Wraps both ways: page 0 with delta -1 of 3 pages gives 2.
        return pageCount <= 0 ? 0 : Math.floorMod(current + delta, pageCount);
    }
}
