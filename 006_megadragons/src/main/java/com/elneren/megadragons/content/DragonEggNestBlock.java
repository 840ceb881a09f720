package com.elneren.megadragons.content;

import com.elneren.megadragons.runtime.DragonCompanionService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The egg nest a defeated dragon leaves in its lair. It holds that dragon's lineage and is ACTIVE
 * once the egg may be recovered; using it claims the egg through the companion service.
 */
public final class DragonEggNestBlock extends Block {
    public static final MapCodec<DragonEggNestBlock> CODEC = simpleCodec(DragonEggNestBlock::new);
    public static final EnumProperty<DragonLineage> LINEAGE = EnumProperty.create("lineage", DragonLineage.class);
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public DragonEggNestBlock(Properties properties) {
        super(properties);
        // Generated lairs place a dormant nest; the dragon's defeat activates it.
        registerDefaultState(defaultBlockState().setValue(LINEAGE, DragonLineage.FIRST_OMEN).setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<DragonEggNestBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LINEAGE, ACTIVE);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (player instanceof ServerPlayer serverPlayer) {
            DragonCompanionService.claimEgg(serverPlayer, pos, state.getValue(LINEAGE));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
