/*
 * Rolls at most one weapon material for an exploration chest loot table, with the tier picked from
 * the table path.
 */
package com.elneren.megacore.loot;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class WeaponMaterialGenerator {
    public static final double EXPLORATION_CHEST_CHANCE = 0.30D;

    private WeaponMaterialGenerator() {}

    /** Decides whether one concrete loot roll includes a weapon material. */
    public static Optional<ItemStack> rollChestMaterial(ResourceLocation tableId, RandomSource random) {
        // nextDouble is in [0, 1), so with a chance of 0.30 a draw of 0.29 adds a material and a
        // draw of 0.30 adds nothing. The chance comes from ExplorationChestPolicyRegistry, with
        // EXPLORATION_CHEST_CHANCE passed as its second argument.
        if (random.nextDouble() >= ExplorationChestPolicyRegistry.materialChance(tableId, EXPLORATION_CHEST_CHANCE)) {
            return Optional.empty();
        }
        String path = tableId.getPath();
        WeaponMaterialPools.Tier tier;
        // The high-tier check runs first, so a path that matches both a high and a mid name is
        // HIGH.
        if (path.contains("end_city") || path.contains("ancient_city")) tier = WeaponMaterialPools.Tier.HIGH;
        else if (path.contains("stronghold") || path.contains("bastion") || path.contains("nether_bridge")) tier = WeaponMaterialPools.Tier.MID;
        else tier = WeaponMaterialPools.Tier.EARLY;
        return Optional.of(new ItemStack(WeaponMaterialPools.roll(tier, random)));
    }
}
