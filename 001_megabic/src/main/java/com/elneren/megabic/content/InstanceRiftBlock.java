/*
 * Gives the surface-to-instance rifts their shared behaviour: a thin one-block pane whose face
 * follows the AXIS state, and a server-side entityInside hook. For each entity allowed to use
 * portals, that hook first shows the entry hint and then marks the entity as standing in this
 * portal. The destination is left to getPortalDestination in DungeonRiftBlock and SpiderRiftBlock,
 * which the game asks once the entity has been marked inside.
 */
package com.elneren.megabic.content;

import com.elneren.megabic.quest.DungeonEntryInteraction;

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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Thin rift face between the surface and an instance (dungeon, spider lair). Standing inside shows the
 * entry hint and marks the entity as inside the portal; subclasses give the destination.
 */
public abstract class InstanceRiftBlock extends Block implements Portal, RiftFluidProtection {
    /** The horizontal axis the rift's face spans. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /**
     * Four pixels thick, from 6 to 10 on Z, so a rift along X is a pane spanning the block's full
     * width and height.
     */
    private static final VoxelShape X_SHAPE = box(0.0, 0.0, 6.0, 16.0, 16.0, 10.0);
    /**
     * The same pane turned: thin on X, full on Z.
     */
    private static final VoxelShape Z_SHAPE = box(6.0, 0.0, 0.0, 10.0, 16.0, 16.0);

    /**
     * Passed on to the hint: false for DungeonRiftBlock, true for SpiderRiftBlock.
     */
    private final boolean spider;

    protected InstanceRiftBlock(BlockBehaviour.Properties properties, boolean spider) {
        super(properties);
        this.spider = spider;
        // A placement that sets no axis gets an X-facing pane.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For a horizontal axis, anything but Z means X, so X gets the X pane.
        return state.getValue(AXIS) == Direction.Axis.Z ? Z_SHAPE : X_SHAPE;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Client levels do nothing, and canUsePortal(false) turns away entities that are riding
        // another.
        if (!(level instanceof ServerLevel serverLevel) || !entity.canUsePortal(false)) return;
        // Runs on every tick the entity overlaps the rift, before the entity is marked inside.
        DungeonEntryInteraction.showHint(serverLevel, entity, pos, spider);
        entity.setAsInsidePortal(this, pos);
    }
}
