/*
 * Pure decisions for a unit card. A protected unit shows a badge in place of status text, and
 * progress becomes a bar width clamped to the available pixels.
 */
package com.elneren.megahud.client;

final class ControlledUnitCardPresentation {
    private ControlledUnitCardPresentation() {
    }

    static boolean showProtectedBadge(boolean protectedStatus) {
        return protectedStatus;
    }

    static boolean showStatusText(boolean protectedStatus) {
        return !protectedStatus;
    }

    /**
     * A target or width of zero or less gives 0. For example, current 3, target 4, width 50 gives
     * round(37.5) = 38.
     */
    static int progressFillWidth(int current, int target, int availableWidth) {
        if (target <= 0 || availableWidth <= 0) {
            return 0;
        }
        float ratio = Math.clamp((float) current / target, 0.0F, 1.0F);
        return Math.round(availableWidth * ratio);
    }
}
