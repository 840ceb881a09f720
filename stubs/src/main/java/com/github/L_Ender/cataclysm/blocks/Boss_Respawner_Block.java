// Stand-in for Cataclysm's boss respawner block: the effigy that holds a boss's respawn spawner.
package com.github.L_Ender.cataclysm.blocks;

import com.github.L_Ender.cataclysm.blockentities.Boss_Respawn_Spawner_Block_Entity;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Boss_Respawner_Block extends BaseEntityBlock {
    private static final MapCodec<Boss_Respawner_Block> CODEC = simpleCodec(Boss_Respawner_Block::new);

    public Boss_Respawner_Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Boss_Respawn_Spawner_Block_Entity(pos, state);
    }
}
