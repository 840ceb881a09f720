/*
 * Turns every mob spawner inside a bounding box into live defenders. It first tells the population
 * policy to keep the area's residents, then collects spawner positions from the block entities of
 * each chunk the box touches and sorts them. Each spawner is read, replaced with air, and then
 * either marked in the dungeon roster (vex spawners) or turned into defenders of its entity type.
 * If that step throws, the spawner block and its data are put back and the failure is rethrown,
 * while spawners handled earlier stay converted.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.world.DungeonDefenders;
import com.elneren.megabic.world.DungeonRosterData;
import com.elneren.megacore.world.DungeonPopulationPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

final class TowerDefenders {
    private TowerDefenders() {}

    static boolean prepare(ServerLevel level, BoundingBox area) {
        DungeonPopulationPolicy.preserveResidents(level, AABB.of(area));
        ArrayList<BlockPos> spawners = new ArrayList<>();
        // Shifting right by 4 turns block coordinates into chunk coordinates; both ends are
        // inclusive so the chunks holding the box edges are scanned.
        for (int chunkX = area.minX() >> 4; chunkX <= area.maxX() >> 4; chunkX++) {
            for (int chunkZ = area.minZ() >> 4; chunkZ <= area.maxZ() >> 4; chunkZ++) {
                for (Map.Entry<BlockPos, BlockEntity> entry :
                        level.getChunk(chunkX, chunkZ).getBlockEntities().entrySet()) {
                    // Chunks reach past the box, so each block entity position is checked against
                    // the box itself.
                    if (area.isInside(entry.getKey()) && entry.getValue() instanceof SpawnerBlockEntity) {
                        spawners.add(entry.getKey().immutable());
                    }
                }
            }
        }
        // Sorting by packed position gives the same processing order every time, whatever order
        // the chunk maps return.
        spawners.sort(Comparator.comparingLong(BlockPos::asLong));
        for (BlockPos position : spawners) {
            SpawnerBlockEntity spawner =
                    (SpawnerBlockEntity) level.getBlockEntity(position);
            // The full save supplies the spawn data read below and is also the backup used to
            // restore the spawner on failure.
            CompoundTag data = spawner.saveWithFullMetadata(level.registryAccess());
            ResourceLocation typeId = ResourceLocation.parse(
                    data.getCompound("SpawnData").getCompound("entity").getString("id"));
            // An id missing from the registry throws here, before the block is removed, so that
            // spawner is left as it was.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).orElseThrow();
            BlockState previous = level.getBlockState(position);
            // Flag 2 sends the change to clients.
            level.setBlock(position, Blocks.AIR.defaultBlockState(), 2);
            try {
                if (type == EntityType.VEX) {
                    // Vex spawners are only recorded in the roster instead of being placed as defenders.
                    DungeonRosterData.get(level).mark(position);
                } else {
                    // The defender count is the spawner's SpawnCount, raised to at least 1.
                    DungeonDefenders.place(level, position, type,
                            Math.max(1, data.getShort("SpawnCount")), 6, ItemStack.EMPTY,
                            AABB.of(area));
                }
            } catch (RuntimeException failure) {
                level.setBlock(position, previous, 2);
                if (level.getBlockEntity(position) instanceof SpawnerBlockEntity restored) {
                    restored.loadWithComponents(data, level.registryAccess());
                }
                throw failure;
            }
        }
        // Returns true whenever it finishes; failures throw instead of returning false.
        return true;
    }
}
