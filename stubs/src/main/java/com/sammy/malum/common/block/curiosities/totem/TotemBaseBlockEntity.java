// Stand-in for Malum's TotemBaseBlockEntity: a totem's state, pole height and the rite it performs.
package com.sammy.malum.common.block.curiosities.totem;

import com.sammy.malum.core.systems.rite.SpiritRiteType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TotemBaseBlockEntity extends BlockEntity {
    protected int timer;
    private TotemBaseState state = TotemBaseState.INACTIVE;
    private int totemHeight;
    private SpiritRiteType rite;

    public TotemBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public TotemBaseState getState() {
        return state;
    }

    public int getTotemHeight() {
        return totemHeight;
    }

    public SpiritRiteType getRite() {
        return rite;
    }

    public enum TotemBaseState {
        INACTIVE, ASSEMBLING, ACTIVE
    }
}
