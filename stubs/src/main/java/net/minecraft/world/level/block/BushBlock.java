// Stand-in for Minecraft's BushBlock: a small plant without collision.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Lacks Minecraft's check for plantable ground below.
 */
public class BushBlock extends Block {
    public static final MapCodec<BushBlock> CODEC = simpleCodec(BushBlock::new);

    public BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() { return CODEC; }
}
