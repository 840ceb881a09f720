// Stand-in for Minecraft's TreeFeature: places a tree (a plain trunk here).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public class TreeFeature extends Feature<TreeConfiguration> {
    public TreeFeature(Codec<TreeConfiguration> codec) {
        super(codec);
    }

    /** A five-block oak trunk on solid ground. */
    @Override
    public boolean place(FeaturePlaceContext<TreeConfiguration> context) {
        if (context.level().getBlockState(context.origin().below()).isAir()) return false;
        for (int dy = 0; dy < 5; dy++) {
            setBlock(context.level(), context.origin().above(dy), Blocks.OAK_LOG.defaultBlockState());
        }
        return true;
    }
}
