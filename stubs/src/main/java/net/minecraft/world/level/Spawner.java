// Stand-in for Minecraft's Spawner: a block entity that spawns mobs (a spawn egg configures it).
package net.minecraft.world.level;

public interface Spawner {
}
