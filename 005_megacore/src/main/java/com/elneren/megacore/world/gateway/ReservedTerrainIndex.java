/*
 * Builds an immutable lookup from chunk to the reserved boxes whose footprint, widened by
 * FLUID_MARGIN, reaches that chunk. It then answers two questions: may a block state sit at a
 * position, and does a feature's box come within the margin of any reserved box. Because each box
 * is filed under every chunk its widened footprint touches, either query only needs to read the
 * chunks it covers.
 */
package com.elneren.megacore.world.gateway;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/// Chunk-indexed reserved boxes. Fluids and intersecting features are kept
/// out of each box widened by an eight block margin, from its bottom upwards;
/// inside the box only replaceable blocks without block entities are allowed.
public final class ReservedTerrainIndex {
    private static final int FLUID_MARGIN = 8;

    private final Map<Long, List<Envelope>> chunks;

    public ReservedTerrainIndex(Collection<BoundingBox> bounds) {
        Map<Long, List<Envelope>> index = new HashMap<>();
        for (BoundingBox box : bounds) {
            Envelope envelope = new Envelope(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
            // Example: a box with minX 20 and maxX 30 spans (12 >> 4) = 0 to (38 >> 4) = 2, so
            // chunks 0 to 2. The arithmetic shift floors negatives, so minX -3 gives -11 >> 4 =
            // -1.
            for (int x = ((box.minX() - FLUID_MARGIN) >> 4); x <= ((box.maxX() + FLUID_MARGIN) >> 4); x++) {
                for (int z = ((box.minZ() - FLUID_MARGIN) >> 4); z <= ((box.maxZ() + FLUID_MARGIN) >> 4); z++) {
                    index.computeIfAbsent(ChunkPos.asLong(x, z), ignored -> new ArrayList<>()).add(envelope);
                }
            }
        }
        // Both the lists and the map are copied, so the index cannot change after construction.
        Map<Long, List<Envelope>> frozen = new HashMap<>();
        index.forEach((key, value) -> frozen.put(key, List.copyOf(value)));
        chunks = Map.copyOf(frozen);
    }

    public boolean permits(BlockPos pos, BlockState state) {
        // A position in a chunk with no entries is always permitted.
        for (Envelope envelope : chunks.getOrDefault(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), List.of())) {
            // Any state with a non-empty fluid, waterlogged blocks included, is refused at or
            // above the box bottom within the widened footprint, with no upper Y limit. Example:
            // for a box with x 0 to 10 and minY 64, water at x=18, y=200 is refused, but water at
            // x=19 or at y=63 is allowed.
            if (!state.getFluidState().isEmpty() && pos.getY() >= envelope.minY
                    && envelope.containsHorizontal(pos, FLUID_MARGIN)) {
                return false;
            }
            // Inside the unwidened box, block entities and anything ReservedPortalTerrain does not
            // call replaceable are refused.
            if (envelope.contains(pos)
                    && (state.hasBlockEntity() || !ReservedPortalTerrain.replaceable(state))) return false;
        }
        return true;
    }

    /**
     * Only the feature's own chunks are scanned. Envelopes are filed under their widened chunks,
     * so a feature reaching into the margin is still found there.
     */
    public boolean intersects(BoundingBox feature) {
        for (int x = feature.minX() >> 4; x <= feature.maxX() >> 4; x++) {
            for (int z = feature.minZ() >> 4; z <= feature.maxZ() >> 4; z++) {
                for (Envelope envelope : chunks.getOrDefault(ChunkPos.asLong(x, z), List.of())) {
                    // Vertically the test only requires the feature's top to reach the box bottom.
                    // A feature high above a reserved box still intersects it.
                    if (feature.maxY() >= envelope.minY && feature.maxX() >= envelope.minX - FLUID_MARGIN
                            && feature.minX() <= envelope.maxX + FLUID_MARGIN
                            && feature.maxZ() >= envelope.minZ - FLUID_MARGIN
                            && feature.minZ() <= envelope.maxZ + FLUID_MARGIN) return true;
                }
            }
        }
        return false;
    }

    /**
     * Inclusive block bounds of one reserved box, copied from its BoundingBox.
     */
    private record Envelope(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        boolean containsHorizontal(BlockPos pos, int margin) {
            return pos.getX() >= minX - margin && pos.getX() <= maxX + margin
                    && pos.getZ() >= minZ - margin && pos.getZ() <= maxZ + margin;
        }

        boolean contains(BlockPos pos) {
            return containsHorizontal(pos, 0) && pos.getY() >= minY && pos.getY() <= maxY;
        }
    }
}
