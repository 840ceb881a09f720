// Stand-in for Cataclysm's Altar of Void block: the block that holds the Ender Guardian's altar.
package com.github.L_Ender.cataclysm.blocks;

import com.github.L_Ender.cataclysm.blockentities.AltarOfVoid_Block_Entity;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Altar_Of_Void_Block extends BaseEntityBlock {
    private static final MapCodec<Altar_Of_Void_Block> CODEC = simpleCodec(Altar_Of_Void_Block::new);

    public Altar_Of_Void_Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AltarOfVoid_Block_Entity(pos, state);
    }
}
