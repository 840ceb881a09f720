// Stand-in for Minecraft's WorldCarver: cuts caves into generated chunks (none are registered here).
package net.minecraft.world.level.levelgen.carver;

public abstract class WorldCarver<C extends CarverConfiguration> {
}
