// Stand-in for Malum's soulbinding brazier block: used with a pact it binds the pact's geas to the player; used empty-handed by a
// player under a geas it unbinds that geas, and the player is marked as rejected.
package com.sammy.malum.common.block.curiosities.soul_brazier;

import com.mojang.serialization.MapCodec;
import com.sammy.malum.core.systems.geas.GeasEffect;
import com.sammy.malum.core.systems.geas.GeasEffectType;
import com.sammy.malum.registry.common.MalumAttachmentTypes;
import com.sammy.malum.registry.common.MalumGeasEffectTypes;
import com.sammy.malum.registry.common.block.MalumBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class SoulBrazierBlock extends BaseEntityBlock {
    public SoulBrazierBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(SoulBrazierBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return MalumBlocks.SOUL_BRAZIER.create(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        GeasEffectType type = MalumGeasEffectTypes.boundBy(stack);
        if (type == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        var held = player.getData(MalumAttachmentTypes.GEAS_EFFECTS);
        if (held.stream().anyMatch(geas -> geas.type == type)) return ItemInteractionResult.FAIL;
        if (!level.isClientSide) {
            held.add(new GeasEffect(type));
            if (!player.getAbilities().instabuild) stack.shrink(1);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        var held = player.getData(MalumAttachmentTypes.GEAS_EFFECTS);
        if (held.isEmpty()) return InteractionResult.PASS;
        if (!level.isClientSide) {
            held.removeLast();
            player.getData(MalumAttachmentTypes.PROGRESSION_DATA).hasBeenRejected = true;
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
