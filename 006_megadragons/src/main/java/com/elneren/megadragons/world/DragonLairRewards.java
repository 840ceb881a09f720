/*
 * Gives the block three steps along +X from a nest, at the same Y and Z.
 */
package com.elneren.megadragons.world;

import net.minecraft.core.BlockPos;

public final class DragonLairRewards {
    public static final int OFFSET_X = 3;

    private DragonLairRewards() {
    }

    public static BlockPos besideNest(BlockPos nest) {
        return nest.offset(OFFSET_X, 0, 0);
    }
}
