// Stand-in for Malum's RepairPylonCoreBlockEntity: the pylon's state, timer, recipe and the stand it repairs on.
package com.sammy.malum.common.block.curiosities.repair_pylon;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class RepairPylonCoreBlockEntity extends BlockEntity {
    public RepairPylonState state = RepairPylonState.IDLE;
    public BlockPos repairTargetPosition;
    public Recipe<?> recipe;
    public int timer;

    public RepairPylonCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Vec3 getItemPos() {
        return getBlockPos().getCenter().add(0.0, 2.5, 0.0);
    }

    public enum RepairPylonState {
        IDLE, CHARGING, REPAIRING, COOLDOWN
    }
}
