/*
 * Chapter 4's rift is the shared pane block plus a second state flag, ROTATED_180, stacked on the
 * inherited AXIS. Travel goes through the Mechanical Factory service, as it does for the other
 * chapters.
 */
package com.elneren.megacataclysm.content;

import com.elneren.megacataclysm.quest.MechanicalFactoryPortalService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;

/**
 * Rift of the Mechanical Factory (chapter 4); the destination (or none) comes from
 * MechanicalFactoryPortalService. ROTATED_180 marks a rift that faces the other way (the instance's
 * return portal), so its face is drawn turned half round.
 */
public final class MechanicalRiftBlock extends CataclysmRiftBlock {
    public static final MapCodec<MechanicalRiftBlock> CODEC = simpleCodec(MechanicalRiftBlock::new);
    public static final BooleanProperty ROTATED_180 = BooleanProperty.create("rotated_180");

    public MechanicalRiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The parent has already set AXIS to X, and this adds ROTATED_180 as false on top; that
        // works because the Block constructor builds the state definition, which already holds the
        // flag.
        registerDefaultState(defaultBlockState().setValue(ROTATED_180, false));
    }

    @Override
    protected MapCodec<MechanicalRiftBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Keeping the parent's AXIS is required, since getShape reads it and would throw on a
        // state without it.
        super.createBlockStateDefinition(builder);
        builder.add(ROTATED_180);
    }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // The rotation flag is not passed here; the service works from level, entity and position
        // alone.
        return MechanicalFactoryPortalService.destination(level, entity, pos);
    }
}
