// Stand-in for Block Factory's Bosses' BossSpawnerBlockEntity: the block entity of a boss spawner.
package net.unusual.block_factorys_bosses.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.unusual.block_factorys_bosses.init.BossesRiseBlocks;

public class BossSpawnerBlockEntity extends BlockEntity {
    public BossSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BossesRiseBlocks.BOSS_SPAWNER_ENTITY, pos, state);
    }

    public void tick(Level level) {}
}
