/*
 * Declares the farm station's controller block, a slab five pixels tall whose state carries a
 * facing and two counters from 0 to 3. It ties the shared station controller to the farm part
 * block and the farm block entity type through MegaCompanionsContent. Placement, ticking,
 * interaction and dismantling all come from SoulStationControllerBlock.
 */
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
 * Controller of the 3x3 farm station. FACING points at the work cell in front; CROP is the
 * active SoulFarmMode ordinal and GROWTH the stage of the crop being grown.
 */
public final class SoulFarmBlock extends SoulStationControllerBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone, which matches the one-argument
     * constructor.
     */
    public static final MapCodec<SoulFarmBlock> CODEC = simpleCodec(SoulFarmBlock::new);
    /** The farm plot is the same 5/16 slab as its parts. */
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 5.0, 16.0);
    /**
     * Four values, 0 to 3; setting a value outside that range on a state throws.
     */
    public static final IntegerProperty CROP = IntegerProperty.create("crop", 0, 3);
    public static final IntegerProperty GROWTH = IntegerProperty.create("growth", 0, 3);

    public SoulFarmBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
        // setValue works here only because createBlockStateDefinition adds all three properties to
        // stateDefinition first. A property left out there would make this line throw.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(CROP, 0).setValue(GROWTH, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CROP, GROWTH);
    }

    @Override
    protected SoulStationPartBlock partBlock() {
        return MegaCompanionsContent.SOUL_FARM_PART.get();
    }

    @Override
    protected BlockEntityType<SoulFarmBlockEntity> blockEntityType() {
        return MegaCompanionsContent.SOUL_FARM_BLOCK_ENTITY.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SoulFarmBlockEntity(pos, state);
    }
}
