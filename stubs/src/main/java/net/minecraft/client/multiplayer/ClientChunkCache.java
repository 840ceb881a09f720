// Stand-in for Minecraft's ClientChunkCache: the chunks the server sent this client, by position.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache extends ChunkSource {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public void add(int x, int z, LevelChunk chunk) {
        chunks.put(ChunkPos.asLong(x, z), chunk);
    }

    public void drop(int x, int z) {
        chunks.remove(ChunkPos.asLong(x, z));
    }

    /** A chunk the client holds, or null: the client never generates or loads chunks itself. */
    @Override
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    @Override
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }
}
