// Stand-in for Minecraft's LiquidBlock: a block that is a source of its fluid, with no collision.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    protected final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    public Fluid getFluid() { return fluid; }

    @Override
    protected MapCodec<? extends LiquidBlock> codec() { return MapCodec.unit(() -> new LiquidBlock(fluid, BlockBehaviour.Properties.of())); }
}
