// Stand-in for Malum's runewood and soulwood logs: a log that a spirit carves into a totem pole of that spirit.
package com.sammy.malum.common.block;

import com.mojang.serialization.MapCodec;
import com.sammy.malum.common.block.curiosities.totem.TotemPoleBlock;
import com.sammy.malum.common.block.curiosities.totem.TotemPoleBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class MalumLogBlock extends Block {
    private final TotemPoleBlock pole;

    public MalumLogBlock(TotemPoleBlock pole, Properties properties) {
        super(properties);
        this.pole = pole;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(properties -> new MalumLogBlock(pole, properties));
    }

    /** Used with a spirit (malum:<spirit>_spirit), the log becomes a totem pole carved with that spirit; one spirit is used up. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!id.getNamespace().equals("malum") || !id.getPath().endsWith("_spirit")) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            level.setBlock(pos, pole.defaultBlockState(), Block.UPDATE_ALL);
            if (level.getBlockEntity(pos) instanceof TotemPoleBlockEntity carved) carved.spirit = id.getPath().substring(0, id.getPath().length() - "_spirit".length());
            if (!player.getAbilities().instabuild) stack.shrink(1);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
