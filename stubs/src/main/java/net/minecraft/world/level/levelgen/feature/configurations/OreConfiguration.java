// Stand-in for Minecraft's OreConfiguration: the block states an ore feature places.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's, holds no vein size or air-exposure discard chance.
 */
public class OreConfiguration implements FeatureConfiguration {
    public final List<TargetBlockState> targetStates;

    public OreConfiguration(List<TargetBlockState> targetStates) {
        this.targetStates = List.copyOf(targetStates);
    }

    public static class TargetBlockState {
        public final BlockState state;

        public TargetBlockState(BlockState state) {
            this.state = state;
        }
    }
}
