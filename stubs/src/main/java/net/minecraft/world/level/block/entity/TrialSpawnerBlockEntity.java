// Stand-in for Minecraft's TrialSpawnerBlockEntity: the block entity of a trial spawner (the callers only test for it).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TrialSpawnerBlockEntity extends BlockEntity {
    public TrialSpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public TrialSpawnerBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.TRIAL_SPAWNER, pos, state);
    }
}
