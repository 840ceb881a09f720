/*
 * Pairs a catalog cache id with its world position, rejecting null or blank ids and storing an
 * immutable copy of the position.
 */
package com.elneren.megamining.mine;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/** Projected world position of one reward cache. */
public record MineRewardCachePlan(String id, BlockPos position) {
    public MineRewardCachePlan {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Reward cache id is required");
        }
        position = Objects.requireNonNull(position, "position").immutable();
    }
}
