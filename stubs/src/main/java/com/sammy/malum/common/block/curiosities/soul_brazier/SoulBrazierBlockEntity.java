// Stand-in for Malum's SoulBrazierBlockEntity: a soulbinding in progress and the targets sacrificed to it.
package com.sammy.malum.common.block.curiosities.soul_brazier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.sammy.malum.common.recipe.SoulBindingRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SoulBrazierBlockEntity extends BlockEntity {
    public final List<UUID> sacrificedTargets = new ArrayList<>();
    public SoulBindingRecipe recipe;
    public int progress;
    private BrazierState state = BrazierState.IDLE;

    public SoulBrazierBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isActive() {
        return state == BrazierState.BINDING;
    }

    public void setState(BrazierState state) {
        this.state = state;
    }

    public Vec3 getItemPos() {
        return getBlockPos().getCenter().add(0.0, 1.0, 0.0);
    }

    public enum BrazierState {
        IDLE, BINDING
    }
}
