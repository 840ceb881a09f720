// Stand-in for Minecraft's Biome: its precipitation and mob spawn settings.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }

    private final Precipitation precipitation;
    private final MobSpawnSettings mobSettings;

    public Biome(Precipitation precipitation, MobSpawnSettings mobSettings) {
        this.precipitation = precipitation;
        this.mobSettings = mobSettings;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        return precipitation;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }
}
