// Stand-in for Minecraft's GenerationChunkHolder: a chunk while it is being generated.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class GenerationChunkHolder {
    private final ChunkPos pos;

    public GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }
}
