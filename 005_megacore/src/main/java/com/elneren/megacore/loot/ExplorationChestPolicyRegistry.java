/*
 * Holds per-loot-table overrides of the material chance; tables that were never registered get the
 * fallback the caller passes in.
 */
package com.elneren.megacore.loot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Thread-safe registry of material chances per exploration chest loot table.
 */
public final class ExplorationChestPolicyRegistry {
    private static final Map<ResourceLocation, Double> MATERIAL_CHANCES = new ConcurrentHashMap<>();

    private ExplorationChestPolicyRegistry() {
    }

    public static void registerMaterialChance(ResourceLocation lootTable, double chance) {
        // NaN and infinities fail isFinite, while 0 and 1 are accepted; registering a table again
        // replaces its chance.
        if (!Double.isFinite(chance) || chance < 0.0D || chance > 1.0D) {
            throw new IllegalArgumentException("Exploration chest material chance must be between 0 and 1");
        }
        MATERIAL_CHANCES.put(lootTable, chance);
    }

    public static double materialChance(ResourceLocation lootTable, double defaultChance) {
        return MATERIAL_CHANCES.getOrDefault(lootTable, defaultChance);
    }
}
