// Stand-in for RoadWeaver's road segment: its centre and the blocks it covers.
package net.shiroha233.roadweaver.core.model;

import java.util.List;
import net.minecraft.core.BlockPos;

public record RoadSegmentPlacement(BlockPos middlePos, List<BlockPos> positions) {
}
