/*
 * Defines the echo altar block. It stores the chosen hunt target as an integer block-state
 * property, and shift-using it with an empty hand cycles that target. Hunt echo items and
 * recoverable trophies used on it are handed to `EchoHuntService`. The block creates an
 * `EchoAltarBlockEntity`, whose server-side ticks also run through `EchoHuntService.tickAltar`.
 */
package com.elneren.megabic.content;

import com.elneren.megabic.echo.EchoHuntService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class EchoAltarBlock extends BaseEntityBlock {
    public static final MapCodec<EchoAltarBlock> CODEC = simpleCodec(EchoAltarBlock::new);
    /**
     * The range is computed once when the class loads, so the target count at that moment bounds
     * every stored index.
     */
    public static final IntegerProperty HUNT = IntegerProperty.create("hunt", 0, EchoHuntService.targetCount() - 1);

    public EchoAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HUNT, 0));
    }

    @Override protected MapCodec<EchoAltarBlock> codec() { return CODEC; }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Both checks are taken up front; any other item passes to the default interaction, which
        // leads to `useWithoutItem`.
        boolean huntEcho = stack.is(MegaBicContent.HUNT_ECHO);
        boolean recoverableTrophy = EchoHuntService.isRecoverableTrophy(stack);
        if (!huntEcho && !recoverableTrophy) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client reports success without doing any work, so the hand swings while the server
        // decides.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) return ItemInteractionResult.FAIL;
        // The trophy check comes before the echo path, so a stack that is both is treated as a
        // trophy, and no echo is consumed on this path.
        if (recoverableTrophy) return EchoHuntService.tryRecoverHuntEcho(serverLevel, pos, stack, serverPlayer)
                ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL;
        // The currently selected HUNT index picks the target. One echo is consumed only after
        // `tryStart` succeeds, so a failed start keeps the item.
        if (!EchoHuntService.tryStart(serverLevel, pos, state.getValue(HUNT), serverPlayer))
            return ItemInteractionResult.FAIL;
        stack.consume(1, player);
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Both actions happen only on the server; the client just reports success.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        int current = state.getValue(HUNT);
        if (player.isShiftKeyDown()) {
            // The index wraps around; for example, with four targets, index 3 advances to 0.
            int next = (current + 1) % EchoHuntService.targetCount();
            // UPDATE_CLIENTS sends the new state to clients without notifying neighbouring blocks.
            // The selection message then goes to the action bar (true), while the help text goes
            // to chat (false).
            level.setBlock(pos, state.setValue(HUNT, next), Block.UPDATE_CLIENTS);
            player.displayClientMessage(Component.translatable("message.megabic.echo_altar.selected", EchoHuntService.targetName(next)), true);
        } else {
            player.displayClientMessage(Component.translatable("message.megabic.echo_altar.help", EchoHuntService.targetName(current)), false);
        }
        return InteractionResult.SUCCESS;
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(HUNT); }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new EchoAltarBlockEntity(pos, state); }
    /**
     * The block ticks only on the server; `createTickerHelper` yields no ticker when the given
     * type is not the altar's block entity type.
     */
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : createTickerHelper(type, MegaBicContent.ECHO_ALTAR_BLOCK_ENTITY.get(),
                (l, pos, s, altar) -> EchoHuntService.tickAltar(l, pos, s, altar));
    }
}
