/*
 * Holds weighted tables of weapon materials for each loot tier. Each pool is checked at class
 * initialization to total exactly 100, so a single nextInt(100) draw always lands in some entry.
 * Items are held as suppliers and are resolved only when a roll picks them.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.enhancement.EnhancementItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

public final class WeaponMaterialPools {
    private static final int EXPECTED_TOTAL_WEIGHT = 100;

    public enum Tier { EARLY, MID, HIGH }

    /**
     * Zero or negative weights are rejected at construction, so each entry covers at least one
     * roll value.
     */
    private record Entry(int weight, Supplier<? extends Item> itemSupplier) {
        private Entry {
            if (weight <= 0) throw new IllegalArgumentException("Weapon material weight must be positive");
        }
    }

    private static final List<Entry> EARLY = pool(
            entry(70, EnhancementItems.WHETSTONE),
            entry(10, WeaponProgressionItems.FURY_RUNE),
            entry(10, WeaponProgressionItems.BREACH_RUNE),
            entry(10, WeaponProgressionItems.MASTERY_RUNE));

    private static final List<Entry> MID = pool(
            entry(80, EnhancementItems.WHETSTONE),
            entry(8, WeaponProgressionItems.FURY_RUNE),
            entry(6, WeaponProgressionItems.BREACH_RUNE),
            entry(6, WeaponProgressionItems.MASTERY_RUNE));

    private static final List<Entry> HIGH = pool(
            entry(75, EnhancementItems.WHETSTONE),
            entry(10, WeaponProgressionItems.FURY_RUNE),
            entry(8, WeaponProgressionItems.BREACH_RUNE),
            entry(7, WeaponProgressionItems.MASTERY_RUNE));

    private WeaponMaterialPools() {}

    /**
     * Walks the cumulative weights. For EARLY, rolls 0 to 69 give a whetstone, 70 to 79 the fury
     * rune, 80 to 89 the breach rune and 90 to 99 the mastery rune.
     */
    public static Item roll(Tier tier, RandomSource random) {
        List<Entry> entries = entries(tier);
        int roll = random.nextInt(EXPECTED_TOTAL_WEIGHT);
        int upperBound = 0;
        for (Entry entry : entries) {
            upperBound += entry.weight();
            if (roll < upperBound) return entry.itemSupplier().get();
        }
        // Reached only if a pool totalled under 100, which pool already rejects.
        throw new IllegalStateException("Weapon material pool did not cover roll " + roll + " for " + tier);
    }

    public static int totalWeight(Tier tier) {
        return entries(tier).stream().mapToInt(Entry::weight).sum();
    }

    private static List<Entry> entries(Tier tier) {
        return switch (tier) {
            case EARLY -> EARLY;
            case MID -> MID;
            case HIGH -> HIGH;
        };
    }

    private static Entry entry(int weight, Supplier<? extends Item> itemSupplier) {
        return new Entry(weight, itemSupplier);
    }

    /**
     * A mismatched total throws while the class initializes, so no pool can be used with the wrong
     * sum. The expected total must match the nextInt bound used in roll.
     */
    private static List<Entry> pool(Entry... entries) {
        List<Entry> result = List.of(entries);
        int total = result.stream().mapToInt(Entry::weight).sum();
        if (total != EXPECTED_TOTAL_WEIGHT) {
            throw new IllegalStateException("Weapon material pool weight must total "
                    + EXPECTED_TOTAL_WEIGHT + ", got " + total);
        }
        return result;
    }
}
