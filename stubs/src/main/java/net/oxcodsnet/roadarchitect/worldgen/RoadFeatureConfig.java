// Stand-in for RoadArchitect's road feature settings: the generation phase the feature runs in.
package net.oxcodsnet.roadarchitect.worldgen;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record RoadFeatureConfig(GenerationPhase phase) implements FeatureConfiguration {
    public enum GenerationPhase { CARVE, FINALIZE }
}
