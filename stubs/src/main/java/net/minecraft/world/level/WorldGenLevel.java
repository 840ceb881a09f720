// Stand-in for Minecraft's WorldGenLevel: a level view that world generation writes through.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        return getLevel().getBiome(pos);
    }

    net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z);

    default net.minecraft.world.level.chunk.ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean ensureCanWrite(BlockPos pos) {
        return true;
    }
}
