// Stand-in for Minecraft's PrimaryLevelData: the world's data; the overworld's game time is the overworld level's own.
package net.minecraft.world.level.storage;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class PrimaryLevelData implements WorldData, ServerLevelData {
    private final MinecraftServer server;
    private boolean initialized;
    private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.EASY; // a dedicated server's default
    private boolean difficultyLocked;

    public PrimaryLevelData(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public net.minecraft.world.Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(net.minecraft.world.Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public boolean isDifficultyLocked() {
        return difficultyLocked;
    }

    public void setDifficultyLocked(boolean locked) {
        this.difficultyLocked = locked;
    }

    /** The stand-in's worlds are never hardcore. */
    @Override
    public boolean isHardcore() {
        return false;
    }

    @Override
    public ServerLevelData overworldData() {
        return this;
    }

    /** The name of the world's save folder. */
    @Override
    public String getLevelName() {
        // Minecraft returns the name saved with the world, which can differ from the folder's
        // name.
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString();
    }

    @Override
    public net.minecraft.world.level.levelgen.WorldOptions worldGenOptions() {
        ServerLevel overworld = server.overworld();
        // Minecraft keeps the seed in its own world options, while here it is read from the
        // overworld and is 0 before that level exists.
        return new net.minecraft.world.level.levelgen.WorldOptions(overworld == null ? 0L : overworld.getSeed());
    }

    @Override
    public long getGameTime() {
        ServerLevel overworld = server.overworld();
        return overworld == null ? 0L : overworld.getGameTime();
    }

    @Override
    public void setGameTime(long time) {
        ServerLevel overworld = server.overworld();
        if (overworld != null) overworld.setGameTime(time);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
