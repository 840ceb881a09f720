/*
 * Computes GUI-scaled rectangles for overlay panels so they stay inside an eight-pixel margin and
 * below a given top edge. topRightOverlayBottom turns a raw-pixel boss-bar bottom into a scaled
 * minimum top, which the panel methods can accept as minimumTop. Each panel method returns the
 * shared zero-size EMPTY rectangle whenever the minimum size cannot fit, and callers can detect
 * this through Rect.visible(). The text helpers limit how many lines, or how many code points, a
 * caller may draw.
 */
package com.elneren.megacore.client;

/** Pure scaled-screen rectangles for overlays that must never cross persistent HUD owners. */
public final class HudSafeLayout {
    public static final int EDGE_MARGIN = 8;
    private static final Rect EMPTY = new Rect(0, 0, 0, 0);

    private HudSafeLayout() {
    }

    /** Converts a raw-pixel height to GUI coordinates and returns the clamped bottom edge below it. */
    public static int topRightOverlayBottom(
            int screenHeight,
            int rawBossBarBottom,
            double guiScale,
            int frameAllowance) {
        // Degenerate input falls back to the top margin: a screen too short for two margins, no
        // boss bar, or a zero, negative or non-finite scale.
        if (screenHeight <= EDGE_MARGIN * 2
                || rawBossBarBottom <= 0
                || !Double.isFinite(guiScale)
                || guiScale <= 0.0D) {
            return EDGE_MARGIN;
        }
        // Rounding up keeps a partial scaled pixel of boss bar covered; for example, a raw bottom
        // of 57 at scale 2.0 becomes 29, and with an allowance of 4 the result is 8 + 29 + 4 = 41.
        int scaledBossBarBottom = (int) Math.ceil(rawBossBarBottom / guiScale);
        // The sum is done in long so a huge allowance cannot overflow before clamping. A negative
        // allowance counts as zero.
        long bottom = (long) EDGE_MARGIN + scaledBossBarBottom + Math.max(0, frameAllowance);
        return (int) Math.min(screenHeight - EDGE_MARGIN, Math.max(EDGE_MARGIN, bottom));
    }

    public static Rect rightAnchoredPanel(
            int screenWidth,
            int screenHeight,
            int minimumTop,
            int preferredWidth,
            int preferredHeight,
            int minimumWidth,
            int minimumHeight) {
        int maximumWidth = screenWidth - EDGE_MARGIN * 2;
        if (maximumWidth < minimumWidth
                || preferredWidth <= 0
                || preferredHeight <= 0) {
            return EMPTY;
        }
        // Width is the preferred width raised to the minimum, then capped to the screen; for
        // example, on a 320x240 screen with minimumTop 41, preferred 150x100 and minimum 100x40,
        // the result is left 162, top 41, width 150, height 100.
        int width = Math.min(Math.max(preferredWidth, minimumWidth), maximumWidth);
        int top = Math.max(EDGE_MARGIN, minimumTop);
        int availableHeight = screenHeight - EDGE_MARGIN - top;
        if (availableHeight < minimumHeight) {
            return EMPTY;
        }
        int height = Math.min(preferredHeight, availableHeight);
        // This second check catches a preferred height below the minimum, which survives the cap
        // above.
        if (height < minimumHeight) {
            return EMPTY;
        }
        return new Rect(screenWidth - EDGE_MARGIN - width, top, width, height);
    }

    public static Rect topCenteredPanel(
            int screenWidth,
            int screenHeight,
            int minimumTop,
            int preferredWidth,
            int preferredHeight,
            int minimumWidth,
            int minimumHeight) {
        int maximumWidth = screenWidth - EDGE_MARGIN * 2;
        if (maximumWidth < minimumWidth
                || preferredWidth <= 0
                || preferredHeight <= 0) {
            return EMPTY;
        }
        int width = Math.min(Math.max(preferredWidth, minimumWidth), maximumWidth);
        int top = Math.max(EDGE_MARGIN, minimumTop);
        int availableHeight = screenHeight - EDGE_MARGIN - top;
        if (availableHeight < minimumHeight) {
            return EMPTY;
        }
        int height = Math.min(preferredHeight, availableHeight);
        if (height < minimumHeight) {
            return EMPTY;
        }
        // Centring uses integer division, so an odd leftover pixel goes to the right side.
        return new Rect((screenWidth - width) / 2, top, width, height);
    }

    public static Rect leftAnchoredPanel(
            int screenWidth,
            int screenHeight,
            int minimumTop,
            int preferredWidth,
            int preferredHeight,
            int minimumWidth,
            int minimumHeight) {
        int maximumWidth = screenWidth - EDGE_MARGIN * 2;
        if (maximumWidth < minimumWidth || preferredWidth <= 0 || preferredHeight <= 0) {
            return EMPTY;
        }
        int width = Math.min(Math.max(preferredWidth, minimumWidth), maximumWidth);
        int top = Math.max(EDGE_MARGIN, minimumTop);
        int availableHeight = screenHeight - EDGE_MARGIN - top;
        if (availableHeight < minimumHeight) {
            return EMPTY;
        }
        int height = Math.min(preferredHeight, availableHeight);
        return height < minimumHeight ? EMPTY : new Rect(EDGE_MARGIN, top, width, height);
    }

    /** Lines that may be drawn within a strip without the final line crossing its lower margin. */
    public static int visibleLineCapacity(
            int stripHeight,
            int lineAdvance,
            int requestedLines) {
        // Whole lines only: a 40-pixel strip with a 9-pixel advance holds 4 lines, even if more
        // are requested.
        if (stripHeight <= 0 || lineAdvance <= 0 || requestedLines <= 0) {
            return 0;
        }
        return Math.min(requestedLines, stripHeight / lineAdvance);
    }

    /** Normalizes text to one measurable and bounded HUD run. */
    public static String boundedSingleLine(String value, int maximumCodePoints) {
        if (value == null || maximumCodePoints <= 0) {
            return "";
        }
        // Each CR and each LF becomes its own space, so CRLF leaves two spaces; surrounding
        // whitespace is then trimmed.
        String collapsed = value
                .replace('\r', ' ')
                .replace('\n', ' ')
                .trim();
        int codePoints = collapsed.codePointCount(0, collapsed.length());
        if (codePoints <= maximumCodePoints) {
            return collapsed;
        }
        if (maximumCodePoints == 1) {
            return "\u2026";
        }
        // Keeps maximumCodePoints - 1 code points plus the ellipsis, so the result never exceeds
        // the limit; for example, "abcdefg" with a limit of 5 becomes "abcd…".
        int end = collapsed.offsetByCodePoints(0, maximumCodePoints - 1);
        return collapsed.substring(0, end).stripTrailing() + "\u2026";
    }

    /**
     * right() and bottom() are exclusive edges, computed as left + width and top + height.
     */
    public record Rect(int left, int top, int width, int height) {
        public int right() {
            return left + width;
        }

        public int bottom() {
            return top + height;
        }

        public boolean visible() {
            return width > 0 && height > 0;
        }
    }
}
