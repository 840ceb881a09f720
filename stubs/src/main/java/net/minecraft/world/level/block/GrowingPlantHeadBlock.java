// Stand-in for Minecraft's GrowingPlantHeadBlock: the growing tip of a vine or kelp; the project only tests for the type.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class GrowingPlantHeadBlock extends Block {
    protected GrowingPlantHeadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
