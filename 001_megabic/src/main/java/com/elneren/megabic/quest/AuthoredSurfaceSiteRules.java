/*
 * Site checks that decide whether a box-shaped footprint suits an authored build. Each check stops
 * at the first hit. Surface fluid is tested column by column. Structure overlap and block entities
 * are checked only over the chunks the caller passes in. A block-state heuristic flags blocks that
 * look player-made.
 */
package com.elneren.megabic.quest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class AuthoredSurfaceSiteRules {
    private AuthoredSurfaceSiteRules() {}

    /**
     * Scans every x,z column, both edges inclusive, so a 3 by 4 footprint checks 12 columns. The
     * footprint's Y range plays no part.
     */
    public static boolean hasSurfaceWater(ServerLevel level, BoundingBox footprint) {
        for (int x = footprint.minX(); x <= footprint.maxX(); x++) {
            for (int z = footprint.minZ(); z <= footprint.maxZ(); z++) {
                if (hasSurfaceFluidAt(level, x, z)) return true;
            }
        }
        return false;
    }

    public static boolean hasSurfaceFluidAt(ServerLevel level, int x, int z) {
        // The heightmap gives the first free Y above the top motion-blocking, non-leaf block, so
        // subtracting 1 lands on that block itself. Any non-empty fluid state counts there,
        // including lava and waterlogged blocks.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos position = new BlockPos(x, surfaceY, z);
        return !level.getFluidState(position).isEmpty();
    }

    public static boolean intersectsStructure(
            ServerLevel level, List<LevelChunk> loadedChunks, BoundingBox footprint) {
        // Looks at the starts of every structure type reported for each listed chunk, using a full
        // 3D overlap test, so a structure entirely above or below the footprint does not count.
        for (LevelChunk chunk : loadedChunks) {
            for (StructureStart start : level.structureManager()
                    .startsForStructure(chunk.getPos(), structure -> true)) {
                if (intersectsThreeDimensionally(start.getBoundingBox(), footprint)) return true;
            }
        }
        return false;
    }

    /**
     * A block entity counts only if its position is inside the footprint on all three axes.
     * Unlisted chunks are never examined, and an empty list gives false.
     */
    public static boolean containsBlockEntity(List<LevelChunk> loadedChunks, BoundingBox footprint) {
        return loadedChunks.stream()
                .anyMatch(chunk -> chunk.getBlockEntities().keySet().stream()
                        .anyMatch(footprint::isInside));
    }

    /**
     * Checks tags and named blocks first, then falls back to registry path suffixes, so blocks
     * such as oak_slab or stone_stairs match through "_slab" or "_stairs".
     */
    static boolean looksPlayerBuilt(BlockState state) {
        Block block = state.getBlock();
        if (state.is(BlockTags.PLANKS) || state.is(BlockTags.FENCES)
                || state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS)
                || state.is(BlockTags.BEDS) || state.is(BlockTags.RAILS)
                || state.is(BlockTags.WOOL)
                || block == Blocks.COBBLESTONE || block == Blocks.MOSSY_COBBLESTONE
                || block == Blocks.STONE_BRICKS || block == Blocks.BRICKS
                || block == Blocks.GLASS || block == Blocks.GLASS_PANE
                || block == Blocks.IRON_BARS || block == Blocks.SPAWNER
                || block == Blocks.CHEST || block == Blocks.OBSIDIAN
                || block == Blocks.CRYING_OBSIDIAN || block == Blocks.CRAFTING_TABLE
                || block == Blocks.FURNACE || block == Blocks.BLAST_FURNACE
                || block == Blocks.SMOKER || block == Blocks.ANVIL
                || block == Blocks.CHIPPED_ANVIL || block == Blocks.DAMAGED_ANVIL) {
            return true;
        }
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        return path.endsWith("_stairs") || path.endsWith("_slab")
                || path.endsWith("_wall") || path.endsWith("_concrete")
                || path.endsWith("_terracotta") || path.endsWith("_bricks")
                || path.endsWith("_tiles") || path.endsWith("_fence_gate")
                || path.endsWith("_pressure_plate") || path.endsWith("_button");
    }

    /**
     * Edges are inclusive, so boxes that only share a face count as intersecting: a maxX of 10
     * against a minX of 10 passes.
     */
    private static boolean intersectsThreeDimensionally(BoundingBox first, BoundingBox second) {
        return first.maxX() >= second.minX() && first.minX() <= second.maxX()
                && first.maxY() >= second.minY() && first.minY() <= second.maxY()
                && first.maxZ() >= second.minZ() && first.minZ() <= second.maxZ();
    }
}
