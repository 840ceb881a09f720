// Stand-in for RoadWeaver's road span: a run between two segment centres of one kind.
package net.shiroha233.roadweaver.core.model;

import net.minecraft.core.BlockPos;

public record RoadSpan(BlockPos start, BlockPos end, Type type) {
    public enum Type { BRIDGE, TUNNEL }
}
