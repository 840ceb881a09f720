/*
 * Quest seal block with one state flag, LIT, which starts false. On the server, a right-click
 * without an item is sent to the quest service, whose yes or no becomes the interaction result.
 * The block itself only declares LIT and never changes it.
 */
package com.elneren.megacataclysm.quest;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Cursed Pyramid quest seal in the party's instance. LIT while the necklace can be claimed;
 * using it hands on to CursedPyramidQuestService.activateSeal, which grants or refuses.
 */
public final class CursedPyramidSealBlock extends Block {
    public static final MapCodec<CursedPyramidSealBlock> CODEC = simpleCodec(CursedPyramidSealBlock::new);
    /**
     * Uses the game's shared "lit" property, so the seal's state reads lit=true or lit=false.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public CursedPyramidSealBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<CursedPyramidSealBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            // The client, or a player who is not a server player, gets SUCCESS so the click counts
            // as handled while only the server asks the service.
            return InteractionResult.SUCCESS;
        }
        // A refusal returns PASS, letting the game go on to the held item's own use; a grant
        // returns CONSUME.
        return CursedPyramidQuestService.activateSeal(serverLevel, pos, serverPlayer)
                ? InteractionResult.CONSUME : InteractionResult.PASS;
    }
}
