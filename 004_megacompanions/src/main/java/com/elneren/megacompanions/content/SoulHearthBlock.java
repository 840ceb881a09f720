/*
 * Handles player interaction with the soul hearth block, whose block entity holds companion seals.
 * Using a seal on it tries a quick insert and falls back to the hearth's menu. An empty-hand use
 * opens the menu, but only for a player who passes canControl. Seals that cannot be deployed in
 * the field are refused with a message. When the block is replaced by a different block, the
 * installed seals are released and the contents dropped. A missing block entity is recreated on
 * the server when needed.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.api.CompanionRegistry;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class SoulHearthBlock extends BaseEntityBlock {
    public static final MapCodec<SoulHearthBlock> CODEC = simpleCodec(SoulHearthBlock::new);

    public SoulHearthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        CompanionDefinition definition = CompanionRegistry.findBySeal(stack);
        // Items that are not seals pass to the default block interaction.
        if (definition == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Non-field-deployable seals are refused; only the server sends the message, while both
        // sides return SUCCESS so no other interaction runs.
        if (!definition.fieldDeployable()) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable(
                    "message.megacompanions.soul_hearth.workpost_required",
                    Component.translatable(definition.nameKey())
                ), true);
            }
            return ItemInteractionResult.SUCCESS;
        }
        // The client only acknowledges the use; all inventory changes happen on the server.
        if (level.isClientSide()) {
            return ItemInteractionResult.SUCCESS;
        }
        SoulHearthBlockEntity hearth = resolveHearth(level, pos, state);
        if (player instanceof ServerPlayer serverPlayer && hearth != null) {
            // quickInsert returns false when it did nothing, e.g. the same seal is already
            // installed, and the menu opens instead.
            if (!hearth.quickInsert(serverPlayer, stack, definition)) {
                open(serverPlayer, pos, hearth);
            }
            return ItemInteractionResult.SUCCESS;
        }
        // Reached when the user is not a ServerPlayer.
        return ItemInteractionResult.FAIL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        SoulHearthBlockEntity hearth = resolveHearth(level, pos, state);
        if (player instanceof ServerPlayer serverPlayer && hearth != null) {
            open(serverPlayer, pos, hearth);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.FAIL;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only on the server and only when the block itself changes, not on a mere state
        // change. Seals are released before the items drop, while the seal stacks are still in the
        // container.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SoulHearthBlockEntity hearth && !level.isClientSide()) {
            hearth.releaseInstalledSeals();
            Containers.dropContents(level, pos, hearth);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SoulHearthBlockEntity(pos, state);
    }

    private static void open(ServerPlayer player, BlockPos pos, SoulHearthBlockEntity hearth) {
        // Players other than the owner get a message instead of the menu; an unowned hearth opens
        // for anyone.
        if (!hearth.canControl(player)) {
            player.displayClientMessage(Component.translatable("message.megacompanions.soul_hearth.foreign"), true);
            return;
        }
        player.openMenu(hearth, pos);
    }

    /**
     * Returns the existing hearth or, on the server, installs a fresh, empty, unowned one at pos;
     * on the client a missing one gives null.
     */
    private static SoulHearthBlockEntity resolveHearth(Level level, BlockPos pos, BlockState state) {
        if (level.getBlockEntity(pos) instanceof SoulHearthBlockEntity hearth) {
            return hearth;
        }
        if (level.isClientSide()) {
            return null;
        }
        SoulHearthBlockEntity repaired = new SoulHearthBlockEntity(pos, state);
        level.setBlockEntity(repaired);
        return repaired;
    }
}
