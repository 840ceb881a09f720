/*
 * Single-block workpost that holds one worker seal. A right-click with a registered seal tries a
 * quick insert and otherwise falls through to the menu. An empty hand opens the menu for a player
 * allowed to control the post, claiming it first, and shows anyone else a warning. A server-only
 * ticker passes each tick to SoulWorkpostService. Replacing the block releases the worker and
 * drops the stored items.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.api.CompanionRegistry;
import com.elneren.megacompanions.runtime.SoulWorkpostService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Legacy single-block workpost. A base-worker seal is quick-inserted; an empty hand opens the
 * menu. The server ticker drives the bound worker through SoulWorkpostService.
 */
public final class SoulWorkpostBlock extends BaseEntityBlock {
    public static final MapCodec<SoulWorkpostBlock> CODEC = simpleCodec(SoulWorkpostBlock::new);

    public SoulWorkpostBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SoulWorkpostBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. On the server, createTickerHelper returns one only for the
        // workpost block entity type.
        return level.isClientSide() ? null : createTickerHelper(type, MegaCompanionsContent.SOUL_WORKPOST_BLOCK_ENTITY.get(),
                (tickLevel, pos, tickState, workpost) -> SoulWorkpostService.tick(tickLevel, pos, tickState, workpost));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        CompanionDefinition definition = CompanionRegistry.findBySeal(stack);
        if (definition == null) {
            // For a main-hand click, PASS_TO_DEFAULT_BLOCK_INTERACTION makes the game call
            // useWithoutItem next, so any non-seal item opens the menu just like an empty hand.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide()) {
            // The client reports success without touching the block entity; the server decides the
            // real outcome.
            return ItemInteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof SoulWorkpostBlockEntity workpost) {
            // false means the seal is not a base worker or is already installed: the menu opens.
            return workpost.quickInsert(serverPlayer, stack, definition)
                    ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Reached when the user is not a server player, or when the block entity is missing or of
        // another type.
        return ItemInteractionResult.FAIL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || !(level.getBlockEntity(pos) instanceof SoulWorkpostBlockEntity workpost)) {
            return InteractionResult.FAIL;
        }
        // A player without control gets an action-bar message. Returning SUCCESS still ends the
        // interaction without opening anything.
        if (!workpost.canControl(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.translatable("message.megacompanions.workpost.foreign"), true);
            return InteractionResult.SUCCESS;
        }
        // Claiming happens before the menu opens, so the first visitor becomes the owner and later
        // strangers fail canControl.
        workpost.claim(serverPlayer);
        // The block position goes out with the menu so the client side can locate the post.
        serverPlayer.openMenu(workpost, pos);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real replacement on the server releases the worker and drops seal and upgrade.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof SoulWorkpostBlockEntity workpost) {
            // The worker is released before the contents drop, and both happen before
            // super.onRemove discards the block entity.
            workpost.prepareForRemoval();
            Containers.dropContents(level, pos, workpost);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
