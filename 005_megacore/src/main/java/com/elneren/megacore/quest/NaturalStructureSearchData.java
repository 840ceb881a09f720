/*
 * Keeps the progress of structure searches as world saved data, keyed by string, so that search
 * state survives a save and reload. One instance lives in the overworld's data storage, whichever
 * level is passed to get. Callers fetch a SearchRecord with get, change its fields in place, and
 * then call changed (or put) so the data is marked dirty and written. On save, each record becomes
 * a compound under its key, and the tag constructor rebuilds them. Any record whose load returns
 * null is skipped. SearchRecord holds the search parameters plus a resumable cursor and candidate
 * list, and CandidateRecord holds one candidate chunk.
 */
package com.elneren.megacore.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class NaturalStructureSearchData extends SavedData {
    private static final String FILE_ID = "megacore_natural_structure_searches";
    private static final String SEARCHES = "searches";
    /**
     * Insertion order is kept, so save writes records in the order they were first added. Putting
     * an existing key again keeps its original position.
     */
    private final Map<String, SearchRecord> searches = new LinkedHashMap<>();

    private NaturalStructureSearchData() {
    }

    private NaturalStructureSearchData(CompoundTag tag) {
        // A missing searches compound gives empty data instead of an error. Records that fail
        // validation are dropped here, so they disappear from the file on the next save.
        var records = tag.contains(SEARCHES) ? tag.getCompound(SEARCHES) : new CompoundTag();
        for (var key : records.getAllKeys()) {
            var record = SearchRecord.load(records.getCompound(key));
            if (record != null) {
                searches.put(key, record);
            }
        }
    }

    static NaturalStructureSearchData get(ServerLevel level) {
        // Always resolves against the overworld, so every dimension shares one instance and one
        // file. computeIfAbsent uses the no-arg constructor when no file exists, and load
        // otherwise.
        var storage = level.getServer().overworld().getDataStorage();
        return storage.computeIfAbsent(
            new Factory<>(NaturalStructureSearchData::new, NaturalStructureSearchData::load),
            FILE_ID
        );
    }

    /**
     * Returns null for an unknown key. The returned record is the live object, so changes to it
     * must be followed by changed() to be saved.
     */
    SearchRecord get(String key) {
        return searches.get(key);
    }

    void put(String key, SearchRecord record) {
        searches.put(key, record);
        setDirty();
    }

    /**
     * Marks dirty only when something was actually removed, so removing an absent key causes no
     * write.
     */
    void remove(String key) {
        if (searches.remove(key) != null) {
            setDirty();
        }
    }

    /**
     * Needed after changing fields of a record obtained from get, because the map itself does not
     * change in that case.
     */
    void changed() {
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var records = new CompoundTag();
        // The registries argument is not used. Each record is written under its own key.
        searches.forEach((key, record) -> records.put(key, record.save()));
        tag.put(SEARCHES, records);
        return tag;
    }

    private static NaturalStructureSearchData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new NaturalStructureSearchData(tag);
    }

    enum SearchStatus {
        PENDING,
        FOUND,
        NOT_FOUND
    }

    static final class SearchRecord {
        private static final String DIMENSION = "dimension";
        private static final String STRUCTURE_TAG = "structure_tag";
        private static final String ORIGIN_X = "origin_x";
        private static final String ORIGIN_Y = "origin_y";
        private static final String ORIGIN_Z = "origin_z";
        private static final String RADIUS = "radius";
        private static final String STATUS = "status";
        private static final String ACTIVE_TICKS = "active_ticks";
        private static final String ENUMERATION_COMPLETE = "enumeration_complete";
        private static final String LANE_INDEX = "lane_index";
        private static final String CURSOR_INITIALIZED = "cursor_initialized";
        private static final String REGION_X = "region_x";
        private static final String REGION_Z = "region_z";
        private static final String ENUMERATION_STEPS = "enumeration_steps";
        private static final String INSPECTED_CANDIDATES = "inspected_candidates";
        private static final String CANDIDATES = "candidates";
        private static final String RESULT_X = "result_x";
        private static final String RESULT_Y = "result_y";
        private static final String RESULT_Z = "result_z";
        private static final String FAILURE = "failure";

        final ResourceLocation dimension;
        final ResourceLocation structureTag;
        final BlockPos origin;
        final int radiusChunks;
        /**
         * New records start as PENDING, with all counters at zero and the cursor not initialized.
         */
        SearchStatus status = SearchStatus.PENDING;
        long activeTicks;
        boolean enumerationComplete;
        int laneIndex;
        boolean cursorInitialized;
        int regionX;
        int regionZ;
        int enumerationSteps;
        int inspectedCandidates;
        final List<CandidateRecord> candidates = new ArrayList<>();
        /**
         * Stays null until a position is found. An empty failure string means no failure is
         * recorded.
         */
        BlockPos result;
        String failure = "";

        SearchRecord(ResourceLocation dimension, ResourceLocation structureTag, BlockPos origin, int radiusChunks) {
            this.dimension = dimension;
            this.structureTag = structureTag;
            // Stores an immutable position, so later changes to a mutable argument cannot alter
            // the record.
            this.origin = origin.immutable();
            this.radiusChunks = radiusChunks;
        }

        /**
         * True only when all four search parameters are equal. Progress fields such as status,
         * cursor and candidates are not compared.
         */
        boolean matches(ResourceLocation currentDimension, ResourceLocation currentTag, BlockPos currentOrigin, int currentRadius) {
            return this.dimension.equals(currentDimension)
                && this.structureTag.equals(currentTag)
                && origin.equals(currentOrigin)
                && radiusChunks == currentRadius;
        }

        CompoundTag save() {
            var tag = new CompoundTag();
            tag.putString(DIMENSION, dimension.toString());
            tag.putString(STRUCTURE_TAG, structureTag.toString());
            tag.putInt(ORIGIN_X, origin.getX());
            tag.putInt(ORIGIN_Y, origin.getY());
            tag.putInt(ORIGIN_Z, origin.getZ());
            tag.putInt(RADIUS, radiusChunks);
            tag.putString(STATUS, status.name());
            tag.putLong(ACTIVE_TICKS, activeTicks);
            tag.putBoolean(ENUMERATION_COMPLETE, enumerationComplete);
            tag.putInt(LANE_INDEX, laneIndex);
            tag.putBoolean(CURSOR_INITIALIZED, cursorInitialized);
            tag.putInt(REGION_X, regionX);
            tag.putInt(REGION_Z, regionZ);
            tag.putInt(ENUMERATION_STEPS, enumerationSteps);
            tag.putInt(INSPECTED_CANDIDATES, inspectedCandidates);
            var saved = new ListTag();
            candidates.forEach(candidate -> saved.add(candidate.save()));
            tag.put(CANDIDATES, saved);
            // The result coordinates are written only when a result exists. load requires all
            // three keys to restore it.
            if (result != null) {
                tag.putInt(RESULT_X, result.getX());
                tag.putInt(RESULT_Y, result.getY());
                tag.putInt(RESULT_Z, result.getZ());
            }
            // Failure text is written only when it is non-blank.
            if (!failure.isBlank()) {
                tag.putString(FAILURE, failure);
            }
            return tag;
        }

        static SearchRecord load(CompoundTag tag) {
            var dimension = ResourceLocation.tryParse(tag.getString(DIMENSION));
            var structureTag = ResourceLocation.tryParse(tag.getString(STRUCTURE_TAG));
            int radius = tag.getInt(RADIUS);
            // A missing radius reads as 0 and is rejected by the radius < 1 check, as is any
            // negative radius. Unparseable identifiers also discard the whole record.
            if (dimension == null || structureTag == null || radius < 1) {
                return null;
            }

            var record = new SearchRecord(
                dimension,
                structureTag,
                new BlockPos(tag.getInt(ORIGIN_X), tag.getInt(ORIGIN_Y), tag.getInt(ORIGIN_Z)),
                radius
            );
            // A missing or unknown status name falls back to PENDING instead of failing the load.
            try {
                record.status = SearchStatus.valueOf(tag.getString(STATUS));
            } catch (IllegalArgumentException ignored) {
                record.status = SearchStatus.PENDING;
            }
            // Negative counters and the lane index are clamped to zero. Region coordinates are not
            // clamped, because they can be negative.
            record.activeTicks = Math.max(0L, tag.getLong(ACTIVE_TICKS));
            record.enumerationComplete = tag.getBoolean(ENUMERATION_COMPLETE);
            record.laneIndex = Math.max(0, tag.getInt(LANE_INDEX));
            record.cursorInitialized = tag.getBoolean(CURSOR_INITIALIZED);
            record.regionX = tag.getInt(REGION_X);
            record.regionZ = tag.getInt(REGION_Z);
            record.enumerationSteps = Math.max(0, tag.getInt(ENUMERATION_STEPS));
            record.inspectedCandidates = Math.max(0, tag.getInt(INSPECTED_CANDIDATES));

            // Type 10 is the NBT compound tag, so the list is read only as compounds. Invalid
            // candidates are skipped individually while the rest are kept.
            var saved = tag.getList(CANDIDATES, 10);
            for (int index = 0; index < saved.size(); index++) {
                var candidate = CandidateRecord.load(saved.getCompound(index));
                if (candidate != null) {
                    record.candidates.add(candidate);
                }
            }
            // After load, FOUND always comes with a non-null result. For example, a FOUND tag with
            // result_x and result_z but no result_y becomes NOT_FOUND with failure
            // "corrupt_saved_result".
            if (record.status == SearchStatus.FOUND && tag.contains(RESULT_X) && tag.contains(RESULT_Y) && tag.contains(RESULT_Z)) {
                record.result = new BlockPos(tag.getInt(RESULT_X), tag.getInt(RESULT_Y), tag.getInt(RESULT_Z));
            } else if (record.status == SearchStatus.FOUND) {
                record.status = SearchStatus.NOT_FOUND;
                record.failure = "corrupt_saved_result";
            }
            // The stored failure text is read only when no corruption marker was set above, so
            // that marker is not overwritten.
            if (record.failure.isBlank()) {
                record.failure = tag.getString(FAILURE);
            }
            return record;
        }
    }

    /**
     * A single candidate chunk position for one structure. placementIndex must be zero or more for
     * load to accept it.
     */
    record CandidateRecord(ResourceLocation structureId, int placementIndex, int chunkX, int chunkZ) {
        private static final String STRUCTURE = "structure";
        private static final String PLACEMENT = "placement";
        private static final String CHUNK_X = "chunk_x";
        private static final String CHUNK_Z = "chunk_z";

        CompoundTag save() {
            var tag = new CompoundTag();
            tag.putString(STRUCTURE, structureId.toString());
            tag.putInt(PLACEMENT, placementIndex);
            tag.putInt(CHUNK_X, chunkX);
            tag.putInt(CHUNK_Z, chunkZ);
            return tag;
        }

        private static CandidateRecord load(CompoundTag tag) {
            var structure = ResourceLocation.tryParse(tag.getString(STRUCTURE));
            int placement = tag.getInt(PLACEMENT);
            // A missing placement reads as 0 and is accepted. Chunk coordinates are taken as they
            // are, negatives included.
            if (structure == null || placement < 0) {
                return null;
            }
            return new CandidateRecord(
                structure,
                placement,
                tag.getInt(CHUNK_X),
                tag.getInt(CHUNK_Z)
            );
        }
    }
}
