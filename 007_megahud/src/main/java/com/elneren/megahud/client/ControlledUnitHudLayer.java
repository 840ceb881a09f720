/*
 * Draws the controlled-unit panel. render paints the background, the border and a 2-pixel accent
 * strip, then stacks the first visibleCount units as rows, moving down by each unit's rowHeight.
 * panelHeight should therefore equal the sum of rowHeight over the visible units, or rows spill
 * past the background. Inside a row, a cursor moves left from the right edge to place distance,
 * overflow count and protected badge, and the name takes the space that is left. Below that come
 * an optional progress bar with status text, then health and optional mana bars anchored to the
 * bottom of the row. The show/hide rules come from ControlledUnitCardPresentation and
 * ControlledUnitRowPresentationPolicy, and the bars are drawn by PartyHudLayer.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.network.ControlledUnitSnapshotPayload;
import com.elneren.megacore.unit.ControlledUnitHudPresentation;
import com.elneren.megacore.unit.ControlledUnitHudProgress;
import com.elneren.megacore.unit.ControlledUnitHudStatus;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class ControlledUnitHudLayer {
    private static final int UNIT_ACCENT_COLOR = 0xFF8A6EA8;
    private static final int PROGRESS_TRACK_COLOR = 0xFF3B3021;
    private static final int PROGRESS_FILL_COLOR = 0xFFD2A84F;
    private static final int PROGRESS_ICON_COLOR = 0xFFE7C66B;
    private static final int PROTECTED_BADGE_COLOR = 0xFFCCA7EB;

    private ControlledUnitHudLayer() {
    }

    /**
     * visibleCount must lie between 0 and units.size(), or units.get throws. Only the last visible
     * row receives hiddenCount. For example, 5 units with visibleCount 3 give the third row the
     * overflow text for 2 hidden units.
     */
    static void render(GuiGraphics graphics, Font font, int panelLeft, int panelTop, int panelWidth, int panelHeight,
                       List<ControlledUnitSnapshotPayload.Unit> units, int visibleCount) {
        int panelRight = panelLeft + panelWidth;
        graphics.fill(panelLeft, panelTop, panelRight, panelTop + panelHeight, 0xDD111318);
        graphics.renderOutline(panelLeft, panelTop, panelWidth, panelHeight, 0xFF4A4F58);
        graphics.fill(panelLeft + 1, panelTop + 1, panelLeft + 3, panelTop + panelHeight - 1, UNIT_ACCENT_COLOR);

        int hiddenCount = Math.max(0, units.size() - visibleCount);
        int rowTop = panelTop;
        for (int index = 0; index < visibleCount; index++) {
            renderUnit(graphics, font, panelLeft, panelRight, rowTop, units, index,
                    index == visibleCount - 1 ? hiddenCount : 0);
            rowTop += rowHeight(units.get(index));
        }
    }

    /**
     * Here panelTop is the top of this row, not of the panel. All row offsets below are measured
     * from it.
     */
    private static void renderUnit(GuiGraphics graphics, Font font, int panelLeft, int panelRight, int panelTop,
                                   List<ControlledUnitSnapshotPayload.Unit> units, int index, int hiddenCount) {
        ControlledUnitSnapshotPayload.Unit unit = units.get(index);
        int left = panelLeft + 8;
        int right = panelRight - 7;
        int top = panelTop;

        // A 1-pixel separator goes above every row except the first.
        if (index > 0) {
            graphics.fill(left, top, right, top + 1, 0x66404752);
        }

        // rightCursor is the left edge of whatever has been placed at the right so far. Each
        // element moves it further left.
        int rightCursor = right;
        String distance = distanceText(unit);
        if (!distance.isEmpty()) {
            rightCursor -= font.width(distance);
            graphics.drawString(font, distance, rightCursor, top + 1, 0xFF9DA5B0, false);
        }
        String overflow = hiddenCount > 0
                ? Component.translatable("hud.megahud.unit_more_short", hiddenCount).getString()
                : "";
        if (!overflow.isEmpty()) {
            // The 5-pixel gap is added only when something already sits at the right. For a dragon
            // companion with no distance, the overflow text sits flush against the right edge.
            rightCursor -= font.width(overflow) + (rightCursor == right ? 0 : 5);
            graphics.drawString(font, overflow, rightCursor, top + 1, 0xFFB8A7C4, false);
        }
        if (ControlledUnitCardPresentation.showProtectedBadge(unit.status() == ControlledUnitHudStatus.PROTECTED)) {
            // The badge is 7 pixels wide. It is drawn 2 pixels into a 12-pixel slot, which leaves
            // a gap before the name.
            rightCursor -= 12;
            drawProtectedBadge(graphics, rightCursor + 2, top + 1);
        }

        String name = numberedName(units, index);
        // The name ends 5 pixels before the leftmost right-side element, or at the right edge when
        // nothing was placed there.
        int nameRight = rightCursor == right ? right : rightCursor - 5;

        // Math.max keeps the width passed to fitText at least 1 even when right-side elements
        // crowd past the left margin.
        String fittedName = TargetHudLayer.fitText(font, name, Math.max(1, nameRight - left));
        graphics.drawString(font, fittedName, left, top + 1, 0xFFF1F1F1, true);

        String state = statusText(unit);
        int stateX = right - font.width(state);
        // An empty state has width 0 and takes no space. Otherwise the progress bar stops 6 pixels
        // before the status text.
        int secondaryRight = state.isEmpty() ? right : stateX - 6;
        // The progress bar at +12 and the status at +11 fill the extra 10 pixels that rowHeight
        // adds when either of them exists (29 instead of 19).
        if (unit.progress().isPresent()) {
            ControlledUnitHudProgress progress = unit.progress().orElseThrow();
            drawProgressBar(graphics, left, secondaryRight, top + 12, progress.current(), progress.target());
        }
        if (!state.isEmpty()) {
            graphics.drawString(font, state, stateX, top + 11, statusColor(unit.status()), false);
        }

        // The bars are anchored to the bottom of the row. For a 19-pixel row with mana (height
        // 29), health sits at top+10 and mana at top+20; without mana, health sits at top+10. The
        // last argument is true only for ACTIVE or PROTECTED units.
        PartyHudLayer.drawHealthBar(
                graphics,
                font,
                left,
                right,
                top + rowHeight(unit) - 9 - (unit.mana().isPresent() ? 10 : 0),
                unit.health(),
                unit.maxHealth(),
                unit.status() == ControlledUnitHudStatus.ACTIVE
                        || unit.status() == ControlledUnitHudStatus.PROTECTED
        );
        unit.mana().ifPresent(mana -> PartyHudLayer.drawManaBar(
                graphics,
                font,
                left,
                right,
                top + rowHeight(unit) - 9,
                mana.current(),
                mana.maximum(),
                unit.status() == ControlledUnitHudStatus.ACTIVE
                        || unit.status() == ControlledUnitHudStatus.PROTECTED
        ));
    }

    /**
     * Used here for row offsets and available to other classes in the package. It must stay in
     * step with renderUnit's layout. For example, progress plus mana gives 29 + 10 = 39.
     */
    static int rowHeight(ControlledUnitSnapshotPayload.Unit unit) {
        return ControlledUnitRowPresentationPolicy.rowHeight(
                unit.progress().isPresent(),
                !statusText(unit).isEmpty()
        ) + (unit.mana().isPresent() ? 10 : 0);
    }

    /**
     * Dragon companions show no distance. An UNAVAILABLE unit shows the unknown text, and a
     * negative distanceBlocks means the unit is in another dimension.
     */
    private static String distanceText(ControlledUnitSnapshotPayload.Unit unit) {
        if (!ControlledUnitRowPresentationPolicy.showDistance(isDragonCompanion(unit))) {
            return "";
        }
        return unit.status() == ControlledUnitHudStatus.UNAVAILABLE
                ? Component.translatable("hud.megahud.unit_distance_unknown").getString()
                : unit.distanceBlocks() < 0
                ? Component.translatable("hud.megahud.unit_other_dimension").getString()
                : Component.translatable("hud.megahud.distance_short", unit.distanceBlocks()).getString();
    }

    /**
     * Numbers a name only when another unit shares its nameKey. The ordinal counts earlier matches
     * in list order, so three units with the same key read 1, 2 and 3. The comparison uses the
     * translation key, not the translated text.
     */
    private static String numberedName(List<ControlledUnitSnapshotPayload.Unit> units, int index) {
        ControlledUnitSnapshotPayload.Unit current = units.get(index);
        long duplicateCount = units.stream().filter(unit -> unit.nameKey().equals(current.nameKey())).count();
        String translated = Component.translatable(current.nameKey()).getString();
        if (duplicateCount <= 1) {
            return translated;
        }
        int ordinal = 1;
        for (int earlier = 0; earlier < index; earlier++) {
            if (units.get(earlier).nameKey().equals(current.nameKey())) {
                ordinal++;
            }
        }
        return Component.translatable("hud.megahud.unit_numbered", translated, ordinal).getString();
    }

    /**
     * An empty result means there is no status line, which also lets rowHeight drop to 19 when
     * there is no progress either. ACTIVE shows text only while statusSeconds is positive.
     * RECOVERING and UNAVAILABLE always show text.
     */
    private static String statusText(ControlledUnitSnapshotPayload.Unit unit) {
        if (!ControlledUnitCardPresentation.showStatusText(unit.status() == ControlledUnitHudStatus.PROTECTED)) {
            return "";
        }
        boolean exceptionalStatus = unit.status() == ControlledUnitHudStatus.RECOVERING
                || unit.status() == ControlledUnitHudStatus.UNAVAILABLE;
        if (!ControlledUnitRowPresentationPolicy.showStatus(exceptionalStatus, unit.statusSeconds())) {
            return "";
        }
        return switch (unit.status()) {
            case PROTECTED -> "";
            case ACTIVE -> unit.statusSeconds() > 0
                    ? Component.translatable("hud.megahud.unit.remaining", unit.statusSeconds()).getString()
                    : "";
            case RECOVERING -> Component.translatable("hud.megahud.unit.recovering", unit.statusSeconds()).getString();
            case UNAVAILABLE -> Component.translatable("hud.megahud.unit.unavailable").getString();
        };
    }

    private static int statusColor(ControlledUnitHudStatus status) {
        return switch (status) {
            case PROTECTED -> PROTECTED_BADGE_COLOR;
            case ACTIVE -> 0xFF8FD39A;
            case RECOVERING -> 0xFFE4A369;
            case UNAVAILABLE -> 0xFFA7ADB7;
        };
    }

    /**
     * A 7-pixel diamond comes first and the bar starts 9 pixels in. Widths under 3 draw the
     * diamond only. The 1-pixel dark frame leaves width − 2 for the fill, so width 42 with current
     * 1 and target 4 gives a 10-pixel fill.
     */
    private static void drawProgressBar(GuiGraphics graphics, int left, int right, int top, int current, int target) {
        drawProgressDiamond(graphics, left, top);
        int barLeft = left + 9;
        int width = Math.max(0, right - barLeft);
        if (width < 3) {
            return;
        }
        graphics.fill(barLeft, top, barLeft + width, top + 6, 0xFF09090C);
        graphics.fill(barLeft + 1, top + 1, barLeft + width - 1, top + 5, PROGRESS_TRACK_COLOR);
        int fill = ControlledUnitCardPresentation.progressFillWidth(current, target, width - 2);
        if (fill > 0) {
            graphics.fill(barLeft + 1, top + 1, barLeft + 1 + fill, top + 5, PROGRESS_FILL_COLOR);
        }
    }

    /**
     * A 5 by 5 pixel diamond: a 3-pixel top and bottom row around a 5-pixel-wide middle block.
     */
    private static void drawProgressDiamond(GuiGraphics graphics, int left, int top) {
        graphics.fill(left + 2, top, left + 5, top + 1, PROGRESS_ICON_COLOR);
        graphics.fill(left + 1, top + 1, left + 6, top + 4, PROGRESS_ICON_COLOR);
        graphics.fill(left + 2, top + 4, left + 5, top + 5, PROGRESS_ICON_COLOR);
    }

    /**
     * A 7-pixel-wide, 7-pixel-tall shield that narrows towards its lower point.
     */
    private static void drawProtectedBadge(GuiGraphics graphics, int left, int top) {
        graphics.fill(left + 1, top, left + 6, top + 1, PROTECTED_BADGE_COLOR);
        graphics.fill(left, top + 1, left + 7, top + 4, PROTECTED_BADGE_COLOR);
        graphics.fill(left + 1, top + 4, left + 6, top + 6, PROTECTED_BADGE_COLOR);
        graphics.fill(left + 2, top + 6, left + 5, top + 7, PROTECTED_BADGE_COLOR);
    }

    private static boolean isDragonCompanion(ControlledUnitSnapshotPayload.Unit unit) {
        return unit.presentation() == ControlledUnitHudPresentation.DRAGON_COMPANION;
    }
}
