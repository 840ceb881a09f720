// Stand-in for Minecraft's TreeConfiguration: settings of a tree feature (not read here).
package net.minecraft.world.level.levelgen.feature.configurations;

public class TreeConfiguration implements FeatureConfiguration {
}
