// Stand-in for Minecraft's Heightmap: the heightmap kinds and which block states each counts.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(Types::blocksMotion),
        OCEAN_FLOOR(Types::blocksMotion),
        MOTION_BLOCKING(state -> blocksMotion(state) || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (blocksMotion(state) || !state.getFluidState().isEmpty())
                && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }

        private static boolean blocksMotion(BlockState state) {
            return !state.isAir() && state.blocksMotion();
        }
    }

    private final ChunkAccess chunk;
    private final Types type;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    /** First free Y above the highest block this heightmap counts in a chunk column. */
    public int getFirstAvailable(int localX, int localZ) {
        return chunk.getHeight(type, localX, localZ) + 1;
    }

    /** Heightmaps here are computed on demand from the chunk's blocks, so priming has nothing to store. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
    }
}
