package com.elneren.megacore.enchanting;

import net.minecraft.world.level.block.Block;

/** The knowledge table block; enchanting itself runs at the vanilla enchanting table. */
public class KnowledgeTableBlock extends Block {
    public KnowledgeTableBlock(Properties properties) {
        super(properties);
    }
}
