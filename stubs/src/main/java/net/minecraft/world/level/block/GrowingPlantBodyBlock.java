// Stand-in for Minecraft's GrowingPlantBodyBlock: the stem of a vine or kelp; the project only tests for the type.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class GrowingPlantBodyBlock extends Block {
    protected GrowingPlantBodyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
