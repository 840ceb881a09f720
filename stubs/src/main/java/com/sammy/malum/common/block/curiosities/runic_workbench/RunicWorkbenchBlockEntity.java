// Stand-in for Malum's RunicWorkbenchBlockEntity: the bench's current input and work progress.
package com.sammy.malum.common.block.curiosities.runic_workbench;

import com.sammy.malum.common.recipe.RuneworkingRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class RunicWorkbenchBlockEntity extends BlockEntity {
    protected int progress;
    protected RuneworkingRecipe.RunicWorkbenchRecipeInput input;

    public RunicWorkbenchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Vec3 getItemPos() {
        return getBlockPos().getCenter().add(0.0, 0.75, 0.0);
    }
}
