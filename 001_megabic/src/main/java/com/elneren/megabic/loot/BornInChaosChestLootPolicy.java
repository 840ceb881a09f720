/*
 * Holds fixed limits for four chest loot table ids: a StackLimit lookup by id, a uniform roll
 * between its bounds, and the per-stack iron allowance arithmetic used by the chest limiter. It
 * also registers a material chance of 0.0 for the same four tables with
 * ExplorationChestPolicyRegistry.
 */
package com.elneren.megabic.loot;

import com.elneren.megacore.loot.ExplorationChestPolicyRegistry;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Stack limits for the Born in Chaos chest tables, and their exploration material chances
 * registered with MegaCore's chest policy.
 */
public final class BornInChaosChestLootPolicy {
    private BornInChaosChestLootPolicy() {}

    public static final double WEAPON_MATERIAL_CHANCE = 0.0D;
    public static final String BASIC_CHEST = "minecraft:chests/basic_chest";
    public static final String LEVEL_1_CHEST = "minecraft:chests/chest_level_1";
    public static final String LEVEL_2_CHEST = "minecraft:chests/chest_level_2";
    public static final String LEVEL_3_CHEST = "minecraft:chests/chest_level_3";

    public static void registerExplorationMaterialChances() {
        ExplorationChestPolicyRegistry.registerMaterialChance(ResourceLocation.parse(BASIC_CHEST),
            WEAPON_MATERIAL_CHANCE);
        ExplorationChestPolicyRegistry.registerMaterialChance(ResourceLocation.parse(LEVEL_1_CHEST),
            WEAPON_MATERIAL_CHANCE);
        ExplorationChestPolicyRegistry.registerMaterialChance(ResourceLocation.parse(LEVEL_2_CHEST),
            WEAPON_MATERIAL_CHANCE);
        ExplorationChestPolicyRegistry.registerMaterialChance(ResourceLocation.parse(LEVEL_3_CHEST),
            WEAPON_MATERIAL_CHANCE);
    }

    public record StackLimit(int minimum, int maximum, int maximumIronIngots) {
        /**
         * Rejects negative bounds, a maximum below the minimum and a negative iron cap, so
         * rollTarget always passes nextInt a positive bound.
         */
        public StackLimit {
            if (minimum < 0 || maximum < minimum || maximumIronIngots < 0) {
                throw new IllegalArgumentException("Invalid Born in Chaos chest stack limit");
            }
        }

        /**
         * Midpoint of the stack range, for example 2.5 for the level 1 chest's 2 to 3.
         */
        public double expected() {
            return (minimum + maximum) / 2.0D;
        }
    }

    public static Optional<StackLimit> limitFor(ResourceLocation tableId) {
        return limitForId(tableId.toString());
    }

    /**
     * Matches the exact string form of the id; any other table yields empty, which callers treat
     * as unlimited.
     */
    public static Optional<StackLimit> limitForId(String tableId) {
        return switch (tableId) {
            case BASIC_CHEST -> Optional.of(new StackLimit(2, 2, 2));
            case LEVEL_1_CHEST -> Optional.of(new StackLimit(2, 3, 2));
            case LEVEL_2_CHEST -> Optional.of(new StackLimit(3, 3, 3));
            case LEVEL_3_CHEST -> Optional.of(new StackLimit(3, 4, 4));
            default -> Optional.empty();
        };
    }

    public static int rollTarget(StackLimit limit, RandomSource random) {
        // nextInt(maximum - minimum + 1) returns 0 to maximum - minimum inclusive, so for the
        // level 3 chest (3, 4) the result is 3 or 4.
        return limit.minimum() + random.nextInt(limit.maximum() - limit.minimum() + 1);
    }

    public static int allowedIronCount(int remainingAllowance, int generatedCount) {
        // Grants at most what both the allowance and the stack hold. An allowance of 2 with a
        // stack of 5 gives 2, and an exhausted allowance or a non-positive count gives 0.
        return remainingAllowance <= 0 || generatedCount <= 0
            ? 0
            : Math.min(remainingAllowance, generatedCount);
    }
}
