// Stand-in for JourneyMap's DataCache: the chunks JourneyMap has data for, by packed chunk position.
package journeymap.client.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import journeymap.client.model.chunk.ChunkMD;

public class DataCache {
    public static final DataCache INSTANCE = new DataCache();
    private final Map<Long, ChunkMD> chunks = new ConcurrentHashMap<>();

    public ChunkMD getChunkMD(long chunkPos) {
        return chunks.get(chunkPos);
    }

    public void addChunkMD(long chunkPos, ChunkMD chunk) {
        chunks.put(chunkPos, chunk);
    }
}
