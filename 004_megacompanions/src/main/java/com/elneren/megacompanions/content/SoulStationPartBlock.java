/*
 * Base block for the non-controller pieces of a multi-block soul station. Each part records its
 * facing and a SIDE and DEPTH position, and clicks on a part go to the controller position worked
 * out from that state. Breaking a part also destroys the controller. Subclasses name their
 * controller block, recognise its state and copy visual properties from it.
 */
package com.elneren.megacompanions.content;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class SoulStationPartBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Both properties range from 0 to 2, and the default state sets 1 for each.
     */
    public static final IntegerProperty SIDE = IntegerProperty.create("side", 0, 2);
    public static final IntegerProperty DEPTH = IntegerProperty.create("depth", 0, 2);

    private final VoxelShape shape;

    protected SoulStationPartBlock(Properties properties, VoxelShape shape) {
        super(properties);
        this.shape = shape;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SIDE, 1)
                .setValue(DEPTH, 1));
    }

    protected abstract Block controllerBlock();

    protected abstract boolean matchesController(BlockState controllerState);

    protected abstract BlockState copyVisualState(BlockState partState, BlockState controllerState);

    /**
     * side is shifted by one to fit the 0 to 2 range, so a side offset of -1 stores 0 and 1 stores
     * 2, while depth is stored as given; the controller's visual state is then copied on top.
     */
    public BlockState stateFor(int side, int depth, Direction facing, BlockState controllerState) {
        return copyVisualState(defaultBlockState()
                .setValue(FACING, facing).setValue(SIDE, side + 1).setValue(DEPTH, depth), controllerState);
    }

    @Override
    protected abstract MapCodec<? extends Block> codec();

    /**
     * Item use and empty-hand use both work out the controller position from this part's state, so
     * a click anywhere on the station acts as a click on the controller.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hitResult) {
        BlockPos controllerPos = SoulStationStructure.controllerPos(pos, state);
        return SoulWorkerStationInteraction.useItemOn(level, controllerPos, player, stack);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        BlockPos controllerPos = SoulStationStructure.controllerPos(pos, state);
        return SoulWorkerStationInteraction.open(level, controllerPos, player);
    }

    /**
     * Only a real replacement by another block on the server triggers this, not a state change
     * within the same part block. The controller is destroyed with drops only if it is still there
     * and its station is not already dismantling, so a teardown begun elsewhere does not break the
     * controller a second time.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState nextState, boolean movedByPiston) {
        if (!state.is(nextState.getBlock()) && !level.isClientSide()) {
            BlockPos controllerPos = SoulStationStructure.controllerPos(pos, state);
            if (matchesController(level.getBlockState(controllerPos))
                    && level.getBlockEntity(controllerPos) instanceof SoulWorkerStationBlockEntity station
                    && !station.isDismantling()) {
                level.destroyBlock(controllerPos, true);
            }
        }
        super.onRemove(state, level, pos, nextState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Returns the same shape for every state, fixed at construction.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SIDE, DEPTH);
    }
}
