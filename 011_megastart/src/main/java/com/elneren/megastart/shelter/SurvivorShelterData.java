/*
 * Stores the shelter's world-generation status as saved data in the overworld's storage under one
 * fixed file id, so callers from any level share a single record. A State value tracks whether the
 * shelter was bound during world generation, the world was classified as existing, a tag without a
 * state key was loaded, or setup failed. The bind and mark methods update fields and call setDirty
 * so the game writes them on its next save. save and load mirror each other key by key, with the
 * anchor and starter chunk stored only when present. The constructor clamps version numbers and
 * the scale to zero or more.
 */
package com.elneren.megastart.shelter;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

final class SurvivorShelterData extends SavedData {
    /**
     * Saved-data file name under which the storage keeps this record; every call to get resolves
     * to this one file.
     */
    private static final String FILE_ID = "megastart_survivor_shelter";

    /**
     * NBT keys shared by save and load. Renaming one means existing saves no longer supply that
     * value, and it reads back as zero, false or empty.
     */
    private static final String STATE = "worldgen_state";
    private static final String ANCHOR = "anchor";
    private static final String LAYOUT_VERSION = "layout_version";
    private static final String CLIMATE_PROFILE_VERSION = "climate_profile_version";
    private static final String TERRAIN_PROFILE_VERSION = "terrain_profile_version";
    private static final String STARTER_CHUNK = "starter_chunk";
    private static final String FRONT_DISTANCE_SCALE = "front_distance_scale";
    private static final String DOORWAY_FLOOR_Y = "doorway_floor_y";
    private static final String SPAWN_BOUND = "spawn_bound";
    private static final String FAILURE_REASON = "failure_reason";

    private State state;
    @Nullable
    private BlockPos anchor;
    private int layoutVersion;
    private int climateProfileVersion;
    private int terrainProfileVersion;
    @Nullable
    private ChunkPos starterChunk;
    private double frontDistanceScale;
    private int doorwayFloorY;
    private boolean spawnBound;
    private String failureReason;

    /**
     * Default record used when no file exists: UNBOUND, no anchor or starter chunk, zero numbers,
     * and an empty failure reason.
     */
    private SurvivorShelterData() {
        this(State.UNBOUND, null, 0, 0, 0, null, 0.0, 0, false, "");
    }

    /**
     * Normalises every input: the anchor is stored as an immutable copy, negative versions and a
     * negative scale become 0, and a null failure reason becomes an empty string. For example, a
     * stored layout version of -3 loads as 0.
     */
    private SurvivorShelterData(
            State state,
            @Nullable BlockPos anchor,
            int layoutVersion,
            int climateProfileVersion,
            int terrainProfileVersion,
            @Nullable ChunkPos starterChunk,
            double frontDistanceScale,
            int doorwayFloorY,
            boolean spawnBound,
            String failureReason
    ) {
        this.state = state;
        this.anchor = anchor == null ? null : anchor.immutable();
        this.layoutVersion = Math.max(0, layoutVersion);
        this.climateProfileVersion = Math.max(0, climateProfileVersion);
        this.terrainProfileVersion = Math.max(0, terrainProfileVersion);
        this.starterChunk = starterChunk;
        this.frontDistanceScale = Math.max(0.0D, frontDistanceScale);
        this.doorwayFloorY = doorwayFloorY;
        this.spawnBound = spawnBound;
        this.failureReason = failureReason == null ? "" : failureReason;
    }

    /**
     * Always goes through the overworld's data storage, whatever level is passed. It builds a
     * default record with the no-argument constructor when the file is absent, and otherwise
     * parses the file with load.
     */
    static SurvivorShelterData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SurvivorShelterData::new, SurvivorShelterData::load),
                FILE_ID
        );
    }

    State state() {
        return state;
    }

    @Nullable
    BlockPos anchor() {
        return anchor;
    }

    int layoutVersion() {
        return layoutVersion;
    }

    int climateProfileVersion() {
        return climateProfileVersion;
    }

    int terrainProfileVersion() {
        return terrainProfileVersion;
    }

    @Nullable
    ChunkPos starterChunk() {
        return starterChunk;
    }

    double frontDistanceScale() {
        return frontDistanceScale;
    }

    int doorwayFloorY() {
        return doorwayFloorY;
    }

    boolean spawnBound() {
        return spawnBound;
    }

    String failureReason() {
        return failureReason;
    }

    /**
     * Moves to WORLDGEN_READY from any state, records the anchor, stamps the fixed layout version,
     * and clears spawn binding and any failure reason. Terrain and climate profile fields keep
     * their current values.
     */
    void bindWorldgen(BlockPos newAnchor) {
        state = State.WORLDGEN_READY;
        anchor = newAnchor.immutable();
        layoutVersion = 18;
        spawnBound = false;
        failureReason = "";
        setDirty();
    }

    /**
     * Records the chosen terrain profile together with the values picked for it; the version and
     * scale are clamped to zero or more, as in the constructor.
     */
    void markTerrainProfile(
            int version,
            ChunkPos selectedStarterChunk,
            double selectedFrontDistanceScale,
            int selectedDoorwayFloorY
    ) {
        terrainProfileVersion = Math.max(0, version);
        starterChunk = selectedStarterChunk;
        frontDistanceScale = Math.max(0.0D, selectedFrontDistanceScale);
        doorwayFloorY = selectedDoorwayFloorY;
        setDirty();
    }

    void markClimateProfile(int version) {
        climateProfileVersion = Math.max(0, version);
        setDirty();
    }

    /**
     * Once set, spawnBound is cleared again only by bindWorldgen.
     */
    void markSpawnBound() {
        spawnBound = true;
        setDirty();
    }

    /**
     * Only an UNBOUND record becomes EXISTING_WORLD. Any other state, including WORLDGEN_READY or
     * FAILED, is left alone and nothing is marked dirty.
     */
    void classifyExistingWorld() {
        if (state != State.UNBOUND) {
            return;
        }

        state = State.EXISTING_WORLD;
        setDirty();
    }

    /**
     * A null reason is replaced with a generic message, so failureReason is never null after this
     * call.
     */
    void markFailed(String reason) {
        state = State.FAILED;
        failureReason = reason == null ? "unknown worldgen failure" : reason;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The state is stored by enum name, so renaming a State constant makes older saves fall
        // into the FAILED branch of load.
        tag.putString(STATE, state.name());

        // Optional values are written only when present; a missing key is how load restores null.
        if (anchor != null) {
            // BlockPos.asLong packs the three coordinates into one long, and load reverses it with
            // BlockPos.of.
            tag.putLong(ANCHOR, anchor.asLong());
        }

        tag.putInt(LAYOUT_VERSION, layoutVersion);
        tag.putInt(CLIMATE_PROFILE_VERSION, climateProfileVersion);
        tag.putInt(TERRAIN_PROFILE_VERSION, terrainProfileVersion);

        if (starterChunk != null) {
            tag.putLong(STARTER_CHUNK, starterChunk.toLong());
        }

        tag.putDouble(FRONT_DISTANCE_SCALE, frontDistanceScale);
        tag.putInt(DOORWAY_FLOOR_Y, doorwayFloorY);
        tag.putBoolean(SPAWN_BOUND, spawnBound);
        tag.putString(FAILURE_REASON, failureReason);

        return tag;
    }

    private static SurvivorShelterData load(CompoundTag tag, HolderLookup.Provider registries) {
        BlockPos loadedAnchor = tag.contains(ANCHOR) ? BlockPos.of(tag.getLong(ANCHOR)) : null;
        ChunkPos loadedStarterChunk = tag.contains(STARTER_CHUNK)
                ? new ChunkPos(tag.getLong(STARTER_CHUNK))
                : null;

        // A tag lacking the state key loads as LEGACY_RUNTIME. It keeps the stored fields but
        // replaces the failure reason with a fixed message; missing numeric keys read as 0 and the
        // boolean as false.
        if (!tag.contains(STATE)) {
            return new SurvivorShelterData(
                    State.LEGACY_RUNTIME,
                    loadedAnchor,
                    tag.getInt(LAYOUT_VERSION),
                    tag.getInt(CLIMATE_PROFILE_VERSION),
                    tag.getInt(TERRAIN_PROFILE_VERSION),
                    loadedStarterChunk,
                    tag.getDouble(FRONT_DISTANCE_SCALE),
                    tag.getInt(DOORWAY_FLOOR_Y),
                    tag.getBoolean(SPAWN_BOUND),
                    "runtime-built shelter data is not migrated automatically"
            );
        }

        State loadedState;
        // An unknown or empty state name makes valueOf throw, and the record then loads as FAILED
        // while keeping its stored failure reason.
        try {
            loadedState = State.valueOf(tag.getString(STATE));
        } catch (IllegalArgumentException exception) {
            loadedState = State.FAILED;
        }

        return new SurvivorShelterData(
                loadedState,
                loadedAnchor,
                tag.getInt(LAYOUT_VERSION),
                tag.getInt(CLIMATE_PROFILE_VERSION),
                tag.getInt(TERRAIN_PROFILE_VERSION),
                loadedStarterChunk,
                tag.getDouble(FRONT_DISTANCE_SCALE),
                tag.getInt(DOORWAY_FLOOR_Y),
                tag.getBoolean(SPAWN_BOUND),
                tag.getString(FAILURE_REASON)
        );
    }

    /**
     * UNBOUND is the default; WORLDGEN_READY comes from bindWorldgen; EXISTING_WORLD comes only
     * from classifyExistingWorld on an UNBOUND record; LEGACY_RUNTIME comes only from load; FAILED
     * comes from markFailed or an unreadable stored name.
     */
    enum State {
        UNBOUND,
        WORLDGEN_READY,
        EXISTING_WORLD,
        LEGACY_RUNTIME,
        FAILED
    }
}
