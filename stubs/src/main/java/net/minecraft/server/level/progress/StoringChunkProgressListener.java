// Stand-in for Minecraft's StoringChunkProgressListener: remembers how far spawn-area preparation has got.
package net.minecraft.server.level.progress;

import net.minecraft.world.level.ChunkPos;

public class StoringChunkProgressListener implements ChunkProgressListener {
    private final int total;
    private int done;

    /** radius: the spawn-area radius in chunks. */
    public StoringChunkProgressListener(int radius) {
        int side = radius * 2 + 1;
        this.total = side * side;
    }

    @Override
    public void updateSpawnPos(ChunkPos center) {
    }

    @Override
    public void start() {
        done = 0;
    }

    @Override
    public void stop() {
        done = total;
    }

    /** Percent of the spawn area prepared, 0..100. */
    public int getProgress() {
        return total == 0 ? 100 : done * 100 / total;
    }
}
