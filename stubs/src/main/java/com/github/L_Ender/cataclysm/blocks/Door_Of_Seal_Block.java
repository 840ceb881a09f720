// Stand-in for Cataclysm's Door of Seal: the strange key used on it opens it.
package com.github.L_Ender.cataclysm.blocks;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

public class Door_Of_Seal_Block extends Block {
    private static final MapCodec<Door_Of_Seal_Block> CODEC = simpleCodec(Door_Of_Seal_Block::new);
    private static final ResourceLocation KEY = ResourceLocation.fromNamespaceAndPath("cataclysm", "strange_key");

    public Door_Of_Seal_Block(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.OPEN, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.OPEN);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        if (state.getValue(BlockStateProperties.OPEN) || !KEY.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
            return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
        }
        if (!level.isClientSide()) level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, true), 3);
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }
}
