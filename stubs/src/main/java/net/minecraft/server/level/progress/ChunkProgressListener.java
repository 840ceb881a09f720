// Stand-in for Minecraft's ChunkProgressListener: told as spawn-area chunks are prepared.
package net.minecraft.server.level.progress;

import net.minecraft.world.level.ChunkPos;

public interface ChunkProgressListener {
    void updateSpawnPos(ChunkPos center);

    void start();

    void stop();
}
