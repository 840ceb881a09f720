/*
 * Computes pixel geometry for the class skill tree as stateless static functions. It covers stat
 * column counts and sizes, a centered grid of active-skill cards, and equal-width passive lanes
 * within a branch. It also fits each passive label into at most two lines. Results come back as
 * immutable lists or records. Label fitting takes a string-width function rather than a font, so
 * the word-breaking and ellipsis rules depend only on the widths it reports. PassiveLane supplies
 * the inset label box whose width can serve as passiveLabel's maxWidth.
 */
package com.elneren.megacore.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

/** Client-only geometry for the skill tree. */
public final class ClassSkillTreeLayout {
    public static final int MAX_ACTIVE_COLUMNS = 3;
    public static final int ACTIVE_CARD_GAP = 8;
    public static final int ACTIVE_MIN_CARD_WIDTH = 116;
    public static final int ACTIVE_MAX_CARD_HEIGHT = 72;
    public static final int PASSIVE_LANE_INSET = 8;
    public static final int PASSIVE_LANE_GAP = 8;
    public static final int PASSIVE_LABEL_INSET = 4;
    public static final int PASSIVE_LABEL_MAX_LINES = 2;
    private static final String ELLIPSIS = "…";

    private ClassSkillTreeLayout() {
    }

    public static int statColumns(int width) {
        // A width of 720 or more gives three columns, 470 to 719 gives two, and anything narrower
        // gives one.
        return width >= 720 ? 3 : width >= 470 ? 2 : 1;
    }

    public static int statPanelSize(int available, int maximum) {
        // Keeps a 32 px margin, caps at maximum and never returns less than 1, e.g. available 300
        // with maximum 256 gives 256, and available 20 gives 1.
        return Math.max(1, Math.min(maximum, available - 32));
    }

    public static int statRowHeight(int labelLines) {
        // One line (or zero or negative input) gives 24 px; two or more lines are clamped to two,
        // giving 30 px.
        return Math.max(24, Math.clamp(labelLines, 1, 2) * 10 + 10);
    }

    public static List<Rect> activeCards(int left, int top, int width, int height, int count) {
        // Non-positive sizes or counts produce no cards rather than zero-sized rectangles.
        if (width <= 0 || height <= 0 || count <= 0) return List.of();
        int columns = Math.min(MAX_ACTIVE_COLUMNS, count);
        // Drop columns until each card reaches the minimum card width (or only one column is left).
        while (columns > 1 && cardWidth(width, columns) < ACTIVE_MIN_CARD_WIDTH) columns--;
        // Ceiling division. Example: width 300 with 5 cards drops from 3 columns (94 px each,
        // under 116) to 2 (146 px), so there are 3 rows. With height 200 each card is min(72, 184
        // / 3) = 61 px tall.
        int rows = (count + columns - 1) / columns;
        int gap = ACTIVE_CARD_GAP;
        int cardWidth = Math.max(1, cardWidth(width, columns));
        int cardHeight = Math.max(1, Math.min(ACTIVE_MAX_CARD_HEIGHT,
            (height - gap * Math.max(0, rows - 1)) / rows));
        int gridHeight = rows * cardHeight + gap * Math.max(0, rows - 1);
        // The grid is centered vertically when it is shorter than the area; it is never shifted
        // above top.
        int gridTop = top + Math.max(0, (height - gridHeight) / 2);

        ArrayList<Rect> cards = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int row = index / columns;
            int column = index % columns;
            // A short last row is centered on its own. In the example above the single fifth card
            // sits at left + (300 - 146) / 2 = left + 77.
            int rowCount = Math.min(columns, count - row * columns);
            int rowWidth = rowCount * cardWidth + gap * Math.max(0, rowCount - 1);
            int rowLeft = left + Math.max(0, (width - rowWidth) / 2);
            cards.add(new Rect(rowLeft + column * (cardWidth + gap),
                gridTop + row * (cardHeight + gap), cardWidth, cardHeight));
        }
        return List.copyOf(cards);
    }

    private static int cardWidth(int width, int columns) {
        return (width - ACTIVE_CARD_GAP * Math.max(0, columns - 1)) / columns;
    }

    public static int passiveNodeLeft(int branchLeft, int branchWidth, int columns,
                                      int column, int nodeSize) {
        PassiveLane lane = passiveLane(branchLeft, branchWidth, columns, column);
        // When the node is wider than the lane, the offset is negative and the node overhangs both
        // lane edges.
        return lane.left() + (lane.width() - nodeSize) / 2;
    }

    public static List<PassiveLane> passiveLanes(int branchLeft, int branchWidth, int columns) {
        if (branchWidth <= 0 || columns <= 0) return List.of();
        // There are never more lanes than pixels, so every lane can be at least 1 px wide.
        int safeColumns = Math.min(columns, branchWidth);
        // The inset is up to 8 px per side but shrinks so the inner width still holds one pixel
        // per column.
        int inset = Math.min(PASSIVE_LANE_INSET,
            Math.max(0, (branchWidth - safeColumns) / 2));
        int innerWidth = Math.max(safeColumns, branchWidth - inset * 2);
        // The gap is up to 8 px, reduced so the lanes keep at least 1 px each; a single lane has
        // no gap.
        int gap = safeColumns == 1 ? 0 : Math.min(PASSIVE_LANE_GAP,
            Math.max(0, (innerWidth - safeColumns) / (safeColumns - 1)));
        int lanesWidth = innerWidth - gap * Math.max(0, safeColumns - 1);
        int baseWidth = lanesWidth / safeColumns;
        // Leftover pixels go one each to the leftmost lanes. Example: width 100 with 3 columns
        // gives inset 8, gap 8 and lanesWidth 68, so the lanes are 23, 23 and 22 px at offsets 8,
        // 39 and 70, ending exactly 8 px from the right edge.
        int remainder = lanesWidth % safeColumns;
        ArrayList<PassiveLane> lanes = new ArrayList<>(safeColumns);
        int left = branchLeft + inset;
        for (int column = 0; column < safeColumns; column++) {
            int width = baseWidth + (column < remainder ? 1 : 0);
            lanes.add(new PassiveLane(left, width));
            left += width + gap;
        }
        return List.copyOf(lanes);
    }

    public static PassiveLane passiveLane(int branchLeft, int branchWidth,
                                          int columns, int column) {
        List<PassiveLane> lanes = passiveLanes(branchLeft, branchWidth, Math.max(1, columns));
        if (lanes.isEmpty()) {
            // No lanes fit the branch; fall back to a single lane covering it.
            return new PassiveLane(branchLeft, Math.max(1, branchWidth));
        }
        // Out-of-range column indexes snap to the first or last lane instead of throwing.
        return lanes.get(Math.clamp(column, 0, lanes.size() - 1));
    }

    /**
     * Tries, in order, one line; the best two-line word break; the longest whole-word first line
     * with the rest ellipsized; and finally a character-level split. The truncated flag reports
     * whether any text was cut.
     */
    public static PassiveLabel passiveLabel(String rawText, int maxWidth,
                                            ToIntFunction<String> measure) {
        Objects.requireNonNull(measure, "measure");
        int safeWidth = Math.max(1, maxWidth);
        String text = normalizeLabel(rawText);
        if (text.isEmpty()) return new PassiveLabel(List.of(), false);
        if (measure.applyAsInt(text) <= safeWidth) {
            return new PassiveLabel(List.of(text), false);
        }

        // After normalization the words are separated by single spaces, so no word is empty.
        List<String> words = Arrays.asList(text.split(" "));
        String bestLeft = null;
        String bestRight = null;
        int bestScore = Integer.MAX_VALUE;
        for (int split = 1; split < words.size(); split++) {
            String left = String.join(" ", words.subList(0, split));
            String right = String.join(" ", words.subList(split, words.size()));
            int leftWidth = measure.applyAsInt(left);
            int rightWidth = measure.applyAsInt(right);
            if (leftWidth > safeWidth || rightWidth > safeWidth) continue;
            // The largest line should be as short as possible; secondary balance avoids a
            // needlessly lopsided break when multiple breakpoints share the same largest line.
            int score = Math.max(leftWidth, rightWidth) * 1000
                + Math.abs(leftWidth - rightWidth);
            // The comparison is strict, so the earliest split wins an exact tie. Example: halves
            // of 40 and 30 score 40010, which beats 45 and 25 at 45020.
            if (score < bestScore) {
                bestScore = score;
                bestLeft = left;
                bestRight = right;
            }
        }
        if (bestLeft != null) return new PassiveLabel(List.of(bestLeft, bestRight), false);

        // Reached when no single break fits both halves, e.g. when the tail words together are too
        // wide. The first line then takes as many whole words as fit.
        int prefixWords = longestWordPrefix(words, safeWidth, measure);
        if (prefixWords > 0 && prefixWords < words.size()) {
            String first = String.join(" ", words.subList(0, prefixWords));
            String remainder = String.join(" ", words.subList(prefixWords, words.size()));
            TruncatedLine second = truncateLine(remainder, safeWidth, measure);
            return new PassiveLabel(List.of(first, second.text()), second.truncated());
        }

        // Reached when even the first word overflows, so the first line is cut at a code-point
        // boundary instead.
        String first = prefixByWidth(text, safeWidth, measure).stripTrailing();
        // Not even one code point fits, so a single line is returned and marked truncated.
        if (first.isEmpty()) {
            TruncatedLine only = truncateLine(text, safeWidth, measure);
            return new PassiveLabel(List.of(only.text()), true);
        }
        // stripLeading drops the space that was left at the break.
        String remainder = text.substring(first.length()).stripLeading();
        if (remainder.isEmpty()) return new PassiveLabel(List.of(first), false);
        TruncatedLine second = truncateLine(remainder, safeWidth, measure);
        return new PassiveLabel(List.of(first, second.text()), second.truncated());
    }

    private static int longestWordPrefix(List<String> words, int maxWidth,
                                         ToIntFunction<String> measure) {
        int prefix = 0;
        for (int count = 1; count <= words.size(); count++) {
            String candidate = String.join(" ", words.subList(0, count));
            if (measure.applyAsInt(candidate) > maxWidth) break;
            prefix = count;
        }
        return prefix;
    }

    private static TruncatedLine truncateLine(String text, int maxWidth,
                                              ToIntFunction<String> measure) {
        if (measure.applyAsInt(text) <= maxWidth) return new TruncatedLine(text, false);
        // If the ellipsis alone is too wide, the text is hard-cut with no ellipsis but is still
        // flagged truncated.
        if (measure.applyAsInt(ELLIPSIS) > maxWidth) {
            return new TruncatedLine(prefixByWidth(text, maxWidth, measure), true);
        }
        // Reserves the ellipsis width, which assumes the measured widths of the prefix and the
        // ellipsis add up.
        String prefix = prefixByWidth(text, maxWidth - measure.applyAsInt(ELLIPSIS), measure)
            .stripTrailing();
        return new TruncatedLine(prefix + ELLIPSIS, true);
    }

    private static String prefixByWidth(String text, int maxWidth,
                                        ToIntFunction<String> measure) {
        int end = 0;
        while (end < text.length()) {
            int next = end + Character.charCount(text.codePointAt(end));
            String candidate = text.substring(0, next);
            if (measure.applyAsInt(candidate) > maxWidth) break;
            end = next;
        }
        return text.substring(0, end);
    }

    private static String normalizeLabel(String rawText) {
        // Null becomes an empty label; runs of any whitespace, including newlines, collapse to a
        // single space.
        return Objects.requireNonNullElse(rawText, "").strip().replaceAll("\\s+", " ");
    }

    /**
     * right() and bottom() are exclusive edges.
     */
    public record Rect(int left, int top, int width, int height) {
        public int right() { return left + width; }
        public int bottom() { return top + height; }
    }

    /** A lane cell within one branch. {@code left + width} is exclusive. */
    public record PassiveLane(int left, int width) {
        public int right() { return left + width; }
        public int centerX() { return left + width / 2; }
        public int labelLeft() {
            // The inset is up to 4 px but at most (width - 1) / 2, so the label keeps at least 1
            // px. Example: width 23 gives labelLeft left + 4 and labelWidth 15, while width 5
            // gives an inset of 2 and labelWidth 1.
            return left + Math.min(PASSIVE_LABEL_INSET, Math.max(0, (width - 1) / 2));
        }
        public int labelWidth() {
            int inset = Math.min(PASSIVE_LABEL_INSET, Math.max(0, (width - 1) / 2));
            return Math.max(1, right() - labelLeft() - inset);
        }
    }

    public record PassiveLabel(List<String> lines, boolean truncated) {
        /**
         * Copies lines into an immutable list and rejects more than PASSIVE_LABEL_MAX_LINES, so
         * every label renders in one or two rows.
         */
        public PassiveLabel {
            lines = List.copyOf(lines);
            if (lines.size() > PASSIVE_LABEL_MAX_LINES) {
                throw new IllegalArgumentException(
                    "Passive labels support at most two lines");
            }
        }
    }

    private record TruncatedLine(String text, boolean truncated) {
    }
}
