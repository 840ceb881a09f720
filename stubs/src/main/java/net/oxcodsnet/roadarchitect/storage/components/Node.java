// Stand-in for RoadArchitect's graph node: id, position and type.
package net.oxcodsnet.roadarchitect.storage.components;

import net.minecraft.core.BlockPos;

public record Node(String id, BlockPos pos, String type) {
}
