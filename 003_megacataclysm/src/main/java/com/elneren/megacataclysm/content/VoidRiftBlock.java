/*
 * Chapter 2's rift block is the shared pane block with a codec; its destination comes from the
 * Void Citadel service, and all other behaviour comes from CataclysmRiftBlock.
 */
package com.elneren.megacataclysm.content;

import com.elneren.megacataclysm.quest.VoidCitadelPortalService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;

/** Rift of the Void Citadel (chapter 2); the destination (or none) comes from VoidCitadelPortalService. */
public final class VoidRiftBlock extends CataclysmRiftBlock {
    /**
     * simpleCodec reads the block's properties and recreates it through this constructor.
     */
    public static final MapCodec<VoidRiftBlock> CODEC = simpleCodec(VoidRiftBlock::new);

    public VoidRiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<VoidRiftBlock> codec() { return CODEC; }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // Called once the entity has been marked inside; null means the entity is not moved.
        return VoidCitadelPortalService.destination(level, entity, pos);
    }
}
