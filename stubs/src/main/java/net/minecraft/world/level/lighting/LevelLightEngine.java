// Stand-in for Minecraft's LevelLightEngine: light worked out from the level's blocks when asked, without spreading.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final Level level;

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    /** Light exists for the sections of the chunks the level holds. */
    public boolean lightOnInSection(SectionPos section) {
        return level.hasChunk(section.getX(), section.getZ());
    }

    /** The level's light of the layer, as Level.getBrightness works it out. */
    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return pos -> level.getBrightness(layer, pos);
    }

    /** Light is worked out when read, so a chunk is lit as soon as it is asked for. */
    public java.util.concurrent.CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> lightChunk(
            net.minecraft.world.level.chunk.ChunkAccess chunk, boolean lighted) {
        return java.util.concurrent.CompletableFuture.completedFuture(chunk);
    }

    /** Nothing is queued: light is worked out when read. */
    public void tryScheduleUpdate() {
    }
}
