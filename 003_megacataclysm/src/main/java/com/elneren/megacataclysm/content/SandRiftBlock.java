/*
 * Chapter 6's rift block is the shared Cataclysm pane with its own codec, and it sends every
 * destination request to the Cursed Pyramid service.
 */
package com.elneren.megacataclysm.content;

import com.elneren.megacataclysm.quest.CursedPyramidPortalService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;

/** Rift of the Cursed Pyramid (chapter 6); the destination (or none) comes from CursedPyramidPortalService. */
public final class SandRiftBlock extends CataclysmRiftBlock {
    /**
     * simpleCodec reads the block's properties and recreates the block with this constructor.
     */
    public static final MapCodec<SandRiftBlock> CODEC = simpleCodec(SandRiftBlock::new);

    public SandRiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<SandRiftBlock> codec() { return CODEC; }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // Called by the game once the entity has been marked inside the rift; null means no
        // teleport.
        return CursedPyramidPortalService.destination(level, entity, pos);
    }
}
