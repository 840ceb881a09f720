// Stand-in for Minecraft's ServerLevelData: a level's saved state (game time, whether it was set up).
package net.minecraft.world.level.storage;

public interface ServerLevelData {
    long getGameTime();

    void setGameTime(long time);

    boolean isInitialized();

    void setInitialized(boolean initialized);
}
