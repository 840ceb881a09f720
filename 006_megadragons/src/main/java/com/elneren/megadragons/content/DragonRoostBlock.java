/*
 * The roost block keeps its data in a DragonRoostBlockEntity. Empty-hand use on the server claims
 * the roost and opens its menu, and removing the block lets the entity release its registration.
 * The roost has no ticker and drops nothing on removal.
 */
package com.elneren.megadragons.content;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The owner's companion terminal: using it claims the roost and opens its menu. */
public final class DragonRoostBlock extends BaseEntityBlock {
    public static final MapCodec<DragonRoostBlock> CODEC = simpleCodec(DragonRoostBlock::new);

    public DragonRoostBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<DragonRoostBlock> codec() {
        return CODEC;
    }

    /**
     * Overridden because BaseEntityBlock draws nothing by default.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DragonRoostBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof DragonRoostBlockEntity roost) {
            // The menu opens only after a successful claim. A player who fails the claim and
            // cannot control the roost gets the foreign message, and any other player gets
            // nothing.
            if (roost.claim(serverPlayer)) {
                serverPlayer.openMenu(roost, pos);
            } else if (!roost.canControl(serverPlayer)) {
                serverPlayer.displayClientMessage(Component.translatable("message.megadragons.roost.foreign"), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** Releases the owner's roost registration when the block goes. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // State changes that keep the block skip this step, and the entity is handled before
        // super.onRemove removes it.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DragonRoostBlockEntity roost) {
            roost.prepareForRemoval();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
