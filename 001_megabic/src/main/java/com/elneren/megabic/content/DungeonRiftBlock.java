package com.elneren.megabic.content;

import com.elneren.megabic.quest.DungeonEntryInteraction;
import com.elneren.megabic.quest.DungeonRiftPortalService;
import com.mojang.serialization.MapCodec;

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

import org.jetbrains.annotations.Nullable;

/**
 * Rift of the instanced gateway dungeons: the surface gateway leads into the player's party cell of the
 * authored dungeon instance, and the instance's return rift leads back. Standing inside shows the entry hint; the
 * destination (or none) comes from DungeonRiftPortalService.
 */
public final class DungeonRiftBlock extends Block implements Portal, RiftFluidProtection {
    public static final MapCodec<DungeonRiftBlock> CODEC = simpleCodec(DungeonRiftBlock::new);
    /** The horizontal axis the rift's face spans. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    private static final VoxelShape X_SHAPE = box(0.0, 0.0, 6.0, 16.0, 16.0, 10.0);
    private static final VoxelShape Z_SHAPE = box(6.0, 0.0, 0.0, 10.0, 16.0, 16.0);

    public DungeonRiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<DungeonRiftBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(AXIS) == Direction.Axis.Z ? Z_SHAPE : X_SHAPE;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(level instanceof ServerLevel serverLevel) || !entity.canUsePortal(false)) return;
        DungeonEntryInteraction.showHint(serverLevel, entity, pos, false);
        entity.setAsInsidePortal(this, pos);
    }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        return DungeonRiftPortalService.destination(level, entity, pos);
    }
}
