// Stand-in for Minecraft's Fluids: empty, water and lava, registered under minecraft ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft also registers flowing water and flowing lava, which are absent here.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(true, false));
    public static final Fluid WATER = register("water", new Fluid(false, true));
    public static final Fluid LAVA = register("lava", new Fluid(false, true));

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
