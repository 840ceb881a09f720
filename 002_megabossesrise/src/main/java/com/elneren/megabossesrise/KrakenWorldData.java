/*
 * Holds the per-level kraken encounter state, saved under the "megabossesrise_kraken" data name.
 * Callers read and write the fields directly. finish and observeMissing mark the data dirty
 * themselves, but other field writes are persisted only if setDirty is called for them. load
 * rejects unknown versions and broken combinations: a boss without a position, or a plan that was
 * never initialized.
 */
package com.elneren.megabossesrise;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class KrakenWorldData extends SavedData {
    static final int INITIAL_CREW_COUNT = 20;

    /**
     * Crew members that have died, kept as a set so a repeated death report counts once.
     */
    boolean crewPrepared;
    int crewSpawned;
    long nextCrewAttempt;
    boolean planInitialized;
    boolean hasPlan;
    boolean battleStarted;
    boolean defeated;
    boolean journalPlaced;
    boolean testEncounter;
    UUID boss;
    final Set<UUID> deadCrew = new HashSet<>();
    BlockPos bossPosition;
    int missingSeconds;
    /**
     * Replaced on load only when a saved phase exists.
     */
    KrakenBattleProgress battleProgress = KrakenBattleProgress.INITIAL;

    /**
     * Caps at 20 before the battle, so 25 recorded deaths still report 20.
     */
    int crewProgress() {
        // Once the battle has started, crew progress counts as complete.
        return battleStarted ? INITIAL_CREW_COUNT : Math.min(INITIAL_CREW_COUNT, deadCrew.size());
    }

    /**
     * Returns true when the event closed the encounter. A test encounter ended by a participant
     * that is not normal clears the boss without marking it defeated.
     */
    boolean finish(UUID body, boolean finalNativeDeathEvent, boolean normalParticipant) {
        // Only the tracked boss body may close the encounter.
        if (!finalNativeDeathEvent || !body.equals(boss)) {
            return false;
        }
        if (!testEncounter || normalParticipant) {
            defeated = true;
        }
        boss = null;
        missingSeconds = 0;
        setDirty();
        return true;
    }

    /**
     * Counts consecutive calls where the boss is tracked but reported missing; an untracked call
     * resets the streak. With no boss this always returns false. After nine false results, the
     * tenth call clears the boss and returns true.
     */
    boolean observeMissing(boolean tracked) {
        if (boss == null) {
            return false;
        }
        // Absence is only counted while the boss's entity chunks are loaded.
        if (!tracked) {
            missingSeconds = 0;
            return false;
        }
        if (++missingSeconds < 10) {
            return false;
        }
        boss = null;
        missingSeconds = 0;
        setDirty();
        return true;
    }

    /**
     * Loads the saved state or creates an empty one on first use in the level.
     */
    static KrakenWorldData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        KrakenWorldData::new,
                        KrakenWorldData::load
                ),
                "megabossesrise_kraken"
        );
    }

    static KrakenWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing version reads as 0 and is rejected along with any value other than 1.
        if (tag.getInt("version") != 1) {
            throw new IllegalStateException("Unknown saved kraken encounter version");
        }
        KrakenWorldData data = new KrakenWorldData();
        data.planInitialized = tag.getBoolean("planInitialized");
        data.hasPlan = tag.getBoolean("hasPlan");
        data.battleStarted = tag.getBoolean("battleStarted");
        data.defeated = tag.getBoolean("defeated");
        data.journalPlaced = tag.getBoolean("journalPlaced");
        data.testEncounter = tag.getBoolean("testEncounter");
        data.crewPrepared = tag.getBoolean("crewPrepared");
        data.crewSpawned = tag.getInt("crewSpawned");
        if (tag.contains("battlePhase")) {
            data.battleProgress = new KrakenBattleProgress(
                    tag.getInt("battlePhase"),
                    tag.getInt("destroyedTentacleMask")
            );
        }
        data.boss = tag.hasUUID("boss") ? tag.getUUID("boss") : null;
        data.bossPosition = tag.contains("bossPosition")
                ? BlockPos.of(tag.getLong("bossPosition"))
                : null;
        for (Tag raw : tag.getList("deadCrew", Tag.TAG_INT_ARRAY)) {
            data.deadCrew.add(NbtUtils.loadUUID(raw));
        }
        // && binds tighter than ||, so either broken pair alone fails the load.
        if (data.boss != null && data.bossPosition == null
                || data.hasPlan && !data.planInitialized) {
            throw new IllegalStateException("Incomplete saved kraken encounter");
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", 1);
        tag.putBoolean("planInitialized", planInitialized);
        tag.putBoolean("hasPlan", hasPlan);
        tag.putBoolean("battleStarted", battleStarted);
        tag.putBoolean("defeated", defeated);
        tag.putBoolean("journalPlaced", journalPlaced);
        tag.putBoolean("testEncounter", testEncounter);
        tag.putBoolean("crewPrepared", crewPrepared);
        tag.putInt("crewSpawned", crewSpawned);
        tag.putInt("battlePhase", battleProgress.phase());
        tag.putInt("destroyedTentacleMask", battleProgress.destroyedMask());
        if (boss != null) {
            tag.putUUID("boss", boss);
        }
        if (bossPosition != null) {
            tag.putLong("bossPosition", bossPosition.asLong());
        }
        ListTag dead = new ListTag();
        // UUIDs are sorted before writing so the saved list order is the same between saves.
        deadCrew.stream().sorted().forEach(id -> dead.add(NbtUtils.createUUID(id)));
        tag.put("deadCrew", dead);
        return tag;
    }
}
