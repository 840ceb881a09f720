/*
 * Per-level saved data for roads, created or loaded through the level's data storage under one
 * fixed name. It holds a topology flag, named land and shore bitsets, player-preserved columns,
 * and the positions where pavement blocks were laid along with their block type. Mutators mark the
 * data dirty so save writes it back, and load reads the same layout while also accepting an entry
 * stored as a bare long array.
 */
package com.elneren.megacore.world.road;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

final class RoadSectionStorage extends SavedData {
    private static final String TOPOLOGY_KEY = "topology_version";
    private int topologyVersion;
    private final Map<String, BitSet> masks = new ConcurrentHashMap<>();
    private final Map<String, BitSet> shores = new ConcurrentHashMap<>();
    /**
     * Keys are BlockPos longs with y fixed at 0, so one entry covers a whole x/z column.
     */
    private final Set<Long> playerColumns = ConcurrentHashMap.newKeySet();
    private static final String SURFACES_KEY = "laid_surfaces";
    private static final List<Block> SURFACE_BLOCKS = List.of(
            Blocks.DIRT_PATH, Blocks.COARSE_DIRT, Blocks.GRAVEL, Blocks.OAK_PLANKS);
    /**
     * Maps packed block positions to the pavement block laid there. recordSurface only admits
     * blocks from SURFACE_BLOCKS.
     */
    private final Map<Long, Block> surfaces = new ConcurrentHashMap<>();

    static RoadSectionStorage get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RoadSectionStorage::new, RoadSectionStorage::load),
                "megacore_road_sections");
    }

    static RoadSectionStorage load(CompoundTag tag, HolderLookup.Provider lookup) {
        RoadSectionStorage storage = new RoadSectionStorage();
        // getInt yields 0 when the key is absent, which matches save omitting a zero version.
        storage.topologyVersion = tag.getInt(TOPOLOGY_KEY);
        for (long column : tag.getLongArray("player_columns")) {
            storage.playerColumns.add(column);
        }
        CompoundTag laid = tag.getCompound(SURFACES_KEY);
        for (Block block : SURFACE_BLOCKS) {
            for (long position : laid.getLongArray(BuiltInRegistries.BLOCK.getKey(block).toString())) {
                storage.surfaces.put(position, block);
            }
        }

        for (String key : tag.getAllKeys()) {
            if (key.equals("player_columns") || key.equals(SURFACES_KEY) || key.equals(TOPOLOGY_KEY)) {
                continue;
            }
            // Compound entries carry land and shore arrays. A bare long array holds only land, so
            // its shore then reads as empty.
            if (tag.contains(key, Tag.TAG_COMPOUND)) {
                CompoundTag plan = tag.getCompound(key);
                storage.masks.put(key, BitSet.valueOf(plan.getLongArray("land")));
                storage.shores.put(key, BitSet.valueOf(plan.getLongArray("shore")));
            } else {
                storage.masks.put(key, BitSet.valueOf(tag.getLongArray(key)));
            }
        }
        return storage;
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        if (topologyVersion != 0) {
            tag.putInt(TOPOLOGY_KEY, topologyVersion);
        }
        tag.putLongArray("player_columns", playerColumns.stream().mapToLong(Long::longValue).toArray());
        CompoundTag laid = new CompoundTag();
        for (Block block : SURFACE_BLOCKS) {
            // Each pavement type gets its own array under its registry id, sorted so that equal
            // contents produce equal arrays.
            laid.putLongArray(BuiltInRegistries.BLOCK.getKey(block).toString(),
                    surfaces.entrySet().stream()
                            .filter(entry -> entry.getValue() == block)
                            .mapToLong(Map.Entry::getKey).sorted().toArray());
        }
        tag.put(SURFACES_KEY, laid);
        masks.forEach((key, mask) -> {
            CompoundTag plan = new CompoundTag();
            plan.putLongArray("land", mask.toLongArray());
            // A mask with no shore entry is written with an empty shore array.
            plan.putLongArray("shore", shore(key).toLongArray());
            tag.put(key, plan);
        });
        return tag;
    }

    synchronized void recordSurface(BlockPos pos, BlockState material) {
        if (!SURFACE_BLOCKS.contains(material.getBlock())) {
            throw new IllegalArgumentException("Not road pavement: " + material);
        }
        // Only a changed block marks the data dirty, so re-recording the same block does nothing;
        // Block instances are compared by identity.
        if (surfaces.put(pos.asLong(), material.getBlock()) != material.getBlock()) {
            setDirty();
        }
    }

    /**
     * True only when the block now at pos is the one recorded there and it holds no fluid, so
     * replaced or waterlogged pavement no longer counts.
     */
    boolean isLaidSurface(BlockPos pos, BlockState actual) {
        return actual.getFluidState().isEmpty()
                && surfaces.get(pos.asLong()) == actual.getBlock();
    }

    /**
     * Stores a copy, so later edits to the caller's bitset are not persisted. The key must differ
     * from the three reserved names, which load skips.
     */
    void put(String key, BitSet mask) {
        masks.put(key, (BitSet) mask.clone());
        setDirty();
    }

    BitSet get(String key) {
        // Returns a copy, or an empty bitset for an unknown key. Edits take effect only through
        // put.
        return (BitSet) masks.getOrDefault(key, new BitSet()).clone();
    }

    void putShore(String key, BitSet mask) {
        shores.put(key, (BitSet) mask.clone());
        setDirty();
    }

    BitSet shore(String key) {
        return (BitSet) shores.getOrDefault(key, new BitSet()).clone();
    }

    void preservePlayerColumn(int x, int z) {
        if (playerColumns.add(BlockPos.asLong(x, 0, z))) {
            setDirty();
        }
    }

    boolean playerColumn(int x, int z) {
        return playerColumns.contains(BlockPos.asLong(x, 0, z));
    }

    int topologyVersion() {
        return topologyVersion;
    }

    /**
     * The version acts as a flag: 0 means unmarked, and any call sets it to 1.
     */
    void markTopology() {
        topologyVersion = 1;
        setDirty();
    }
}
