/*
 * Defines fixed corridor layouts for the three catalog mines, chosen by path string. Each layout
 * is a list of axis-aligned segments in right/ahead coordinates, three terminals with outward
 * facings, and a landmark at a junction. Every plan's first segment starts at (0, -8), matching
 * ENTRANCE_RIGHT and ENTRANCE_AHEAD. The records check their own rules in compact constructors, so
 * a malformed layout throws as soon as its plan is built.
 */
package com.elneren.megamining.mine;

import java.util.List;

/** Authored corridor topology of the catalog mines. */
public final class CatalogMineTopology {
    public static final int LAYOUT_VERSION = 10;
    public static final int ENTRANCE_RIGHT = 0;
    public static final int ENTRANCE_AHEAD = -8;
    public static final int CORRIDOR_HALF_WIDTH = 2;
    public static final int MAX_ROUTE = 130;
    public static final int MAX_WIDTH_WITH_ARENAS = 116;
    public static final int MAX_DEPTH_WITH_ARENAS = 106;
    public static final int MAX_ARENA_RADIUS = 12;

    /**
     * The same three paths that forMine accepts, in the same order.
     */
    private static final List<String> MINE_PATHS = List.of(
            "silver_claim",
            "stone_crown_rift",
            "nether_ore_drift"
   );

    private CatalogMineTopology() {
    }

    public static List<String> minePaths() {
        return MINE_PATHS;
    }

    public static Plan forMine(String minePath) {
        return switch (minePath) {
            case "silver_claim" -> silverClaim();
            case "stone_crown_rift" -> stoneCrownRift();
            case "nether_ore_drift" -> netherOreDrift();
            // Any path outside the three known ones throws rather than returning an empty plan.
            default -> throw new IllegalArgumentException("No catalog topology for " + minePath);
       };
   }

    /**
     * Spine to ahead 12, a switchback left to -10 and right to 10 up to ahead 40, side branches
     * from ahead 19 going west and ahead 33 going east, then straight on to 68.
     */
    private static Plan silverClaim() {
        return new Plan("silver_claim", Style.SILVER_SWITCHBACK, List.of(
                segment(0, -8, 0, 12),
                segment(0, 12, -10, 12), segment(-10, 12, -10, 26), segment(-10, 26, 10, 26),
                segment(10, 26, 10, 40), segment(10, 40, 0, 40),
                segment(-10, 19, -30, 19), segment(-30, 19, -40, 19),
                segment(10, 33, 30, 33), segment(30, 33, 40, 33),
                segment(0, 40, 0, 58), segment(0, 58, 0, 68)
       ), List.of(
                terminal(0, -40, 19, Facing.WEST),
                terminal(1, 40, 33, Facing.EAST),
                terminal(2, 0, 68, Facing.FORWARD)
       ), new Landmark(-10, 26));
   }

    /**
     * Two arms leave (0, 16) for right -20 and 20, rejoining along ahead 34 to form a loop;
     * branches reach out to ±44, and the spine runs from (0, 34) to 82.
     */
    private static Plan stoneCrownRift() {
        return new Plan("stone_crown_rift", Style.STONE_CROWN, List.of(
                segment(0, -8, 0, 16),
                segment(0, 16, -20, 16), segment(-20, 16, -20, 34),
                segment(-20, 34, 20, 34),
                segment(0, 16, 20, 16), segment(20, 16, 20, 34),
                segment(-20, 34, -36, 34), segment(-36, 34, -44, 34),
                segment(20, 34, 36, 34), segment(36, 34, 44, 34),
                segment(0, 34, 0, 68), segment(0, 68, 0, 82)
       ), List.of(
                terminal(0, -44, 34, Facing.WEST),
                terminal(1, 44, 34, Facing.EAST),
                terminal(2, 0, 82, Facing.FORWARD)
       ), new Landmark(0, 34));
   }

    /**
     * Forks at (-6, 26) west to -40 and east to 18; from right 18 a branch at ahead 40 runs east
     * to 42, and the main line goes on to 54, then jogs to right 6 and ends at 68.
     */
    private static Plan netherOreDrift() {
        return new Plan("nether_ore_drift", Style.NETHER_FORK, List.of(
                segment(0, -8, 0, 12),
                segment(0, 12, -6, 12), segment(-6, 12, -6, 26), segment(-6, 26, -30, 26),
                segment(-30, 26, -40, 26), segment(-6, 26, 18, 26), segment(18, 26, 18, 40),
                segment(18, 40, 34, 40), segment(34, 40, 42, 40), segment(18, 26, 18, 54),
                segment(18, 54, 6, 54), segment(6, 54, 6, 68)
       ), List.of(
                terminal(0, -40, 26, Facing.WEST),
                terminal(1, 42, 40, Facing.EAST),
                terminal(2, 6, 68, Facing.FORWARD)
       ), new Landmark(-6, 26));
   }

    private static Segment segment(int fromRight, int fromAhead, int toRight, int toAhead) {
        return new Segment(fromRight, fromAhead, toRight, toAhead);
   }

    private static Terminal terminal(int specIndex, int right, int ahead, Facing facing) {
        return new Terminal(specIndex, right, ahead, facing);
   }

    public enum Style { SILVER_SWITCHBACK, STONE_CROWN, NETHER_FORK }
    /**
     * Unit outward step for a terminal in right/ahead terms, such as WEST = (-1, 0).
     */
    public enum Facing {
        WEST(-1, 0), EAST(1, 0), FORWARD(0, 1), BACKWARD(0, -1);
        private final int outwardRight;
        private final int outwardAhead;
        Facing(int outwardRight, int outwardAhead) {
            // A non-cardinal constant would throw while the enum initialises, so bad facings fail
            // at class load.
            if (Math.abs(outwardRight) + Math.abs(outwardAhead) != 1) {
                throw new IllegalArgumentException("Catalog terminal facing must be cardinal");
            }
            this.outwardRight = outwardRight;
            this.outwardAhead = outwardAhead;
       }
        public int outwardRight() { return outwardRight; }
        public int outwardAhead() { return outwardAhead; }
   }

    public record Segment(int fromRight, int fromAhead, int toRight, int toAhead) {
        /**
         * Exactly one axis must change: (0, 12, -10, 12) passes, (0, 0, 1, 1) throws as diagonal,
         * (3, 3, 3, 3) throws as zero length.
         */
        public Segment {
            if (fromRight != toRight && fromAhead != toAhead) {
                throw new IllegalArgumentException("Catalog corridors must be axis aligned");
           }
            if (fromRight == toRight && fromAhead == toAhead) {
                throw new IllegalArgumentException("Catalog corridor cannot have zero length");
           }
       }
   }

    /**
     * Each plan uses index 0 for its west terminal, 1 for its east one and 2 for its forward one.
     */
    public record Terminal(int specIndex, int right, int ahead, Facing facing) {
        public Terminal {
            if (specIndex < 0 || specIndex > 2) {
                throw new IllegalArgumentException("Catalog terminal index must be 0..2");
           }
       }
   }

    public record Landmark(int right, int ahead) {
   }

    public record Plan(
            String minePath,
            Style style,
            List<Segment> segments,
            List<Terminal> terminals,
            Landmark landmark
   ) {
        public Plan {
            // List.copyOf makes the lists unmodifiable and throws on null elements.
            segments = List.copyOf(segments);
            terminals = List.copyOf(terminals);
            // The terminal count is checked, but not whether the three spec indexes are distinct.
            if (segments.isEmpty() || terminals.size() != 3) {
                throw new IllegalArgumentException("Every catalog mine needs corridors and three terminals");
           }
       }
   }
}
