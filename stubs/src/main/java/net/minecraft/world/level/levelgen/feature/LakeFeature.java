// Stand-in for Minecraft's LakeFeature: a pool of fluid set into the ground.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class LakeFeature extends Feature<LakeFeature.Configuration> {
    public LakeFeature(Codec<Configuration> codec) {
        super(codec);
    }

    /** Fills a 5x5 pit two blocks deep below the origin with the fluid. */
    @Override
    public boolean place(FeaturePlaceContext<Configuration> context) {
        BlockPos origin = context.origin();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = -2; dy < 0; dy++)
                    setBlock(context.level(), origin.offset(dx, dy, dz), context.config().fluid());
        return true;
    }

    public record Configuration(BlockState fluid, BlockState barrier) implements FeatureConfiguration {
    }
}
