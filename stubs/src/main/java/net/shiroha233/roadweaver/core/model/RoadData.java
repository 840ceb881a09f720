// Stand-in for RoadWeaver's stored road: look, segments, spans and per-segment target heights.
package net.shiroha233.roadweaver.core.model;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

public record RoadData(int width, int roadType, List<BlockState> materials, List<BlockState> slabMaterials,
        List<RoadSegmentPlacement> roadSegmentList, List<RoadSpan> spans, List<Integer> targetY,
        long ownerA2dKey, long ownerB2dKey) {
}
