package com.elneren.megabic.content;

import com.elneren.megabic.quest.DungeonRiftPortalService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;

/**
 * Rift of the instanced gateway dungeons: the surface gateway leads into the player's party cell of the
 * authored dungeon instance, and the instance's return rift leads back. Standing inside shows the entry hint; the
 * destination (or none) comes from DungeonRiftPortalService.
 */
public final class DungeonRiftBlock extends InstanceRiftBlock {
    public static final MapCodec<DungeonRiftBlock> CODEC = simpleCodec(DungeonRiftBlock::new);

    public DungeonRiftBlock(BlockBehaviour.Properties properties) {
        super(properties, false);
    }

    @Override
    protected MapCodec<DungeonRiftBlock> codec() { return CODEC; }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        return DungeonRiftPortalService.destination(level, entity, pos);
    }
}
