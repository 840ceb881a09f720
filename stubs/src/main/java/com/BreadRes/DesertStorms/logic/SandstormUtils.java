// Stand-in for Desert Storms' SandstormUtils: only the members this project calls or its mixins target.
package com.BreadRes.DesertStorms.logic;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class SandstormUtils {
    private SandstormUtils() {}

    public static void clearProximityCache() {}

    /** Whether the biome holds sandstorms: the one named by its key. */
    public static boolean isSandstormBiome(Holder<Biome> biome) {
        return biome.unwrapKey().map(key -> isSandstormBiome(key.location())).orElse(false);
    }

    /** Whether the named biome holds sandstorms: deserts. */
    public static boolean isSandstormBiome(ResourceLocation biome) {
        return biome.getPath().equals("desert");
    }
}
