/*
 * Computes the geometry of a world loading panel from the screen size, then derives positions for
 * its header, activity text, location, counter, progress bar, stage row and footer. The height is
 * picked from the screen height and bounded by HudSafeLayout. The compact, details and footer
 * flags follow from the resulting panel height.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.HudSafeLayout;

record WorldLoadingLayout(
    HudSafeLayout.Rect panel,
    boolean compact,
    boolean details,
    boolean footer
) {
    static WorldLoadingLayout measure(int width, int height) {
        // For example, a 200-pixel screen falls in the middle tier and asks for 144.
        int panelHeight = height >= 224 ? 184 : height >= 170 ? 144 : 112;
        // The margin is a twelfth of the height, held between 8 and 40. With height 200 it is 16,
        // so the preferred top is 200 - 16 - 144 = 40.
        int bottomMargin = Math.max(8, Math.min(40, height / 12));
        HudSafeLayout.Rect panel = HudSafeLayout.topCenteredPanel(
            width,
            height,
            height - bottomMargin - panelHeight,
            480,
            panelHeight,
            160,
            112
        );
        return new WorldLoadingLayout(
            panel,
            panel.height() < 144,
            panel.height() >= 144,
            panel.height() >= 184
        );
    }

    int left() {
        return panel.left() + 16;
    }

    int width() {
        return panel.width() - 32;
    }

    int right() {
        return left() + width();
    }

    int headerY() {
        return panel.top() + 14;
    }

    int activityY() {
        return panel.top() + 34;
    }

    float activityScale() {
        return !compact && width() >= 240 ? 1.25F : 1.0F;
    }

    int activityLines() {
        return compact ? 1 : 2;
    }

    int locationY() {
        return panel.top() + 66;
    }

    int counterY() {
        // Compact panels move the counter up because they have no second activity line or location
        // row above it.
        return panel.top() + (compact ? 54 : 86);
    }

    int barY() {
        return counterY() + 15;
    }

    int stagesY() {
        return barY() + 20;
    }

    boolean stageLabels() {
        return width() >= 350;
    }

    int stageLeft(int step) {
        return left() + width() * step / 5;
    }

    /**
     * The stages split the width into five equal columns with a 6-pixel gap on the right. For
     * width 400, step 0 spans 80 pixels and draws 74.
     */
    int stageWidth(int step) {
        return left() + width() * (step + 1) / 5 - stageLeft(step) - 6;
    }

    int footerY() {
        return panel.top() + 148;
    }
}
