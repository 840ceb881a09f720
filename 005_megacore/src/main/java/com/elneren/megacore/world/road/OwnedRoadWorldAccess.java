/*
 * Gates block, height and biome access during road generation so that reads touch only chunks
 * judged available and writes land only in the owning chunk. forChunk picks the owner and the
 * availability rule once. Each read helper checks canRead before running its delegate and returns
 * an empty result otherwise, and writes also require owns. strictForTest applies the same checks
 * with no world, so any permitted read that reaches level() throws.
 */
package com.elneren.megacore.world.road;

import java.util.Collection;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

final class OwnedRoadWorldAccess {
    private final WorldGenLevel level;
    private final ChunkPos owner;
    private final ChunkAvailability availability;

    private OwnedRoadWorldAccess(WorldGenLevel level, ChunkPos owner,
                                 ChunkAvailability availability) {
        this.level = level;
        this.owner = owner;
        this.availability = availability;
    }

    /**
     * Inside a WorldGenRegion, the owner is the region centre, and a chunk is readable only if it
     * lies within one chunk of that centre and is present in the region. Anywhere else, the owner
     * is the chunk containing (minX, minZ), and availability is the level's own hasChunk.
     */
    static OwnedRoadWorldAccess forChunk(WorldGenLevel level, int minX, int minZ) {
        WorldGenRegion region = level instanceof WorldGenRegion worldgen ? worldgen : null;
        ChunkPos owner = region != null ? region.getCenter() :
                new ChunkPos(minX >> 4, minZ >> 4);
        ChunkAvailability availability = region != null
                ? (chunkX, chunkZ) -> withinFinalTerrainReadRadius(owner, chunkX, chunkZ)
                && region.hasChunk(chunkX, chunkZ)
                : ((LevelAccessor) level)::hasChunk;
        return new OwnedRoadWorldAccess(level, owner, availability);
    }

    /**
     * Uses Chebyshev distance. With owner (10, -3), chunk (11, -2) gives max(1, 1) = 1 and is
     * readable, while (12, -3) gives 2 and is not. A null owner makes every chunk unreadable.
     */
    static boolean withinFinalTerrainReadRadius(ChunkPos owner, int chunkX, int chunkZ) {
        return owner != null && Math.max(Math.abs(chunkX - owner.x),
                Math.abs(chunkZ - owner.z)) <= 1;
    }

    static OwnedRoadWorldAccess strictForTest(ChunkPos owner,
                                              ChunkAvailability availability) {
        return new OwnedRoadWorldAccess(null, owner, availability);
    }

    WorldGenLevel level() {
        if (level == null) {
            throw new IllegalStateException("Strict test access has no live world");
        }
        return level;
    }

    ChunkPos owner() {
        return owner;
    }

    /**
     * Converts block to chunk coordinates by arithmetic shift, which floors: x = -1 maps to chunk
     * -1, and x = 15 maps to chunk 0.
     */
    boolean canRead(int x, int z) {
        return availability.isAvailable(x >> 4, z >> 4);
    }

    boolean canRead(BlockPos position) {
        return canRead(position.getX(), position.getZ());
    }

    boolean owns(int x, int z) {
        // Requires the exact owner chunk, so neighbour chunks that canRead accepts are still not
        // owned.
        return x >> 4 == owner.x && z >> 4 == owner.z;
    }

    boolean owns(BlockPos position) {
        return owns(position.getX(), position.getZ());
    }

    <T> Optional<T> read(BlockPos position, Supplier<T> delegate) {
        // A null result from the delegate also becomes empty, so an empty result means either
        // unreadable or no value.
        if (!canRead(position)) return Optional.empty();
        return Optional.ofNullable(delegate.get());
    }

    <T> Optional<T> readFootprint(Collection<BlockPos> positions, Supplier<T> delegate) {
        // Every position must be readable. An empty collection passes, and the delegate then runs.
        if (positions.stream().anyMatch(position -> !canRead(position))) {
            return Optional.empty();
        }
        return Optional.ofNullable(delegate.get());
    }

    OptionalInt readHeight(int x, int z, IntSupplier delegate) {
        if (!canRead(x, z)) return OptionalInt.empty();
        return OptionalInt.of(delegate.getAsInt());
    }

    boolean write(BlockPos position, BooleanSupplier delegate) {
        // owns restricts the write to the owner chunk, and canRead additionally requires that
        // chunk to be available.
        if (!owns(position) || !canRead(position)) return false;
        delegate.getAsBoolean();
        return true;
    }

    Optional<BlockState> blockState(BlockPos position) {
        return read(position, () -> level().getBlockState(position));
    }

    OptionalInt height(Heightmap.Types type, int x, int z) {
        return readHeight(x, z, () -> level().getHeight(type, x, z));
    }

    Optional<Boolean> biomeIs(BlockPos position, TagKey<Biome> tag) {
        return read(position, () -> level().getBiome(position).is(tag));
    }

    Optional<Holder<Biome>> biome(BlockPos position) {
        return read(position, () -> level().getBiome(position));
    }

    boolean canSurvive(BlockState state, BlockPos position,
                       Collection<BlockPos> readFootprint) {
        // An unreadable footprint yields false, so a block counts as unable to survive whenever
        // any position it depends on cannot be checked.
        return readFootprint(readFootprint, () -> state.canSurvive(level(), position))
                .orElse(false);
    }

    boolean setBlock(BlockPos position, BlockState state, int flags) {
        return write(position, () -> level().setBlock(position, state, flags));
    }

    @FunctionalInterface
    interface ChunkAvailability {
        boolean isAvailable(int chunkX, int chunkZ);
    }
}
