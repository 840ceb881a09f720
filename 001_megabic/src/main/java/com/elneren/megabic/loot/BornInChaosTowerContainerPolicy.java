/*
 * Hooks each Born in Chaos tower structure into MegaCore's generated-structure container registry
 * with a callback that thins its loot containers. The callback gathers block entities inside the
 * structure bounds whose generated loot table is one of the four limited chest tables, and orders
 * them from the top down. It keeps as many per table as BornInChaosTowerLootBudget allows for that
 * structure and removes the rest. Kept containers are switched to a different loot table.
 */
package com.elneren.megabic.loot;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.loot.GeneratedStructureContainerPolicyRegistry;
import com.elneren.megacore.loot.LootrContainerConversionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Registers a generated-structure container policy with MegaCore for each Born in Chaos tower.
 */
public final class BornInChaosTowerContainerPolicy {
    private static final String BIC_NAMESPACE = "born_in_chaos_v1";

    private BornInChaosTowerContainerPolicy() {}

    public static void register() {
        // The budget map is looked up once per structure and captured by the callback, so it is
        // fixed at registration.
        for (String structurePath : BornInChaosTowerLootBudget.structurePaths()) {
            Map<String, Integer> limits = BornInChaosTowerLootBudget.limitsFor(structurePath);
            GeneratedStructureContainerPolicyRegistry.register(
                ResourceLocation.fromNamespaceAndPath(BIC_NAMESPACE, structurePath),
                (level, loadedChunks, bounds) -> normalize(level, loadedChunks, bounds, limits));
        }
    }

    /**
     * Retains tower loot containers up to the per-table budget, topmost first, and removes the
     * surplus containers.
     */
    private static void normalize(ServerLevel level, List<LevelChunk> loadedChunks, BoundingBox bounds,
        Map<String, Integer> limits) {
        List<LootContainer> containers = collectTowerLootContainers(loadedChunks, bounds);
        // Highest Y comes first, with X and then Z ascending as tie-breaks, so the same layout
        // always keeps the same containers.
        containers.sort(Comparator.comparingInt((LootContainer container) -> container.position().getY())
            .reversed()
            .thenComparingInt(container -> container.position().getX())
            .thenComparingInt(container -> container.position().getZ()));

        Map<String, Integer> retained = new HashMap<>();
        int removed = 0;
        for (LootContainer container : containers) {
            int alreadyRetained = retained.getOrDefault(container.lootTableId(), 0);
            // Tables missing from the budget get 0, so every container of such a table is removed.
            // A dark tower, for example, removes all its level 1 chests and keeps one level 3
            // chest.
            int limit = limits.getOrDefault(container.lootTableId(), 0);
            if (alreadyRetained < limit) {
                retained.put(container.lootTableId(), alreadyRetained + 1);
                // The table is replaced only when the block entity is a
                // RandomizableContainerBlockEntity; otherwise the container still counts as
                // retained. setChanged marks the entity so the new table is saved.
                if (level.getBlockEntity(container.position()) instanceof RandomizableContainerBlockEntity chest) {
                    // Retained caches generate from the lite bonus chest table instead.
                    chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                        ResourceLocation.parse("megarewards:chests/bonus_chest_lite")));
                    chest.setChanged();
                }
                continue;
            }
            // Only removals that report success are counted for the log.
            if (level.removeBlock(container.position(), false)) {
                removed++;
            }
        }
        if (removed > 0) {
            MegaBornInChaos.LOGGER.info(
                "Removed {} surplus unopened tower loot container(s); retained {} authored cache(s)",
                removed, containers.size() - removed);
        }
    }

    /**
     * Collects the containers inside the bounds whose generated loot table is one of the tables
     * recognized by {@link BornInChaosChestLootPolicy}.
     */
    private static List<LootContainer> collectTowerLootContainers(List<LevelChunk> loadedChunks, BoundingBox bounds) {
        List<LootContainer> result = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        for (LevelChunk chunk : loadedChunks) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                BlockPos position = blockEntity.getBlockPos();
                // Positions outside the bounds, or already collected through another entry, are
                // skipped before any loot table lookup.
                if (!bounds.isInside(position) || !seen.add(position.immutable())) {
                    continue;
                }
                // Block entities for which generatedLootTable yields nothing are not candidates.
                Optional<ResourceKey<LootTable>> table = LootrContainerConversionService.generatedLootTable(blockEntity);
                if (table.isEmpty()) {
                    continue;
                }
                String lootTableId = table.orElseThrow().location().toString();
                if (BornInChaosChestLootPolicy.limitForId(lootTableId).isPresent()) {
                    // An immutable copy of the position is stored, so later sorting and block
                    // lookups use a stable key.
                    result.add(new LootContainer(position.immutable(), lootTableId));
                }
            }
        }
        return result;
    }

    private record LootContainer(BlockPos position, String lootTableId) {
    }
}
