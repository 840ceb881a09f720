// Stand-in for Malum's WeaversWorkbenchBlockEntity: the bench and the output it offers.
package com.sammy.malum.common.block.curiosities.weavers_workbench;

import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class WeaversWorkbenchBlockEntity extends BlockEntity {
    private ItemStack output = ItemStack.EMPTY;

    public WeaversWorkbenchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getOutput() {
        return output;
    }

    public void setOutput(ItemStack output) {
        this.output = output;
    }

    public Vec3 getItemPos() {
        return getBlockPos().getCenter().add(0.0, 0.75, 0.0);
    }
}
