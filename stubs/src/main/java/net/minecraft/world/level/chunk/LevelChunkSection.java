// Stand-in for Minecraft's LevelChunkSection: a 16-block-high slice of a chunk.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int minY;

    public LevelChunkSection(ChunkAccess chunk, int minY) {
        this.chunk = chunk;
        this.minY = minY;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, minY + y, chunk.getPos().getMinBlockZ() + z));
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }

    /** True when some block of the section matches. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        // Scans all 4096 blocks and is exact, unlike Minecraft, which checks only the palette.
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    if (predicate.test(getBlockState(x, y, z))) return true;
        return false;
    }
}
