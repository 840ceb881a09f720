/*
 * Chapter 1's rift block: CataclysmRiftBlock supplies the pane and the portal marking, and this
 * block adds the codec and asks the Soul Forge service for the destination.
 */
package com.elneren.megacataclysm.content;

import com.elneren.megacataclysm.quest.SoulForgePortalService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;

/** Rift of the Soul Forge (chapter 1); the destination (or none) comes from SoulForgePortalService. */
public final class MoltenRiftBlock extends CataclysmRiftBlock {
    /**
     * simpleCodec rebuilds the block from its properties via this constructor.
     */
    public static final MapCodec<MoltenRiftBlock> CODEC = simpleCodec(MoltenRiftBlock::new);

    public MoltenRiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<MoltenRiftBlock> codec() { return CODEC; }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // Asked after entityInside marked the entity as inside; a null destination means the
        // entity stays.
        return SoulForgePortalService.destination(level, entity, pos);
    }
}
