// Stand-in for Cataclysm's Boss_Respawn_Spawner_Block_Entity: the effigy's spawner, calling up the boss it is set to.
package com.github.L_Ender.cataclysm.blockentities;

import com.github.L_Ender.cataclysm.init.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Boss_Respawn_Spawner_Block_Entity extends BlockEntity {
    private EntityType<?> entityType;

    public Boss_Respawn_Spawner_Block_Entity(BlockPos pos, BlockState state) {
        super(ModBlocks.BOSS_RESPAWNER_ENTITY, pos, state);
    }

    public void setEntityId(EntityType<?> type) {
        this.entityType = type;
    }

    /** Calls the set boss up onto the effigy; false when none is set or the level refuses it. */
    private boolean spawnMyBoss(ServerLevel level, BlockPos pos) {
        if (entityType == null || !(entityType.create(level) instanceof Mob boss)) return false;
        boss.moveTo(pos.getX() + 0.5D, pos.getY() + 1, pos.getZ() + 0.5D, 0.0F, 0.0F);
        boss.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.SPAWNER, null);
        return level.addFreshEntity(boss);
    }
}
