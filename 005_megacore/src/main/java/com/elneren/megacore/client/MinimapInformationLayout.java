/*
 * Places the information panel under a minimap, given the minimap's raw-pixel rectangle, the GUI
 * scale and measured text widths. plan returns a hidden layout when inputs are invalid, the panel
 * would come within 8 pixels of a GUI edge, or the panel or location column would be too narrow.
 * fitLocation trims the location text to the width plan produced.
 */
package com.elneren.megacore.client;

import java.util.function.ToIntFunction;

/** Keeps the minimap information panel inside the GUI coordinate space at any GUI scale. */
final class MinimapInformationLayout {
    static final int PADDING = 3;
    static final int COLUMN_GAP = 6;
    private static final int ROW_GAP = 2;
    private static final HudSafeLayout.Rect EMPTY = new HudSafeLayout.Rect(0, 0, 0, 0);

    private MinimapInformationLayout() {}

    static Layout plan(int guiWidth, int guiHeight, double guiScale, int rawLeft, int rawTop, int rawWidth, int rawHeight,
                       int lineHeight, int clockWidth, int coordinateWidth) {
        if (!Double.isFinite(guiScale) || guiScale <= 0 || rawWidth <= 0 || rawHeight <= 0 || lineHeight <= 0
                || guiWidth <= 16 || guiHeight <= 16) return Layout.hidden();
        // Raw pixels become GUI units rounded inward, and the panel top sits 4 raw pixels below
        // the minimap; e.g. raw left 100, width 200 at scale 3 gives left 34, right 100, width 66.
        int left = (int) Math.ceil(rawLeft / guiScale);
        int right = (int) Math.floor((rawLeft + (double) rawWidth) / guiScale);
        int top = (int) Math.ceil((rawTop + (double) rawHeight + 4.0) / guiScale);
        int width = right - left;
        if (left < 8 || right > guiWidth - 8
                || top < 8 || width < 48) return Layout.hidden();

        // Header text shrinks only above scale 2: at scale 4 it draws at half size, and at 2 or
        // below it stays at 1.
        float headerScale = (float) Math.min(1.0, 2.0 / guiScale);
        int innerWidth = width - PADDING * 2;
        // Scaled text sizes are rounded up to whole pixels so the panel always holds complete rows.
        int scaledClockWidth = (int) Math.ceil(Math.max(0, clockWidth) * headerScale);
        // Kept in unscaled text units because fitLocation compares it with unscaled measurements;
        // e.g. inner 60, clock 20 at scale 1 gives (60-20-6)/1 = 34.
        int locationWidth = (int) Math.floor((innerWidth - scaledClockWidth - COLUMN_GAP) / headerScale);
        if (locationWidth < 12) return Layout.hidden();

        // Coordinates draw at 85% of header size, smaller still if their unscaled width would not
        // fit the inner width less one pixel.
        float coordinateScale = Math.min(headerScale * 0.85f, (innerWidth - 1f) / Math.max(1, coordinateWidth));
        int headerHeight = (int) Math.ceil(lineHeight * headerScale);
        int coordinateHeight = (int) Math.ceil(lineHeight * headerScale * 0.85f);
        int headerY = top + PADDING;
        int coordinateY = headerY + headerHeight + ROW_GAP;
        int height = PADDING * 2 + headerHeight + ROW_GAP + coordinateHeight;
        // If both rows pass the bottom margin the coordinate row is dropped; if the header alone
        // still does not fit, the panel is hidden.
        boolean showCoordinates = top + height <= guiHeight - 8;
        if (!showCoordinates) height = PADDING * 2 + headerHeight;
        if (top + height > guiHeight - 8) return Layout.hidden();
        // Right-aligns the clock inside the padding.
        int clockX = right - PADDING - scaledClockWidth;
        return new Layout(new HudSafeLayout.Rect(left, top, width, height), headerScale, coordinateScale,
                locationWidth, clockX, headerY, coordinateY, showCoordinates);
    }

    /** Shortens location text by whole Unicode code points, adding an ellipsis, until it fits the width. */
    static String fitLocation(String value, int width, ToIntFunction<String> measure) {
        // Passes the value through HudSafeLayout.boundedSingleLine with a 512 limit before
        // measuring.
        var text = HudSafeLayout.boundedSingleLine(value, 512);
        if (measure.applyAsInt(text) <= width) return text;
        final String ellipsis = "\u2026";
        // If even the ellipsis does not fit, the result is empty.
        if (measure.applyAsInt(ellipsis) > width) return "";
        int low = 0;
        // Binary search for the longest code-point prefix that fits with the ellipsis. Rounding
        // middle up always moves low forward, and when no prefix fits low ends at 0, leaving only
        // the ellipsis.
        int high = text.codePointCount(0, text.length());
        while (low < high) {
            int middle = (low + high + 1) / 2;
            var candidate = text.substring(0, text.offsetByCodePoints(0, middle)) + ellipsis;
            if (measure.applyAsInt(candidate) <= width) low = middle;
            else high = middle - 1;
        }
        return text.substring(0, text.offsetByCodePoints(0, low)) + ellipsis;
    }

    record Layout(HudSafeLayout.Rect panel, float headerScale, float coordinateScale, int locationWidth,
                  int clockX, int headerY, int coordinateY, boolean showCoordinates) {
        /**
         * Zero-sized panel at unit scales with the coordinate row off.
         */
        static Layout hidden() { return new Layout(EMPTY, 1f, 1f, 0, 0, 0, 0, false); }
    }
}
