/*
 * Chapter 3's rift block keeps the shared pane and portal marking of CataclysmRiftBlock and adds
 * only a codec and the Ashen Arena destination lookup.
 */
package com.elneren.megacataclysm.content;

import com.elneren.megacataclysm.quest.AshenArenaPortalService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;

/** Rift of the Ashen Arena (chapter 3); the destination (or none) comes from AshenArenaPortalService. */
public final class AshenRiftBlock extends CataclysmRiftBlock {
    /**
     * simpleCodec rebuilds the block from its properties through the constructor below.
     */
    public static final MapCodec<AshenRiftBlock> CODEC = simpleCodec(AshenRiftBlock::new);

    public AshenRiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<AshenRiftBlock> codec() { return CODEC; }

    @Override
    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // Called once the entity has been marked inside the pane; a null result means no teleport
        // happens.
        return AshenArenaPortalService.destination(level, entity, pos);
    }
}
