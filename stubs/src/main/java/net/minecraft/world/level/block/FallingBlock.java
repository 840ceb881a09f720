// Stand-in for Minecraft's FallingBlock: a block that falls when unsupported (the mine code tests for it).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class FallingBlock extends Block {
    protected FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
