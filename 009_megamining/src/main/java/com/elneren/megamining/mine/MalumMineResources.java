/*
 * Lists the Malum resource vein blocks placed in each mine. forMine chooses vein kinds, walls and
 * sizes from the mine path. forTerminal adds extra veins for one terminal. Each vein is cut from
 * one of two fixed six-cell shapes, called the lower and the upper shape.
 */
package com.elneren.megamining.mine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Malum resource veins placed in each mine. */
public final class MalumMineResources {
    private MalumMineResources() {
    }

    /**
     * Known paths only; any other path throws. The result is an unmodifiable copy.
     */
    public static List<VeinBlock> forMine(String minePath) {
        List<VeinBlock> result = new ArrayList<>();
        switch (minePath) {
            case "old_iron_mine" -> {
                add(result, ResourceKind.SOULSTONE, BossOreVeinTopology.Wall.FAR, -1, 6);
                add(result, ResourceKind.NATURAL_QUARTZ, BossOreVeinTopology.Wall.LEFT, 1, 4);
                add(result, ResourceKind.COPPER, BossOreVeinTopology.Wall.RIGHT, -1, 6);
            }
            case "silver_claim" -> {
                add(result, ResourceKind.BRILLIANCE, BossOreVeinTopology.Wall.FAR, -1, 6);
                upper(result, ResourceKind.COPPER, BossOreVeinTopology.Wall.FAR, 1, 6);
                add(result, ResourceKind.SOULSTONE, BossOreVeinTopology.Wall.LEFT, 1, 6);
                add(result, ResourceKind.NATURAL_QUARTZ, BossOreVeinTopology.Wall.RIGHT, -1, 4);
            }
            case "stone_crown_rift" -> {
                add(result, ResourceKind.CTHONIC_GOLD, BossOreVeinTopology.Wall.FAR, -1, 6);
                upper(result, ResourceKind.COPPER, BossOreVeinTopology.Wall.FAR, 1, 6);
            }
            case "nether_ore_drift" -> add(result, ResourceKind.BLAZING_QUARTZ, BossOreVeinTopology.Wall.FAR, -1, 6);
            default -> throw new IllegalArgumentException("Unknown mine " + minePath);
        }
        return List.copyOf(result);
    }

    public static List<VeinBlock> forTerminal(String minePath, String terminalId) {
        // forMine runs first, so an unknown mine path throws before the terminal is looked at.
        // Terminals with no extra veins get the same blocks as forMine.
        ArrayList<VeinBlock> result = new ArrayList<>(forMine(minePath));
        if (minePath.equals("old_iron_mine") && terminalId.equals("upper_left")) {
            // The upper-left terminal of the old iron mine gets extra upper veins.
            upper(result, ResourceKind.GOLD, BossOreVeinTopology.Wall.FAR, -1, 4);
            upper(result, ResourceKind.CTHONIC_GOLD, BossOreVeinTopology.Wall.LEFT, 1, 6);
        }
        return List.copyOf(result);
    }

    // Adds the first count cells of the upper shape; side mirrors the lateral offset.
    private static void upper(List<VeinBlock> result, ResourceKind kind,
                              BossOreVeinTopology.Wall wall, int side, int count) {
        // count must be at most 6, the number of cells in this shape.
        int[][] shape = {{1, 1, 3}, {1, 1, 4}, {1, 2, 4}, {1, 3, 4}, {2, 2, 4}, {2, 2, 3}};
        for (int index = 0; index < count; index++) {
            int[] cell = shape[index];
            result.add(new VeinBlock(kind, index,
                    new BossOreVeinTopology.Slot(0, wall, cell[0], side * cell[1], cell[2])));
        }
    }

    // Adds the first count cells of the lower shape; side mirrors the lateral offset.
    private static void add(List<VeinBlock> result, ResourceKind kind,
                            BossOreVeinTopology.Wall wall, int side, int count) {
        // Each cell becomes Slot(0, wall, first, side × second, third). With side -1 and count 4,
        // the second values 1, 2, 2 and 3 become -1, -2, -2 and -3, and the blocks get indexes 0
        // to 3.
        int[][] shape = {{1, 1, 1}, {1, 2, 1}, {1, 2, 2}, {1, 3, 2}, {1, 3, 3}, {2, 2, 2}};
        for (int index = 0; index < count; index++) {
            int[] cell = shape[index];
            result.add(new VeinBlock(kind, index,
                    new BossOreVeinTopology.Slot(0, wall, cell[0], side * cell[1], cell[2])));
        }
    }

    public record VeinBlock(ResourceKind kind, int index, BossOreVeinTopology.Slot geometry) {
        /**
         * Builds "terminal/malum/kind/index", with the kind name in lower case; for example,
         * terminal "upper_left", kind NATURAL_QUARTZ and index 2 give
         * "upper_left/malum/natural_quartz/2".
         */
        public String id(String terminalId) {
            return terminalId + "/malum/" + kind.name().toLowerCase(Locale.ROOT) + "/" + index;
        }
    }
}
