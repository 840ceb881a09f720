package com.elneren.megamining.mine;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places a block state, first removing any existing block entity when the
 * current state differs from the desired one.
 */
final class MineConstructionPlacement {
	private MineConstructionPlacement() {
	}

	static void place(ServerLevel level, BlockPos position, BlockState desired, int flags) {
		// An unchanged state keeps its block entity; a changed state has the existing one removed
		// before setBlock runs.
		if (!level.getBlockState(position).equals(desired) && level.getBlockEntity(position) != null) {
			level.removeBlockEntity(position);
		}
		level.setBlock(position, desired, flags);
	}
}
