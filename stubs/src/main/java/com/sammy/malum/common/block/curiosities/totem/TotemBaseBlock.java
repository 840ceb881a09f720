// Stand-in for Malum's totem base block: used, its totem assembles the poles above it and performs the rite they spell.
package com.sammy.malum.common.block.curiosities.totem;

import com.mojang.serialization.MapCodec;
import com.sammy.malum.registry.common.block.MalumBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class TotemBaseBlock extends BaseEntityBlock {
    /** Soulwood bases perform the corrupted form of a rite. */
    public final boolean corrupted;

    public TotemBaseBlock(boolean corrupted, Properties properties) {
        super(properties);
        this.corrupted = corrupted;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(properties -> new TotemBaseBlock(corrupted, properties));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return MalumBlocks.TOTEM_BASE.create(pos, state);
    }

    /** An idle totem starts assembling; an assembling or active one stops. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof TotemBaseBlockEntity totem) {
            totem.setState(server, totem.getState() == TotemBaseBlockEntity.TotemBaseState.INACTIVE
                    ? TotemBaseBlockEntity.TotemBaseState.ASSEMBLING : TotemBaseBlockEntity.TotemBaseState.INACTIVE);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : createTickerHelper(type, MalumBlocks.TOTEM_BASE,
                (l, pos, s, totem) -> totem.serverTick((ServerLevel) l));
    }
}
