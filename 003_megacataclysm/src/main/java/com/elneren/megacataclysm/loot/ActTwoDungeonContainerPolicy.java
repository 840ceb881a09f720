/*
 * Trims the loot containers that a registered Act II structure generates down to a small budget.
 * register() hooks a callback for each structure profile into
 * GeneratedStructureContainerPolicyRegistry. It also sets a material chance of 0.0 on the chapter
 * fragment tables and on each profile's fragment table. When the callback runs, normalize() groups
 * unopened containers inside the structure bounds into logical caches, so a double chest counts
 * once. It then asks ActTwoDungeonLootBudget which anchors stay, points the kept caches at the
 * profile's loot table and removes the blocks of every other cache.
 */
package com.elneren.megacataclysm.loot;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacore.loot.ExplorationChestPolicyRegistry;
import com.elneren.megacore.loot.GeneratedStructureContainerPolicyRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class ActTwoDungeonContainerPolicy {
    /**
     * Orders positions by x, then y, then z, which makes the grouping deterministic and decides
     * which half of a double chest becomes the anchor.
     */
    private static final Comparator<BlockPos> POSITION_ORDER = Comparator
            .comparingInt(BlockPos::getX)
            .thenComparingInt(Vec3i::getY)
            .thenComparingInt(Vec3i::getZ);

    private ActTwoDungeonContainerPolicy() {
    }

    public static void register() {
        // Chapters 1 to 8 give ids padded to two digits; for example, chapter 3 becomes
        // megacataclysm:chests/act2_fragments/chapter_03.
        for (int chapter = 1; chapter <= 8; chapter++) {
            ExplorationChestPolicyRegistry.registerMaterialChance(
                    ResourceLocation.parse("megacataclysm:chests/act2_fragments/chapter_%02d".formatted(chapter)),
                    0.0);
        }
        for (ActTwoDungeonLootBudget.Profile profile : ActTwoDungeonLootBudget.profiles()) {
            GeneratedStructureContainerPolicyRegistry.register(profile.structureId(),
                    (level, loadedChunks, bounds) -> normalize(level, loadedChunks, bounds, profile));
            ExplorationChestPolicyRegistry.registerMaterialChance(profile.fragmentLootTable().location(), 0.0);
        }
    }

    private static void normalize(
            ServerLevel level,
            List<LevelChunk> loadedChunks,
            BoundingBox bounds,
            ActTwoDungeonLootBudget.Profile profile) {
        List<LogicalContainer> containers = collectUnopenedContainers(level, loadedChunks, bounds);
        // The anchors are passed in the same order as the containers, and the returned set holds
        // at most profile.retainedCaches() of them.
        Set<BlockPos> retainedAnchors = ActTwoDungeonLootBudget.selectRetainedAnchors(
                containers.stream().map(LogicalContainer::anchor).toList(),
                profile.retainedCaches());
        int removedBlocks = 0;
        int retainedCaches = 0;
        for (LogicalContainer container : containers) {
            if (retainedAnchors.contains(container.anchor())) {
                retainedCaches++;
                for (BlockPos position : container.parts()) {
                    BlockEntity blockEntity = level.getBlockEntity(position);
                    // Only parts whose loot table is still set are retargeted, so a half that has
                    // already lost its table is left as it is.
                    if (blockEntity instanceof RandomizableContainerBlockEntity lootContainer
                            && lootContainer.getLootTable() != null) {
                        lootContainer.setLootTable(profile.fragmentLootTable());
                        lootContainer.setChanged();
                    }
                }
                continue;
            }
            for (BlockPos position : container.parts()) {
                // Only removals that report success are counted, so the logged number can be lower
                // than the number of parts visited.
                if (level.removeBlock(position, false)) {
                    removedBlocks++;
                }
            }
        }
        MegaCataclysm.LOGGER.info(
                "Normalized native Act II loot for {}: discovered {} logical cache(s), retained {}, removed {} block(s)",
                profile.structureId(), containers.size(), retainedCaches, removedBlocks);
    }

    /**
     * Scans only the given chunks and keeps containers that lie inside bounds and still carry a
     * loot table, meaning their loot has not been rolled yet. It then merges double-chest halves
     * into one LogicalContainer whose anchor is its smallest part.
     */
    private static List<LogicalContainer> collectUnopenedContainers(
            ServerLevel level,
            List<LevelChunk> loadedChunks,
            BoundingBox bounds) {
        Map<BlockPos, RandomizableContainerBlockEntity> eligible = new HashMap<>();
        for (LevelChunk chunk : loadedChunks) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                // The position is copied to an immutable one because it is used as a map key and
                // later stored in sets.
                BlockPos position = blockEntity.getBlockPos().immutable();
                if (bounds.isInside(position)
                        && blockEntity instanceof RandomizableContainerBlockEntity container
                        && container.getLootTable() != null) {
                    eligible.put(position, container);
                }
            }
        }
        List<BlockPos> ordered = eligible.keySet().stream().sorted(POSITION_ORDER).toList();
        Set<BlockPos> consumed = new HashSet<>();
        List<LogicalContainer> result = new ArrayList<>();
        // Walking in POSITION_ORDER means the lower half of a double chest is reached first; for
        // example, halves at (10,64,5) and (10,64,6) are grouped when (10,64,5) is visited.
        for (BlockPos position : ordered) {
            // A position already claimed as an earlier chest's partner is skipped here, so it is
            // not counted twice.
            if (!consumed.add(position)) {
                continue;
            }
            List<BlockPos> parts = new ArrayList<>();
            parts.add(position);
            BlockEntity blockEntity = eligible.get(position);
            if (blockEntity instanceof ChestBlockEntity) {
                BlockState state = level.getBlockState(position);
                if (state.getBlock() instanceof ChestBlock
                        && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                    BlockPos partner = position.relative(ChestBlock.getConnectedDirection(state)).immutable();
                    // The partner joins only if it is also eligible; a partner outside bounds or
                    // already opened leaves this half as a single-part cache.
                    if (eligible.containsKey(partner) && consumed.add(partner)) {
                        parts.add(partner);
                    }
                }
            }
            // Sorting makes the anchor the smallest part, whichever half was visited first.
            parts.sort(POSITION_ORDER);
            result.add(new LogicalContainer(parts.getFirst(), List.copyOf(parts)));
        }
        return List.copyOf(result);
    }

    private record LogicalContainer(BlockPos anchor, List<BlockPos> parts) {
    }
}
