/*
 * Base class for the 3x3 worker station controllers. Placement first asks SoulStationStructure
 * whether the surrounding cells are free. Once the controller exists, it has SoulStationStructure
 * place the part blocks. Removal drops the station's contents and takes the parts down again.
 * Subclasses supply the part block, the block entity type and a shape, while ticks and
 * right-clicks go to SoulWorkpostService and SoulWorkerStationInteraction.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.runtime.SoulWorkpostService;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Controller of a 3x3 worker station (farm, quarry). FACING points at the work cell in front; the
 * eight part cells are placed and removed with the controller, and the station's block entity ticks.
 */
public abstract class SoulStationControllerBlock extends BaseEntityBlock {
    /**
     * No state definition is built in this class, so each subclass must add FACING to its own
     * createBlockStateDefinition.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    private final VoxelShape shape;

    protected SoulStationControllerBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties);
        this.shape = shape;
    }

    /** The part block filling the other eight cells. */
    protected abstract SoulStationPartBlock partBlock();

    protected abstract BlockEntityType<? extends SoulWorkerStationBlockEntity> blockEntityType();

    /**
     * Faces the placing player; refused (null) when the eight part cells are not free.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // This is the opposite of the direction the player looks, so a player looking north places
        // a south-facing controller.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // Returning null cancels the placement, so the item stays in the player's hand.
        return SoulStationStructure.canPlace(context.getLevel(), context.getClickedPos(), facing)
                ? defaultBlockState().setValue(FACING, facing) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Parts are placed only on the server, and only after the controller block already stands
        // in the level.
        if (!level.isClientSide() && !SoulStationStructure.placeParts(level, pos, state.getValue(FACING),
                partBlock(), state)) {
            // The structure could not be completed: the controller goes back to item form.
            level.removeBlock(pos, false);
            // The block is removed without drops, and then exactly one controller item is popped,
            // so a failed build neither loses nor duplicates it.
            popResource(level, pos, new ItemStack(this));
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. On the server, the helper returns a ticker only when type
        // equals this station's block entity type.
        return level.isClientSide() ? null : createTickerHelper(type, blockEntityType(),
                (tickLevel, pos, tickState, station) -> SoulWorkpostService.tick(tickLevel, pos, tickState, station));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        return SoulWorkerStationInteraction.useItemOn(level, pos, player, stack);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return SoulWorkerStationInteraction.open(level, pos, player);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as invisible by default, so without this override the block
        // model would not show.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }

    /**
     * This method runs on every state change at this position. The same-block check below keeps
     * facing or counter updates from dismantling the station.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Dismantling first, so the parts removed below do not break the controller again.
        if (!state.is(newState.getBlock()) && !level.isClientSide()) {
            if (level.getBlockEntity(pos) instanceof SoulWorkerStationBlockEntity station) {
                // The station is prepared before its contents drop. Both steps must run before
                // super.onRemove, which discards the block entity once the block changes.
                station.prepareForRemoval();
                Containers.dropContents(level, pos, station);
            }
            // The part cells are located from the facing stored in the old state.
            SoulStationStructure.removeParts(level, pos, state.getValue(FACING), partBlock());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
