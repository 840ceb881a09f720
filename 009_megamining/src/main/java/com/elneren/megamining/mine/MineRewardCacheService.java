/*
 * Turns projected reward chests into Lootr containers that carry the catalog's loot table.
 * initialize first checks that the projected ids match the catalog's ids for the mine, then runs
 * initializeOne on each chest in list order. initializeOne leaves a chest alone if it already has
 * the right table; otherwise it sets the table and a seed on the vanilla chest and converts it.
 * Both methods return false when the conversion service reports it is unavailable, and throw
 * IllegalStateException on a mismatched projection, a missing chest or a failed conversion.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.loot.LootrContainerConversionService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;

/** Initializes authored reward caches as Lootr containers through the shared conversion service. */
public final class MineRewardCacheService {
    private MineRewardCacheService() {
    }

    public static boolean initialize(
            ServerLevel level,
            AuthoredMineDefinition mine,
            List<MineRewardCachePlan> projectedCaches) {
        MineRewardCacheCatalog.MinePlan catalog = MineRewardCacheCatalog.forMine(mine.path());
        Set<String> expectedIds = catalog.caches().stream()
                .map(MineRewardCacheCatalog.Cache::id)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> projectedIds = projectedCaches.stream()
                .map(MineRewardCachePlan::id)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // The size check catches duplicate projected ids: duplicates collapse in the set, so the
        // sets can be equal while the list is longer.
        if (projectedCaches.size() != catalog.caches().size()
                || !projectedIds.equals(expectedIds)) {
            throw new IllegalStateException(
                    "Reward cache projection count differs from catalog for " + mine.id());
        }
        // Availability is checked after the structural check, so a bad projection throws even
        // without Lootr. The loop stops at the first false, and chests converted before it stay
        // converted.
        if (!LootrContainerConversionService.isAvailable(level)) return false;
        for (MineRewardCachePlan projected : projectedCaches) {
            if (!initializeOne(level, mine, projected)) return false;
        }
        return true;
    }

    public static boolean initializeOne(ServerLevel level, AuthoredMineDefinition mine,
                                        MineRewardCachePlan projected) {
        if (!LootrContainerConversionService.isAvailable(level)) return false;
        MineRewardCacheCatalog.MinePlan catalog = MineRewardCacheCatalog.forMine(mine.path());
        MineRewardCacheCatalog.Cache cache = catalog.cache(projected.id());
        ResourceLocation tableId = ResourceLocation.parse(cache.lootTableId(mine.path()));
        ResourceKey<LootTable> tableKey = ResourceKey.create(Registries.LOOT_TABLE, tableId);
        // Repeat calls are harmless: a chest that is already a loot container with the expected
        // table returns true untouched.
        if (LootrContainerConversionService.isLootContainerWithTable(
                level, projected.position(), tableKey)) return true;
        // A pre-boss chest already bound to its per-mine table is also accepted and left
        // unchanged, rather than switched to the shared table.
        if (cache.role() == MineRewardCacheCatalog.CacheRole.PRE_BOSS
                && LootrContainerConversionService.isLootContainerWithTable(level,
                projected.position(), ResourceKey.create(Registries.LOOT_TABLE,
                        ResourceLocation.parse(cache.legacyLootTableId(mine.path()))))) return true;

        if (!level.getBlockState(projected.position()).is(Blocks.CHEST)) {
            throw new IllegalStateException("Reward chest is missing at "
                    + projected.position().toShortString());
        }
        BlockEntity blockEntity = level.getBlockEntity(projected.position());
        if (!(blockEntity instanceof RandomizableContainerBlockEntity container)) {
            throw new IllegalStateException("Reward chest has no container at "
                    + projected.position().toShortString());
        }
        // The seed is the world seed XOR the packed position XOR the table id hash. Each position
        // and table therefore gets its own seed, which repeats for the same world.
        container.setLootTable(tableKey, level.getSeed()
                ^ projected.position().asLong()
                ^ tableId.hashCode());
        // Marks the block entity dirty so the new table and seed are saved.
        blockEntity.setChanged();
        // Conversion must succeed and the chest must then read back with the expected table; any
        // other result throws instead of returning false.
        if (LootrContainerConversionService.convertLootContainerNow(
                level, projected.position())
                && LootrContainerConversionService.isLootContainerWithTable(
                level, projected.position(), tableKey)) return true;
        throw new IllegalStateException("Reward cache could not become personal Lootr before "
                + "client exposure at " + projected.position().toShortString());
    }
}
