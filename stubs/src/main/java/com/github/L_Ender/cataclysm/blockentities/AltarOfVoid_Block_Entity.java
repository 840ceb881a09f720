// Stand-in for Cataclysm's AltarOfVoid_Block_Entity: the altar that calls up the Ender Guardian.
package com.github.L_Ender.cataclysm.blockentities;

import com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters.Ender_Guardian_Entity;
import com.github.L_Ender.cataclysm.init.ModBlocks;
import com.github.L_Ender.cataclysm.init.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AltarOfVoid_Block_Entity extends BlockEntity {
    public AltarOfVoid_Block_Entity(BlockPos pos, BlockState state) {
        super(ModBlocks.ALTAR_OF_VOID_ENTITY, pos, state);
    }

    /** Calls the Ender Guardian up onto the altar; false when the level refuses it. */
    private boolean spawnMyBoss(ServerLevel level, BlockPos pos) {
        Ender_Guardian_Entity guardian = ModEntities.ENDER_GUARDIAN.create(level);
        if (guardian == null) return false;
        guardian.moveTo(pos.getX() + 0.5D, pos.getY() + 1, pos.getZ() + 0.5D, 0.0F, 0.0F);
        guardian.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.TRIGGERED, null);
        return level.addFreshEntity(guardian);
    }
}
