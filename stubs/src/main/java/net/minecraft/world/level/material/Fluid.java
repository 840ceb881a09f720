// Stand-in for Minecraft's Fluid: a fluid kind with its default state.
package net.minecraft.world.level.material;

import java.util.Map;

public class Fluid {
    private final FluidState defaultState;
    private final boolean source;

    public Fluid(boolean empty, boolean source) {
        this.source = source;
        this.defaultState = new FluidState(this, Map.of(), empty);
    }

    public FluidState defaultFluidState() { return defaultState; }

    public boolean isSource(FluidState state) { return source; }

    public boolean isSame(Fluid other) { return other == this; }
}
