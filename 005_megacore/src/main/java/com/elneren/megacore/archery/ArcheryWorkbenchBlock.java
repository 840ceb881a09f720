package com.elneren.megacore.archery;

import net.minecraft.world.level.block.Block;

/** The archers' workbench: the job site of the archery artisan. */
public class ArcheryWorkbenchBlock extends Block {
    public ArcheryWorkbenchBlock(Properties properties) {
        super(properties);
    }
}
