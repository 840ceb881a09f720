// Stand-in for Minecraft's WorldData: the world's saved settings, with the overworld's level data.
package net.minecraft.world.level.storage;

public interface WorldData {
    ServerLevelData overworldData();

    net.minecraft.world.Difficulty getDifficulty();

    boolean isDifficultyLocked();

    boolean isHardcore();

    /** The world's name, as shown in the world list. */
    String getLevelName();

    net.minecraft.world.level.levelgen.WorldOptions worldGenOptions();
}
