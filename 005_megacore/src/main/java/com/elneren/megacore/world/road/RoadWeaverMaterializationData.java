/*
 * Tracks which chunks of each road have been decorated and whether the road is finished, stored as
 * saved world data. Entries are keyed by a materialization ID string. completeChunk and
 * completeRoad create entries on demand, and invalidate drops an entry entirely. Each mutation
 * marks the data dirty only when it changed something, so unchanged state triggers no save. save
 * and load translate the map to and from an NBT compound holding a long array and a flag per road.
 */
package com.elneren.megacore.world.road;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved late-decoration progress per road: completed chunks and a road-complete flag. */
final class RoadWeaverMaterializationData extends SavedData {
    private static final String FILE_ID = "megacore_roadweaver_materialization";
    private static final String ROADS = "roads";
    private static final String CHUNKS = "chunks";
    private static final String COMPLETE = "complete";

    private final Map<String, Entry> entries;

    private RoadWeaverMaterializationData() {
        this(new LinkedHashMap<>());
    }

    private RoadWeaverMaterializationData(Map<String, Entry> entries) {
        this.entries = entries;
    }

    /**
     * Always stored in the overworld's data storage, whatever level is passed, so every dimension
     * shares one instance; a new empty one is created when nothing has been saved yet.
     */
    static RoadWeaverMaterializationData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        RoadWeaverMaterializationData::new,
                        RoadWeaverMaterializationData::load),
                FILE_ID);
    }

    /**
     * An unknown ID reads as not complete, and no entry is created for it.
     */
    boolean chunkComplete(String materializationId, long chunk) {
        Entry entry = entries.get(materializationId);
        return entry != null && entry.chunks().contains(chunk);
    }

    boolean roadComplete(String materializationId) {
        Entry entry = entries.get(materializationId);
        return entry != null && entry.complete();
    }

    void completeChunk(String materializationId, long chunk) {
        Entry entry = entries.computeIfAbsent(materializationId, ignored -> new Entry());
        // Set.add returns false for a chunk already recorded, so duplicates do not dirty the data.
        if (entry.chunks().add(chunk)) {
            setDirty();
        }
    }

    /**
     * Only sets the flag; the recorded chunks are neither checked nor changed.
     */
    void completeRoad(String materializationId) {
        Entry entry = entries.computeIfAbsent(materializationId, ignored -> new Entry());
        if (!entry.complete()) {
            entry.complete = true;
            setDirty();
        }
    }

    /**
     * Removes both the chunk set and the completion flag, so the road's progress starts over; an
     * unknown ID changes nothing.
     */
    void invalidate(String materializationId) {
        if (entries.remove(materializationId) != null) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag roads = new CompoundTag();
        entries.forEach((id, entry) -> {
            CompoundTag encoded = new CompoundTag();
            // Each road is written under its ID as one long array of chunks plus the complete
            // flag.
            encoded.putLongArray(CHUNKS,
                    entry.chunks().stream().mapToLong(Long::longValue).toArray());
            encoded.putBoolean(COMPLETE, entry.complete());
            roads.put(id, encoded);
        });
        tag.put(ROADS, roads);
        return tag;
    }

    private static RoadWeaverMaterializationData load(
            CompoundTag tag,
            HolderLookup.Provider registries) {
        Map<String, Entry> entries = new LinkedHashMap<>();
        // Missing keys read as defaults: an absent roads compound gives no entries, an absent
        // chunk array gives an empty set, and an absent flag gives false.
        CompoundTag roads = tag.getCompound(ROADS);
        for (String id : roads.getAllKeys()) {
            CompoundTag encoded = roads.getCompound(id);
            Set<Long> chunks = new HashSet<>();
            Arrays.stream(encoded.getLongArray(CHUNKS)).forEach(chunks::add);
            entries.put(id, new Entry(chunks, encoded.getBoolean(COMPLETE)));
        }
        return new RoadWeaverMaterializationData(entries);
    }

    /**
     * Mutable progress record. chunks() returns the live set, which completeChunk adds to
     * directly.
     */
    private static final class Entry {
        private final Set<Long> chunks;
        private boolean complete;

        private Entry() {
            this(new HashSet<>(), false);
        }

        private Entry(Set<Long> chunks, boolean complete) {
            this.chunks = chunks;
            this.complete = complete;
        }

        Set<Long> chunks() {
            return chunks;
        }

        boolean complete() {
            return complete;
        }
    }
}
