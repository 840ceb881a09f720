// Stand-in for Minecraft's FluidState: the fluid in a block position (empty for most blocks).
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagContents;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;
    private final boolean empty;

    FluidState(Fluid fluid, Map<?, ?> values, boolean empty) {
        this.fluid = fluid;
        this.empty = empty;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return empty; }

    public boolean isSource() { return !empty && fluid.isSource(this); }

    /**
     * Any non-empty state gives 8 here, while in Minecraft a flowing fluid gives less than 8.
     */
    public int getAmount() { return empty ? 0 : 8; }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean is(TagKey<Fluid> tag) {
        return !empty && TagContents.contains(tag, BuiltInRegistries.FLUID.getKey(fluid));
    }
}
