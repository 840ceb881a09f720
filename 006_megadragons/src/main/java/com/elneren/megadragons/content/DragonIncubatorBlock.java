/*
 * A block entity block for the incubator. It picks per-side tickers, sends item use and empty-hand
 * use to its DragonIncubatorBlockEntity, and drops that entity's contents when the block itself is
 * replaced. Player actions run only on the server, where ownership is settled by claim and
 * canControl. The client just returns success so the hand swings.
 */
package com.elneren.megadragons.content;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Owned incubator. OCCUPIED and READY mirror the block entity's egg and progress. Using it with a
 * bound egg inserts the egg; using it otherwise claims it and opens its menu.
 */
public final class DragonIncubatorBlock extends BaseEntityBlock {
    public static final MapCodec<DragonIncubatorBlock> CODEC = simpleCodec(DragonIncubatorBlock::new);
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");
    public static final BooleanProperty READY = BooleanProperty.create("ready");

    public DragonIncubatorBlock(Properties properties) {
        super(properties);
        // A freshly placed incubator starts empty and not ready.
        registerDefaultState(defaultBlockState().setValue(OCCUPIED, false).setValue(READY, false));
    }

    @Override
    protected MapCodec<DragonIncubatorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OCCUPIED, READY);
    }

    /**
     * BaseEntityBlock renders nothing by default, so MODEL is needed for the block model to show.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DragonIncubatorBlockEntity(pos, state);
    }

    /**
     * Each side gets its own ticker, and createTickerHelper yields null when the type is not the
     * incubator's. The server lambda may cast to ServerLevel because that branch runs only off the
     * client.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide()
                ? createTickerHelper(type, MegaDragonContent.DRAGON_INCUBATOR_BLOCK_ENTITY.get(), DragonIncubatorBlockEntity::clientTick)
                : createTickerHelper(type, MegaDragonContent.DRAGON_INCUBATOR_BLOCK_ENTITY.get(),
                        (tickLevel, pos, tickState, incubator) -> DragonIncubatorBlockEntity.serverTick(
                                (ServerLevel) tickLevel, pos, tickState, incubator));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        // Any other item falls through to useWithoutItem, so an empty hand and an unrelated item
        // both claim the incubator and open its menu.
        if (!BoundDragonEggItem.isBoundEgg(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The insert happens only on the server; the client reports success without touching the
        // entity.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof DragonIncubatorBlockEntity incubator) {
            incubator.quickInsert(serverPlayer, stack);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof DragonIncubatorBlockEntity incubator) {
            // A successful claim opens the menu. A failed claim by a player who can still control
            // the incubator shows nothing, and only a player without control gets the foreign
            // message.
            if (incubator.claim(serverPlayer)) {
                serverPlayer.openMenu(incubator, pos);
            } else if (!incubator.canControl(serverPlayer)) {
                serverPlayer.displayClientMessage(Component.translatable("message.megadragons.incubator.foreign"), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** The egg leaves with the block, carrying the work done up to now. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The same-block check skips mere state changes, such as OCCUPIED or READY flipping, which
        // would otherwise drop the egg. prepareForRemoval runs before the drop so the dropped
        // contents carry the progress. Both steps must come before super.onRemove, which removes
        // the block entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DragonIncubatorBlockEntity incubator) {
            incubator.prepareForRemoval();
            Containers.dropContents(level, pos, incubator);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
