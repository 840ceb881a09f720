/*
 * Chapter 5's rift block reuses CataclysmRiftBlock's pane shape and portal marking, and only adds
 * its codec and the hand-off of the destination to the Sunken City service.
 */
package com.elneren.megacataclysm.content;

import com.elneren.megacataclysm.quest.SunkenCityPortalService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;

/** Rift of the Sunken City (chapter 5); the destination (or none) comes from SunkenCityPortalService. */
public final class AbyssalRiftBlock extends CataclysmRiftBlock {
    /**
     * simpleCodec reads the block's properties and rebuilds the block through this constructor.
     */
    public static final MapCodec<AbyssalRiftBlock> CODEC = simpleCodec(AbyssalRiftBlock::new);

    public AbyssalRiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<AbyssalRiftBlock> codec() { return CODEC; }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // The game asks this after entityInside has marked the entity; null keeps the entity where
        // it is.
        return SunkenCityPortalService.destination(level, entity, pos);
    }
}
