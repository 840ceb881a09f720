// Stand-in for Malum's VoidConduitBlockEntity: the items the well has eaten and the progress on the next.
package com.sammy.malum.common.block.curiosities.weeping_well;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class VoidConduitBlockEntity extends BlockEntity {
    public final List<ItemStack> eatenItems = new ArrayList<>();
    public int progress;

    public VoidConduitBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
