// Stand-in for Minecraft's ChunkSource: where a level's chunks are looked up.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkSource {
    /** The chunk at chunk coordinates x, z; null when it is not loaded and load is false. */
    @Nullable
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    @Nullable
    public abstract LevelChunk getChunkNow(int x, int z);
}
