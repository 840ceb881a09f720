// Stand-in for RoadArchitect's road feature settings: the generation phase the feature runs in.
package net.oxcodsnet.roadarchitect.worldgen;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record RoadFeatureConfig(GenerationPhase phase) implements FeatureConfiguration {
    /** {"phase": "carve" or "finalize"}. */
    public static final com.mojang.serialization.Codec<RoadFeatureConfig> CODEC = com.mojang.serialization.Codec.STRING.xmap(
            name -> new RoadFeatureConfig(GenerationPhase.valueOf(name.toUpperCase(java.util.Locale.ROOT))),
            config -> config.phase().name().toLowerCase(java.util.Locale.ROOT)).fieldOf("phase").codec();

    public enum GenerationPhase { CARVE, FINALIZE }
}
