package com.elneren.megabic.loot;

import java.util.List;
import java.util.Map;

/**
 * Per-structure budget of retained tower chests, keyed by loot table: lookout towers keep one
 * level 1 chest, dark towers one level 3 chest, other structures none.
 */
public final class BornInChaosTowerLootBudget {
    private static final List<String> LOOKOUT_STRUCTURES = List.of("observation_tower_forest", "observation_tower_plains");
    private static final List<String> DARK_STRUCTURES = List.of("dark_tower_forest", "dark_tower_plain", "dark_tower_taiga");
    /**
     * This list must also contain every entry of the two lists above, because register() iterates
     * only this one.
     */
    private static final List<String> ALL_STRUCTURES = List.of("observation_tower_forest", "observation_tower_plains",
        "dark_tower_forest", "dark_tower_plain", "dark_tower_taiga");

    /**
     * Keyed by full loot table id, the same form compared against container tables.
     */
    private static final Map<String, Integer> LOOKOUT_LIMITS = Map.of(BornInChaosChestLootPolicy.LEVEL_1_CHEST, 1);
    private static final Map<String, Integer> DARK_LIMITS = Map.of(BornInChaosChestLootPolicy.LEVEL_3_CHEST, 1);

    private BornInChaosTowerLootBudget() {
    }

    public static List<String> structurePaths() {
        return ALL_STRUCTURES;
    }

    /**
     * Returns the immutable retained-chest budget associated with a generated tower.
     */
    public static Map<String, Integer> limitsFor(String structurePath) {
        if (LOOKOUT_STRUCTURES.contains(structurePath)) {
            return LOOKOUT_LIMITS;
        }
        if (DARK_STRUCTURES.contains(structurePath)) {
            return DARK_LIMITS;
        }
        // An unlisted structure gets an empty budget, so every chest-table container in it would
        // be removed.
        return Map.of();
    }

    /**
     * Sum of the per-table limits: 1 for each listed tower, 0 otherwise.
     */
    public static int retainedChestBudget(String structurePath) {
        return limitsFor(structurePath).values().stream().mapToInt(Integer::intValue).sum();
    }

    public static int retainedLimit(String structurePath, String lootTableId) {
        return limitsFor(structurePath).getOrDefault(lootTableId, 0);
    }
}
