// Stand-in for Minecraft's SimpleBlockConfiguration: the one block a simple feature places.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

public record SimpleBlockConfiguration(BlockState toPlace) implements FeatureConfiguration {
}
