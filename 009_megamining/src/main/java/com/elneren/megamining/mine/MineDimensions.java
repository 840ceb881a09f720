/*
 * Constants for the old iron mine: its dimension key, megamining:old_iron_mine, and an anchor
 * block at (0, 64, 0).
 */
package com.elneren.megamining.mine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class MineDimensions {
    public static final ResourceKey<Level> OLD_IRON_MINE = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("megamining", "old_iron_mine"));

    public static final BlockPos OLD_IRON_ANCHOR = new BlockPos(0, 64, 0);

    private MineDimensions() {
    }
}
