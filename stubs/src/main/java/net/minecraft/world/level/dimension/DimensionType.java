// Stand-in for Minecraft's DimensionType: the traits of a dimension this project reads.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int logicalHeight) {
}
