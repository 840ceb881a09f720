// Stand-in for Block Factory's Bosses' BossSpawnerBlockEntity: the block entity of a boss spawner.
package net.unusual.block_factorys_bosses.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.unusual.block_factorys_bosses.entity.boss.dragon.boss.InfernalDragonEntity;
import net.unusual.block_factorys_bosses.init.BossesRiseBlocks;
import net.unusual.block_factorys_bosses.init.BossesRiseEntities;

public class BossSpawnerBlockEntity extends BlockEntity {
    public BossSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BossesRiseBlocks.BOSS_SPAWNER_ENTITY, pos, state);
    }

    /** With a living player (not a spectator) within 8 blocks, the spawner releases its Infernal Dragon where it stands and is gone. */
    public void tick(Level level) {
        if (level.players().stream().noneMatch(p -> p.isAlive() && !p.isSpectator()
                && p.distanceToSqr(getBlockPos().getBottomCenter()) < 64.0)) return;
        InfernalDragonEntity boss = BossesRiseEntities.INFERNAL_DRAGON.get().create(level);
        boss.setPos(getBlockPos().getBottomCenter());
        boss.onBossSpawnerSpawn(this);
        level.addFreshEntity(boss);
        level.removeBlock(getBlockPos(), false);
    }
}
