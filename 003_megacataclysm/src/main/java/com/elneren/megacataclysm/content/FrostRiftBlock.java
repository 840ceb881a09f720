/*
 * Chapter 7's rift block is the shared Cataclysm pane with a codec and a destination taken from
 * the Frosted Prison service; shape, axis and portal marking come from the parent.
 */
package com.elneren.megacataclysm.content;

import com.elneren.megacataclysm.quest.FrostedPrisonPortalService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;

/** Rift of the Frosted Prison (chapter 7); the destination (or none) comes from FrostedPrisonPortalService. */
public final class FrostRiftBlock extends CataclysmRiftBlock {
    /**
     * simpleCodec reads the block's properties and creates it through this constructor.
     */
    public static final MapCodec<FrostRiftBlock> CODEC = simpleCodec(FrostRiftBlock::new);

    public FrostRiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<FrostRiftBlock> codec() { return CODEC; }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // The game calls this after entityInside marked the entity; null leaves the entity in
        // place.
        return FrostedPrisonPortalService.destination(level, entity, pos);
    }
}
