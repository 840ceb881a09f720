/*
 * Converts vanilla randomizable containers whose loot table has not yet been rolled into Lootr
 * containers. The pending table, seed, copyable item components and platform data are carried over
 * to the replacement. convertGeneratedLootContainersNow scans loaded chunks for such containers
 * inside a bounding box and hands each position to convertLootContainerNow. Every public entry
 * point first checks isAvailable, so conversion happens only on the server thread while Lootr is
 * ready and enabled. generatedLootTable and isLootContainerWithTable read back whichever table a
 * vanilla or Lootr block entity currently carries.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.MegaCore;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

import noobanidus.mods.lootr.common.api.DataToCopy;
import noobanidus.mods.lootr.common.api.LootrAPI;
import noobanidus.mods.lootr.common.api.PlatformAPI;
import noobanidus.mods.lootr.common.api.adapter.ILootrDataAdapter;
import noobanidus.mods.lootr.common.api.data.blockentity.ILootrBlockEntity;

/**
 * Hands generated loot containers over to Lootr. MegaCore decides which
 * container positions are converted; Lootr decides which replacement block
 * it uses for them.
 */
public final class LootrContainerConversionService {
    private LootrContainerConversionService() {}

    /**
     * Runs synchronously while RandomizableContainerBlockEntity still has its
     * pending loot-table ResourceKey. All generated containers inside the
     * given bounds are converted.
     */
    public static int convertGeneratedLootContainersNow(ServerLevel level,
                                                        List<LevelChunk> loadedChunks,
                                                        BoundingBox bounds) {
        // Off the server thread, or with Lootr not ready or disabled, nothing is scanned and zero
        // is reported.
        if (!isAvailable(level)) return 0;
        // Positions are gathered first and converted afterwards. Conversion replaces block
        // entities, which would change the chunk's block-entity map while it is being iterated.
        // The set also drops duplicate positions.
        Set<BlockPos> pending = new HashSet<>();
        for (LevelChunk chunk : loadedChunks) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                BlockPos pos = blockEntity.getBlockPos();
                if (!bounds.isInside(pos) || !hasUnresolvedLootTable(blockEntity)) continue;
                // The stored copy is immutable, so a key in the set cannot change after insertion.
                pending.add(pos.immutable());
            }
        }
        // Only conversions that report success are counted. A position that already holds a Lootr
        // entity also returns true.
        int converted = 0;
        for (BlockPos pos : pending) {
            if (convertLootContainerNow(level, pos)) converted++;
        }
        if (converted > 0) {
            MegaCore.LOGGER.info("Converted {} generated loot container(s) to Lootr before chunk exposure in {}",
                    converted, level.dimension().location());
        }
        return converted;
    }

    /**
     * Converts one vanilla RandomizableContainerBlockEntity while its table is
     * unresolved. The original entity supplies the pending table, seed and
     * copyable item components.
     */
    public static boolean convertLootContainerNow(ServerLevel level, BlockPos pos) {
        if (!isAvailable(level)) return false;
        BlockEntity original = level.getBlockEntity(pos);
        // An existing Lootr entity counts as success, so calling this twice on the same position
        // is harmless.
        if (original != null && LootrAPI.resolveBlockEntity(original) != null) return true;
        // This also rejects a null entity, so the original is non-null from here on. Containers
        // whose loot has already been rolled stay vanilla.
        if (!hasUnresolvedLootTable(original)) return false;
        BlockState current = original.getBlockState();
        BlockState replacementState = LootrAPI.replacementBlockState(current);
        ILootrDataAdapter<BlockEntity> adapter = LootrAPI.getAdapter(original);
        // Lootr may have no replacement block or adapter for this container, and then it is left
        // untouched.
        if (replacementState == null || adapter == null) return false;
        ResourceKey<LootTable> lootTable = adapter.getLootTable(original);
        // Blacklisted tables are left to vanilla generation.
        if (lootTable == null || LootrAPI.isLootTableBlacklisted(lootTable)) return false;
        long seed = adapter.getLootSeed(original);
        // preProcess runs before anything in the world changes.
        LootrAPI.preProcess(level, pos, original, replacementState, lootTable, seed);
        // Platform data and item components are captured from the original now, because the
        // original is gone after setBlock.
        DataToCopy platformData = PlatformAPI.copySpecificData(original);
        ItemStack componentStack = ItemStack.EMPTY;
        if (adapter.hasCopyableComponentsViaItem(original)) {
            componentStack = new ItemStack(original.getBlockState().getBlock());
            original.saveToItem(componentStack, level.registryAccess());
        }
        // The pending table and seed are cleared on the original, so afterwards only the
        // replacement carries them.
        adapter.setLootTable(original, null, 0L);
        // UPDATE_CLIENTS sends the change to clients without neighbour updates. A failed placement
        // throws rather than returning false, because the original's table has already been
        // cleared at this point.
        if (!level.setBlock(pos, replacementState, Block.UPDATE_CLIENTS)) {
            throw new IllegalStateException("Lootr replacement block could not be placed at " + pos.toShortString());
        }
        // The replacement's entity must resolve as Lootr. Otherwise the carried table would have
        // no place to go, so a missing one is treated as an error.
        BlockEntity replacement = level.getBlockEntity(pos);
        ILootrBlockEntity lootr = LootrAPI.resolveBlockEntity(replacement);
        if (lootr == null) {
            throw new IllegalStateException("Lootr replacement has no Lootr block entity at " + pos.toShortString());
        }
        // Components go on first, then platform data, then the table and seed, so the copied data
        // cannot replace the table set here.
        if (!componentStack.isEmpty()) {
            lootr.asBlockEntity().applyComponentsFromItemStack(componentStack);
        }
        PlatformAPI.restoreSpecificData(platformData, replacement);
        lootr.setLootTableInternal(lootTable, seed);
        // The initial save is forced only when the platform asks for one.
        if (PlatformAPI.shouldDoInitialSave()) lootr.performUpdate();
        LootrAPI.postProcess(level, pos, lootr.asBlockEntity(), replacementState, lootTable, seed);
        return true;
    }

    /** True only when the server-authoritative world currently contains a Lootr block entity using the expected table. */
    public static boolean isLootContainerWithTable(ServerLevel level, BlockPos pos,
                                                   ResourceKey<LootTable> expectedLootTable) {
        // Reports false when Lootr is unavailable, when the position has no block entity, or when
        // the Lootr table differs from the expected one.
        if (!isAvailable(level)) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return false;
        ILootrBlockEntity lootr = LootrAPI.resolveBlockEntity(blockEntity);
        return lootr != null && expectedLootTable.equals(lootr.getInfoLootTable());
    }

    /** Whether MegaCore may trust Lootr at this exact server-side mutation point. */
    public static boolean isAvailable(ServerLevel level) {
        // All three conditions must hold. Calling from a worker thread yields false even when
        // Lootr is ready.
        return level.getServer().isSameThread() && LootrAPI.isReady() && !LootrAPI.isDisabled();
    }

    /** Returns the unresolved vanilla table, or the table recorded by a Lootr block entity. */
    public static Optional<ResourceKey<LootTable>> generatedLootTable(BlockEntity blockEntity) {
        // A vanilla container's pending table takes precedence. Only once it is gone does the
        // Lootr entity's recorded table answer, and a null entity gives empty.
        if (blockEntity instanceof RandomizableContainerBlockEntity container
                && container.getLootTable() != null) {
            return Optional.of(container.getLootTable());
        }
        ILootrBlockEntity lootr = blockEntity == null ? null : LootrAPI.resolveBlockEntity(blockEntity);
        return lootr == null ? Optional.empty() : Optional.ofNullable(lootr.getInfoLootTable());
    }

    /**
     * Null or non-randomizable entities fail the instanceof check and count as having no pending
     * table.
     */
    private static boolean hasUnresolvedLootTable(BlockEntity blockEntity) {
        return blockEntity instanceof RandomizableContainerBlockEntity container
                && container.getLootTable() != null;
    }

}
