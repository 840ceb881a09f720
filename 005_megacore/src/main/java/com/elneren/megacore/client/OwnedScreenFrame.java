/*
 * Computes the screen rectangles for a framed panel, can shrink the panel's height to fit measured
 * content, and paints the panel chrome and a scrollbar. layout turns a screen size and a Spec into
 * a Layout. layoutFittedToContent alternates between layout, a caller-supplied measurer and
 * fittedLayout until the geometry stops changing, then decides whether the content must scroll.
 * The finished Layout is what renderChrome paints, and its rectangles supply the viewport for
 * renderScrollbar. The data types are records, and the class keeps no mutable state.
 */
package com.elneren.megacore.client;

import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;

/** Shared geometry and chrome for owned screens. */
public final class OwnedScreenFrame {
    /**
     * Margin, padding and gap come in regular and compact pairs. layout picks the compact set when
     * the screen cannot fit the preferred size plus twice the regular margin in either dimension.
     */
    public static final int REGULAR_MARGIN = 14;
    public static final int COMPACT_MARGIN = 6;
    public static final int REGULAR_PADDING = 12;
    public static final int COMPACT_PADDING = 8;
    public static final int REGULAR_GAP = 8;
    public static final int COMPACT_GAP = 5;

    /**
     * Colours are packed ARGB with alpha in the top byte. WORLD_DIM and SHADOW are partly
     * transparent black.
     */
    public static final int WORLD_DIM = 0x6800_0000;
    public static final int SHADOW = 0x8A00_0000;
    public static final int BORDER = 0xFF5A_4B32;
    public static final int PANEL = 0xF211_1318;
    public static final int HEADER = 0xF91A_1D23;
    public static final int DEFAULT_ACCENT = 0xFFD6_A84B;
    public static final int TITLE = 0xFFF0_D9A0;

    private OwnedScreenFrame() {}

    /** Pixel rectangle; 0,0 is top-left. */
    public record Rect(int left, int top, int width, int height) {
        /**
         * Negative sizes are rejected here. fromEdges is the way to build a rectangle whose edges
         * may cross, because it clamps the size to zero instead of throwing.
         */
        public Rect { if (width < 0 || height < 0) throw new IllegalArgumentException("Rectangle size cannot be negative"); }
        public static Rect fromEdges(int left, int top, int right, int bottom) { return new Rect(left, top, Math.max(0, right - left), Math.max(0, bottom - top)); }
        public int right() { return left + width; }
        public int bottom() { return top + height; }
        /**
         * The test is half-open: a point on the right or bottom edge is outside, so two adjacent
         * rectangles never both claim it.
         */
        public boolean contains(double x, double y) { return x >= left && x < right() && y >= top && y < bottom(); }
    }

    public enum VerticalAnchor { CENTER, BOTTOM }

    public record Spec(int preferredWidth, int preferredHeight, int minimumContentWidth,
            int minimumContentHeight, int headerHeight, VerticalAnchor anchor) {
        public Spec {
            if (preferredWidth <= 0 || preferredHeight <= 0) throw new IllegalArgumentException("Preferred frame size must be positive");
            if (minimumContentWidth <= 0 || minimumContentHeight <= 0) throw new IllegalArgumentException("Minimum content size must be positive");
            // The header must be strictly shorter than the panel. withPreferredHeight also passes
            // through this check, which is why fittedLayout clamps to at least headerHeight + 1.
            if (headerHeight <= 0 || headerHeight >= preferredHeight) throw new IllegalArgumentException("Header height must fit inside the preferred frame");
            if (anchor == null) throw new IllegalArgumentException("Frame anchor is required");
        }
        public static Spec centered(int preferredWidth, int preferredHeight, int minimumContentWidth,
                int minimumContentHeight, int headerHeight) {
            return new Spec(preferredWidth, preferredHeight, minimumContentWidth,
                    minimumContentHeight, headerHeight, VerticalAnchor.CENTER);
        }
        public static Spec bottom(int preferredWidth, int preferredHeight, int minimumContentWidth,
                int minimumContentHeight, int headerHeight) {
            return new Spec(preferredWidth, preferredHeight, minimumContentWidth,
                    minimumContentHeight, headerHeight, VerticalAnchor.BOTTOM);
        }

        /**
         * Keeps every other field and reruns the constructor checks on the new height.
         */
        public Spec withPreferredHeight(int fittedHeight) {
            return new Spec(preferredWidth, fittedHeight, minimumContentWidth,
                    minimumContentHeight, headerHeight, anchor);
        }
    }

    /** Scrollable content demand measured for a candidate panel. */
    public record ContentFit(boolean enabled, int contentHeight, int reservedBottomHeight) {
        /**
         * Shared instance for the disabled case. The constructor forbids a disabled fit with
         * non-zero sizes, so every disabled fit equals this one.
         */
        private static final ContentFit FIXED = new ContentFit(false, 0, 0);

        public ContentFit {
            if (contentHeight < 0 || reservedBottomHeight < 0)
                throw new IllegalArgumentException("Content fit dimensions cannot be negative");
            if (!enabled && (contentHeight != 0 || reservedBottomHeight != 0))
                throw new IllegalArgumentException("A fixed-height fit cannot carry dimensions");
        }

        public static ContentFit fixedHeight() { return FIXED; }

        /**
         * contentHeight is the full scrollable height. reservedBottomHeight is space kept below
         * the viewport, and it only counts when it is larger than the padding.
         */
        public static ContentFit content(int contentHeight, int reservedBottomHeight) {
            return new ContentFit(true, contentHeight, reservedBottomHeight);
        }
    }

    /**
     * scrollRequired means the content rect is under the Spec minimums or, after fitting, shorter
     * than the measured content.
     */
    public record Layout(Rect panel, Rect header, Rect content, int margin, int padding,
            int gap, boolean compact, boolean scrollRequired) {}

    public static Layout layout(int screenWidth, int screenHeight, Spec spec) {
        // Non-positive screen sizes are treated as 1, so the available sizes below are at least 1.
        final int safeWidth = Math.max(1, screenWidth);
        final int safeHeight = Math.max(1, screenHeight);
        // Example: a 400x300 screen with a 320x240 Spec and header 24 is not compact (400 >= 348
        // and 300 >= 268). So the margin is 14, the panel is 320x240 at (40,30), and the content
        // runs from (52,66) to (348,258), which is 296x192.
        final boolean compact = safeWidth < spec.preferredWidth() + REGULAR_MARGIN * 2
                || safeHeight < spec.preferredHeight() + REGULAR_MARGIN * 2;
        final int margin = compact ? COMPACT_MARGIN : REGULAR_MARGIN;
        final int availableWidth = Math.max(1, safeWidth - margin * 2);
        final int availableHeight = Math.max(1, safeHeight - margin * 2);

        final int panelWidth = Math.min(spec.preferredWidth(), availableWidth);
        final int panelHeight = Math.min(spec.preferredHeight(), availableHeight);
        // The panel is centred in the full screen width. The margin only limits its size.
        final int left = Math.max(0, (safeWidth - panelWidth) / 2);
        // BOTTOM leaves one margin below the panel. CENTER splits the leftover space evenly,
        // rounding down.
        final int top = spec.anchor() == VerticalAnchor.BOTTOM
                ? Math.max(0, safeHeight - margin - panelHeight)
                : Math.max(0, (safeHeight - panelHeight) / 2);
        final int padding = compact ? COMPACT_PADDING : REGULAR_PADDING;
        final int gap = compact ? COMPACT_GAP : REGULAR_GAP;
        // Capped to the panel so a tiny screen never produces a header taller than the panel.
        final int headerHeight = Math.min(spec.headerHeight(), Math.max(1, panelHeight));

        // These min and max calls keep the content rect inside the panel even when the padding
        // exceeds the panel size. In that case the rect collapses to zero width or height instead
        // of going negative.
        final int contentLeft = Math.min(left + padding, left + panelWidth);
        final int contentTop = Math.min(top + headerHeight + padding, top + panelHeight);
        final int contentRight = Math.max(contentLeft, left + panelWidth - padding);
        final int contentBottom = Math.max(contentTop, top + panelHeight - padding);
        final Rect panel = new Rect(left, top, panelWidth, panelHeight);
        final Rect header = new Rect(left, top, panelWidth, headerHeight);
        final Rect content = Rect.fromEdges(contentLeft, contentTop, contentRight, contentBottom);
        final boolean scrollRequired = content.width() < spec.minimumContentWidth()
                || content.height() < spec.minimumContentHeight();
        return new Layout(panel, header, content, margin, padding, gap, compact,
                scrollRequired);
    }

    public static Layout layoutFittedToContent(int screenWidth, int screenHeight,
            Spec spec, Function<Layout, ContentFit> measurer) {
        if (measurer == null) throw new IllegalArgumentException("Content measurer is required");
        Layout current = layout(screenWidth, screenHeight, spec);
        Layout previous = null;
        Layout safestCandidate = null;
        // At most six fitting passes, so the measurer is called at most seven times, counting the
        // final remeasure.
        for (int pass = 0; pass < 6; pass++) {
            final ContentFit fit = requireFit(measurer.apply(current));
            // A fixed-height fit means no fitting: the unfitted layout is returned as is, with no
            // overflow check.
            if (!fit.enabled()) return current;
            final Layout next = fittedLayout(screenWidth, screenHeight, spec,
                    current, fit);
            safestCandidate = taller(safestCandidate, next);
            // A fixed point has been reached: the proposal reproduces the layout that was just
            // measured.
            if (sameGeometry(current, next))
                return withContentOverflow(current, spec, fit);
            // Two layouts are alternating. The taller one is chosen so content is least likely to
            // be clipped, and it is remeasured because the latest fit belongs to the other layout.
            if (previous != null && sameGeometry(previous, next)) {
                final Layout safe = taller(previous, current);
                final ContentFit safeFit = requireFit(measurer.apply(safe));
                return withContentOverflow(safe, spec, safeFit);
            }
            previous = current;
            current = next;
        }
        // The passes ran out, so the tallest proposal seen is measured once more before the
        // overflow check.
        final Layout safe = safestCandidate == null ? current : safestCandidate;
        return withContentOverflow(safe, spec, requireFit(measurer.apply(safe)));
    }

    private static Layout fittedLayout(int screenWidth, int screenHeight, Spec spec,
            Layout measuredLayout, ContentFit fit) {
        // The viewport is never sized below the Spec minimum, even for short content.
        final int requestedViewportHeight = Math.max(
                spec.minimumContentHeight(), fit.contentHeight());
        // Summed as a long so a huge contentHeight cannot overflow before the clamp. Example:
        // header 24 + padding 12 + content 100 + reserve 20 = 156.
        final long requestedPanelHeight = (long) spec.headerHeight()
                + measuredLayout.padding() + requestedViewportHeight
                + effectiveBottomReserve(measuredLayout, fit);
        // Clamping to the original preferred height means fitting can only shrink the panel.
        // Clamping to at least headerHeight + 1 keeps the derived Spec valid.
        final int fittedHeight = (int) Math.clamp(requestedPanelHeight,
                spec.headerHeight() + 1L, spec.preferredHeight());
        // layout runs again with the new height, so compact mode, margin and padding are
        // recomputed for the smaller panel. That can change the content width, which is why the
        // caller measures again.
        return layout(screenWidth, screenHeight, spec.withPreferredHeight(fittedHeight));
    }

    private static Layout withContentOverflow(Layout layout, Spec spec, ContentFit fit) {
        if (!fit.enabled()) return layout;
        // Mirrors the sum in fittedLayout. Continuing the example, 156 - 24 - 12 - 20 = 100, which
        // holds 100 of content without scrolling.
        final int viewportHeight = Math.max(0, layout.panel().height()
                - layout.header().height() - layout.padding()
                - effectiveBottomReserve(layout, fit));
        // This only ever sets the flag: a layout already marked for scrolling stays marked.
        final boolean scrollRequired = layout.scrollRequired()
                || viewportHeight < spec.minimumContentHeight()
                || fit.contentHeight() > viewportHeight;
        // Returns the same instance when the flag does not change.
        if (scrollRequired == layout.scrollRequired()) return layout;
        return new Layout(layout.panel(), layout.header(), layout.content(),
                layout.margin(), layout.padding(), layout.gap(), layout.compact(),
                scrollRequired);
    }

    private static int effectiveBottomReserve(Layout layout, ContentFit fit) {
        // The bottom gap is at least the padding, so a reservedBottomHeight smaller than the
        // padding has no effect.
        return Math.max(layout.padding(), fit.reservedBottomHeight());
    }

    private static ContentFit requireFit(ContentFit fit) {
        if (fit == null) throw new IllegalArgumentException("Content measurer returned null");
        return fit;
    }

    private static Layout taller(Layout first, Layout second) {
        if (first == null) return second;
        // On equal heights the first argument wins.
        return second.panel().height() > first.panel().height() ? second : first;
    }

    /**
     * Compares everything except scrollRequired, which is settled afterwards by
     * withContentOverflow.
     */
    private static boolean sameGeometry(Layout first, Layout second) {
        return first.panel().equals(second.panel())
                && first.header().equals(second.header())
                && first.content().equals(second.content())
                && first.margin() == second.margin()
                && first.padding() == second.padding()
                && first.gap() == second.gap()
                && first.compact() == second.compact();
    }

    public static void renderChrome(GuiGraphics graphics, int screenWidth, int screenHeight,
            Layout layout, int accent) {
        final Rect panel = layout.panel();
        // Each fill paints over the previous one. The order is: dim the world, a 4-pixel shadow, a
        // 1-pixel border, the panel body, the header band, then a 2-pixel accent stripe along the
        // top edge.
        graphics.fill(0, 0, screenWidth, screenHeight, WORLD_DIM);
        graphics.fill(panel.left() - 4, panel.top() - 4, panel.right() + 4,
                panel.bottom() + 4, SHADOW);
        graphics.fill(panel.left() - 1, panel.top() - 1, panel.right() + 1,
                panel.bottom() + 1, BORDER);
        graphics.fill(panel.left(), panel.top(), panel.right(), panel.bottom(), PANEL);
        graphics.fill(panel.left(), panel.top(), panel.right(), layout.header().bottom(),
                HEADER);
        graphics.fill(panel.left(), panel.top(), panel.right(), panel.top() + 2, accent);
    }

    public static void renderScrollbar(GuiGraphics graphics, Rect viewport, int contentHeight,
            int scrollOffset, int accent) {
        // Nothing is drawn when the content fits in the viewport or the viewport has no height.
        final int maxOffset = Math.max(0, contentHeight - viewport.height());
        if (maxOffset == 0 || viewport.height() <= 0) return;
        final int trackHeight = viewport.height();
        // Thumb length is proportional to the visible fraction but never under 16 pixels. Example:
        // viewport 100 and content 400 give a thumb of 25 and travel of 75; offset 150 of a
        // maximum 300 puts the thumb 38 pixels down (37.5 rounded).
        final int thumbHeight = Math.max(16, trackHeight * trackHeight
                / Math.max(trackHeight, contentHeight));
        // If the viewport is shorter than 16 pixels, the thumb overflows it and travel is 0, which
        // pins the thumb to the top.
        final int travel = Math.max(0, trackHeight - thumbHeight);
        // Out-of-range offsets are clamped rather than rejected.
        final int clampedOffset = Math.clamp(scrollOffset, 0, maxOffset);
        final int thumbTop = viewport.top() + (int) Math.round(travel * ((double) clampedOffset / maxOffset));
        // The 2-pixel track sits 3 pixels in from the viewport's right edge. The thumb extends one
        // pixel past the track on each side.
        final int x = viewport.right() - 3;
        graphics.fill(x, viewport.top(), x + 2, viewport.bottom(), 0x804B4E55);
        graphics.fill(x - 1, thumbTop, x + 3, thumbTop + thumbHeight, accent);
    }
}
