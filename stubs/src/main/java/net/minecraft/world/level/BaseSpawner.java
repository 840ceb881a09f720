// Stand-in for Minecraft's BaseSpawner: the spawning logic of a spawner (only named as a type here).
package net.minecraft.world.level;

public abstract class BaseSpawner {
}
