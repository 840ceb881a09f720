// Stand-in for Minecraft's CarverConfiguration: settings of a cave carver (not read here).
package net.minecraft.world.level.levelgen.carver;

public class CarverConfiguration {
}
