// Stand-in for Minecraft's LevelReader: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    default net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.fromRegistryOfRegistries(net.minecraft.core.registries.BuiltInRegistries.REGISTRY);
    }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    @javax.annotation.Nullable
    net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean requireChunk);

    /** Every chunk of a map-backed level is present. */
    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return true;
    }

    default boolean hasChunk(int x, int z) {
        return true;
    }

    /** First free Y above the highest block the heightmap counts in the column. */
    default int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    /** True when every block above the position up to the build limit is air or lets light through. */
    /** Light at the position: full sky light (less the darkening) when the sky is open, else none. */
    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return canSeeSky(pos) ? Math.max(0, 15 - skyDarken) : 0;
    }

    default boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            net.minecraft.world.level.block.state.BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!state.isAir() && state.canOcclude()) return false;
        }
        return true;
    }

    /**
     * Sky light: full under open sky, none under cover. Block light: the brightest light a block gives off, less one
     * per step to the position through blocks that do not occlude (worked out when read).
     */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        int best = getBlockState(pos).getLightEmission();
        java.util.Set<BlockPos> seen = new java.util.HashSet<>(java.util.List.of(pos));
        java.util.List<BlockPos> ring = java.util.List.of(pos);
        for (int step = 1; step < 15 - best && !ring.isEmpty(); step++) {
            java.util.List<BlockPos> next = new java.util.ArrayList<>();
            for (BlockPos from : ring) {
                for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
                    BlockPos to = from.relative(direction);
                    if (!seen.add(to)) continue;
                    net.minecraft.world.level.block.state.BlockState state = getBlockState(to);
                    best = Math.max(best, state.getLightEmission() - step);
                    if (state.isAir() || !state.canOcclude()) next.add(to);
                }
            }
            ring = next;
        }
        return best;
    }

    /** The block collision shapes, placed in the world, that overlap the box. */
    default Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(
            @javax.annotation.Nullable net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new java.util.ArrayList<>();
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            net.minecraft.world.phys.shapes.VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (shape.isEmpty()) continue;
            net.minecraft.world.phys.shapes.VoxelShape placed = shape.move(pos.getX(), pos.getY(), pos.getZ());
            for (net.minecraft.world.phys.AABB part : placed.toAabbs()) {
                if (part.intersects(box)) {
                    shapes.add(placed);
                    break;
                }
            }
        }
        return shapes;
    }

    default <T> net.minecraft.core.HolderLookup<T> holderLookup(
            net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        return registryAccess().lookupOrThrow(key);
    }

    default BlockPos getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }
}
