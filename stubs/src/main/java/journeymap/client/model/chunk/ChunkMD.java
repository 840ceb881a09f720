// Stand-in for JourneyMap's ChunkMD: one chunk JourneyMap knows about, and when each map type last drew it.
package journeymap.client.model.chunk;

import java.util.HashMap;
import java.util.Map;

import journeymap.client.model.map.MapType;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMD {
    private final LevelChunk chunk;
    private final ResourceKey<Level> dimension;
    private final Map<MapType, Long> lastRendered = new HashMap<>();

    public ChunkMD(LevelChunk chunk, ResourceKey<Level> dimension) {
        this.chunk = chunk;
        this.dimension = dimension;
    }

    public boolean hasChunk() {
        return chunk != null;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    /** Game time of the last render for the map type, 0 when never rendered. */
    public long getLastRendered(MapType type) {
        return lastRendered.getOrDefault(type, 0L);
    }

    public void setRendered(MapType type, long time) {
        lastRendered.put(type, time);
    }
}
