/*
 * Defines a thin, axis-aligned portal block for the mine lift, keyed on the horizontal axis
 * property. On the server it registers entities standing in it with vanilla portal handling. When
 * that handling asks where to send them, the call is forwarded to MinePortalService.destination,
 * and a null answer means no transition takes place.
 */
package com.elneren.megamining.mine;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Lift portal of an authored mine: a thin face on the horizontal {@code AXIS}, like a nether portal.
 * Entities standing in it are handed to MinePortalService, which picks the surface or interior side
 * (or none).
 */
public final class MineLiftPortalBlock extends Block implements Portal {
    /**
     * simpleCodec builds the block from its Properties alone, matching the single-argument
     * constructor.
     */
    public static final MapCodec<MineLiftPortalBlock> CODEC = simpleCodec(MineLiftPortalBlock::new);
    /**
     * Reuses vanilla's horizontal axis property, so a state can only hold X or Z.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /**
     * A sheet 4/16 of a block thick, centred between z 6 and z 10 and spanning the full x width;
     * Z_SHAPE is the same sheet turned to run along z.
     */
    private static final VoxelShape X_SHAPE = box(0.0, 0.0, 6.0, 16.0, 16.0, 10.0);
    private static final VoxelShape Z_SHAPE = box(6.0, 0.0, 0.0, 10.0, 16.0, 16.0);

    public MineLiftPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Relies on createBlockStateDefinition having added AXIS, which the Block constructor
        // calls before this line runs; without it setValue would fail.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<MineLiftPortalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any axis other than Z, which here can only be X, gets the X-facing sheet.
        return state.getValue(AXIS) == Direction.Axis.Z ? Z_SHAPE : X_SHAPE;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only server levels register the portal; canUsePortal(false) lets the entity refuse, for
        // example while it is on portal cooldown. setAsInsidePortal starts vanilla's portal
        // processing, which later calls getPortalDestination on this block.
        if (level instanceof ServerLevel && entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // A null destination leaves the entity where it is.
        return MinePortalService.destination(level, entity, pos);
    }
}
