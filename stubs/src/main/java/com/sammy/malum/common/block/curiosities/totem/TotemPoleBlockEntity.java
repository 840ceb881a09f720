// Stand-in for Malum's TotemPoleBlockEntity: one carved pole stacked on a totem base, and the spirit carved into it.
package com.sammy.malum.common.block.curiosities.totem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TotemPoleBlockEntity extends BlockEntity {
    /** The spirit carved into the pole (e.g. "sacred"). */
    public String spirit;

    public TotemPoleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
