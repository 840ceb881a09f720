// Stand-in for Cataclysm's Cursed Tombstone: a player's right-click calls Maledictus up onto it while none is alive there.
package com.github.L_Ender.cataclysm.blocks;

import com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.Maledictus.Maledictus_Entity;
import com.github.L_Ender.cataclysm.init.ModEntities;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public class Cursed_Tombstone_Block extends Block {
    private static final MapCodec<Cursed_Tombstone_Block> CODEC = simpleCodec(Cursed_Tombstone_Block::new);

    public Cursed_Tombstone_Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level instanceof ServerLevel server
                && server.getEntitiesOfClass(Maledictus_Entity.class, new AABB(pos).inflate(64), Maledictus_Entity::isAlive).isEmpty()) {
            Maledictus_Entity called = ModEntities.MALEDICTUS.create(server);
            if (called == null) return InteractionResult.FAIL;
            called.moveTo(pos.getX() + 0.5D, pos.getY() + 1, pos.getZ() + 0.5D, 0.0F, 0.0F);
            called.finalizeSpawn(server, server.getCurrentDifficultyAt(pos), MobSpawnType.TRIGGERED, null);
            server.addFreshEntity(called);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
