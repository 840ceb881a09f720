package com.elneren.megabic.content;

import com.elneren.megabic.quest.SpiderLairPortalService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;

/**
 * Rift of the Spider Lair: the player's surface door leads into their lair instance, and the lair's
 * return rift leads back to the door. Standing inside shows the entry hint; the
 * destination (or none) comes from SpiderLairPortalService.
 */
public final class SpiderRiftBlock extends InstanceRiftBlock {
    public static final MapCodec<SpiderRiftBlock> CODEC = simpleCodec(SpiderRiftBlock::new);

    public SpiderRiftBlock(BlockBehaviour.Properties properties) {
        super(properties, true);
    }

    @Override
    protected MapCodec<SpiderRiftBlock> codec() { return CODEC; }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        return SpiderLairPortalService.destination(level, entity, pos);
    }
}
