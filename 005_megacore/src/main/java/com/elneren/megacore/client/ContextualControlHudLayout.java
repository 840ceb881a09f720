/*
 * Computes the screen rectangle for a contextual-control panel of one to MAX_ACTIONS cells. The
 * panel is centred on an anchor point and clamped so it stays inside the GUI. It returns empty
 * when the action count is out of range or the screen is too small. Panel then gives the left edge
 * of each cell.
 */
package com.elneren.megacore.client;

import java.util.Optional;

/**
 * Pure placement contract for contextual-control HUD panels.
 */
public final class ContextualControlHudLayout {
    public static final int PANEL_HEIGHT = 22;
    public static final int CELL_WIDTH = 20;
    public static final int OUTER_CAP_WIDTH = 2;
    public static final int KEY_BADGE_HEIGHT = 9;

    private ContextualControlHudLayout() {
    }

    public static Optional<Panel> place(int guiWidth, int guiHeight, float anchorX,
            float anchorY, int actionCount) {
        if (actionCount <= 0 || actionCount > ContextualControlHudRegistry.MAX_ACTIONS) {
            return Optional.empty();
        }
        int width = actionCount * CELL_WIDTH + OUTER_CAP_WIDTH;
        // An 8-pixel margin is required on both sides, plus height for the key badge and the
        // panel. For example, 3 actions give a width of 62, so guiWidth must be at least 78.
        if (guiWidth - 16 < width || guiHeight < PANEL_HEIGHT + KEY_BADGE_HEIGHT) {
            return Optional.empty();
        }
        int maximumLeft = Math.max(8, guiWidth - 8 - width);
        // Centring can push the panel off screen before clamping. For example, anchorX 20 with
        // width 62 rounds to -11 and is clamped to 8.
        int left = Math.clamp(Math.round(anchorX - width / 2F), 8, maximumLeft);
        // The top edge is kept at least KEY_BADGE_HEIGHT pixels below the screen top.
        int minimumTop = KEY_BADGE_HEIGHT;
        int maximumTop = Math.max(0, guiHeight - PANEL_HEIGHT);
        int top = Math.clamp(Math.round(anchorY - PANEL_HEIGHT / 2F),
                minimumTop, maximumTop);
        return Optional.of(new Panel(left, top, width));
    }

    /** Anchor point used to center a HUD panel. */
    public record Anchor(float x, float y) {
    }

    public record Panel(int left, int top, int totalWidth) {
        public int cellLeft(int index) {
            // Cells begin after half of the outer cap, which is 1 pixel. For example, index 2 in a
            // panel at left 8 starts at 49.
            return left + OUTER_CAP_WIDTH / 2 + index * CELL_WIDTH;
        }
    }
}
