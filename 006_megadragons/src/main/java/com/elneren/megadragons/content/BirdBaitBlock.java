package com.elneren.megadragons.content;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;

/** Bait for the Stymphalian bird; the encounter recognises it by the block itself. */
public final class BirdBaitBlock extends Block {
    public static final MapCodec<BirdBaitBlock> CODEC = simpleCodec(BirdBaitBlock::new);

    public BirdBaitBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<BirdBaitBlock> codec() {
        return CODEC;
    }
}
