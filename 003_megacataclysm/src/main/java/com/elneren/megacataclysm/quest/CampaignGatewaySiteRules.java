/*
 * Checks a candidate gateway site for placed blocks, block entities and existing structures. audit
 * walks the supplied chunks and records the highest inhabited time. It counts block entities whose
 * positions fall inside the footprint and collects the distinct structure starts whose bounds
 * overlap it. The construction-block count is passed in by the caller, and countConstructionBlocks
 * can build it column by column from looksPlayerBuilt. The resulting SiteAudit blocks placement
 * when any of its three counts is above zero.
 */
package com.elneren.megacataclysm.quest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

final class CampaignGatewaySiteRules {
    private CampaignGatewaySiteRules() {}

    /**
     * Chunks only partly inside the footprint add just the block entities inside it. Starts go
     * into a set, so a start returned for several chunks is counted once.
     */
    static SiteAudit audit(ServerLevel level, List<LevelChunk> chunks, BoundingBox footprint, int structureBlocks) {
        long maxInhabited = 0L;
        int blockEntities = 0;
        Set<StructureStart> structures = new HashSet<>();
        for (LevelChunk chunk : chunks) {
            // Keeps the single highest inhabited time across the chunks rather than a sum.
            maxInhabited = Math.max(maxInhabited, chunk.getInhabitedTime());
            blockEntities += (int) chunk.getBlockEntities().keySet().stream().filter(footprint::isInside).count();
            // The always-true predicate asks for starts of every structure type in this chunk, and
            // only the overlap test below filters them.
            for (StructureStart start : level.structureManager()
                .startsForStructure(chunk.getPos(), structure -> true)) {
                if (intersects(start.getBoundingBox(), footprint)) {
                    structures.add(start);
                }
            }
        }

        return new SiteAudit(maxInhabited, blockEntities, structures.size(), structureBlocks);
    }

    /**
     * Scans one column at (x, z) from minimumY to maximumY inclusive, so a range of 64..66 with
     * planks only at 65 returns 1. If minimumY is above maximumY the loop never runs and the
     * result is 0.
     */
    static int countConstructionBlocks(ServerLevel level, int x, int z, int minimumY, int maximumY) {
        int count = 0;
        for (int y = minimumY; y <= maximumY; y++) {
            if (looksPlayerBuilt(level.getBlockState(new BlockPos(x, y, z)))) {
                count++;
            }
        }

        return count;
    }

    /**
     * Tags and exact block checks run first, and registry path suffixes catch the rest. Only the
     * path is compared, not the namespace, so a block from any mod whose path ends in a listed
     * suffix, such as "cobblestone_stairs" matching "_stairs", counts as built.
     */
    static boolean looksPlayerBuilt(BlockState state) {
        Block block = state.getBlock();
        if (state.is(BlockTags.PLANKS)
            || state.is(BlockTags.FENCES)
            || state.is(BlockTags.DOORS)
            || state.is(BlockTags.TRAPDOORS)
            || state.is(BlockTags.BEDS)
            || state.is(BlockTags.RAILS)
            || state.is(BlockTags.WOOL)
            || block == Blocks.COBBLESTONE
            || block == Blocks.MOSSY_COBBLESTONE
            || block == Blocks.STONE_BRICKS
            || block == Blocks.BRICKS
            || block == Blocks.GLASS
            || block == Blocks.GLASS_PANE
            || block == Blocks.IRON_BARS
            || block == Blocks.SPAWNER
            || block == Blocks.CHEST
            || block == Blocks.OBSIDIAN
            || block == Blocks.CRYING_OBSIDIAN
            || block == Blocks.CRAFTING_TABLE
            || block == Blocks.FURNACE
            || block == Blocks.BLAST_FURNACE
            || block == Blocks.SMOKER
            || block == Blocks.ANVIL
            || block == Blocks.CHIPPED_ANVIL
            || block == Blocks.DAMAGED_ANVIL) {
            return true;
        }
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        return path.endsWith("_stairs")
            || path.endsWith("_slab")
            || path.endsWith("_wall")
            || path.endsWith("_concrete")
            || path.endsWith("_bricks")
            || path.endsWith("_tiles")
            || path.endsWith("_fence_gate")
            || path.endsWith("_pressure_plate")
            || path.endsWith("_button");
    }

    /**
     * The test is inclusive on every axis, so boxes that only touch count as intersecting; a left
     * maxX of 10 against a right minX of 10 passes the X test.
     */
    private static boolean intersects(BoundingBox left, BoundingBox right) {
        return left.maxX() >= right.minX()
            && left.minX() <= right.maxX()
            && left.maxY() >= right.minY()
            && left.minY() <= right.maxY()
            && left.maxZ() >= right.minZ()
            && left.minZ() <= right.maxZ();
    }

    record SiteAudit(
        long maximumInhabitedTime,
        int blockEntities,
        int intersectingStructures,
        int constructionBlocks
    ) {
        /**
         * maximumInhabitedTime takes no part in this decision; a site with zero counts is allowed
         * however long it has been inhabited.
         */
        boolean blocksPlacement() {
            return blockEntities > 0
                || intersectingStructures > 0
                || constructionBlocks > 0;
        }
    }
}
