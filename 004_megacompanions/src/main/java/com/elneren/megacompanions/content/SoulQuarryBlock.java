package com.elneren.megacompanions.content;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Controller of the 3x3 quarry station. FACING points at the work cell in front; MODE is the
 * active SoulQuarryMode ordinal and STOCK the fill level of its output slot.
 */
public final class SoulQuarryBlock extends SoulStationControllerBlock {
    public static final MapCodec<SoulQuarryBlock> CODEC = simpleCodec(SoulQuarryBlock::new);
    /** The worker stands on the quarry's two-pixel floor (its work anchor is 0.125 above the block's Y). */
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 2.0, 16.0);
    public static final IntegerProperty MODE = IntegerProperty.create("mode", 0, 2);
    public static final IntegerProperty STOCK = IntegerProperty.create("stock", 0, 3);

    public SoulQuarryBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(MODE, 0).setValue(STOCK, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MODE, STOCK);
    }

    @Override
    protected SoulStationPartBlock partBlock() {
        return MegaCompanionsContent.SOUL_QUARRY_PART.get();
    }

    @Override
    protected BlockEntityType<SoulQuarryBlockEntity> blockEntityType() {
        return MegaCompanionsContent.SOUL_QUARRY_BLOCK_ENTITY.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SoulQuarryBlockEntity(pos, state);
    }
}
