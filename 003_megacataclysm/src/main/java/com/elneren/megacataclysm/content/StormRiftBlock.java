/*
 * Chapter 8's rift block keeps CataclysmRiftBlock's pane and portal marking and adds a codec and
 * the Acropolis destination lookup.
 */
package com.elneren.megacataclysm.content;

import com.elneren.megacataclysm.quest.AcropolisPortalService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;

/** Rift of the Acropolis (chapter 8); the destination (or none) comes from AcropolisPortalService. */
public final class StormRiftBlock extends CataclysmRiftBlock {
    /**
     * simpleCodec rebuilds the block from its properties through this constructor.
     */
    public static final MapCodec<StormRiftBlock> CODEC = simpleCodec(StormRiftBlock::new);

    public StormRiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<StormRiftBlock> codec() { return CODEC; }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // The game asks this after entityInside marked the entity; a null result keeps it where it
        // stands.
        return AcropolisPortalService.destination(level, entity, pos);
    }
}
