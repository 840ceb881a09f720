/*
 * Keeps the yeti encounter's progress flags, boss UUID and boss position for one server level
 * under a single saved-data key. `get` creates the record or loads it. `load` validates the stored
 * tag but does not throw; it keeps any failure so that `requireValid` can throw it later. `get`
 * and `save` both call `requireValid`, so a record that failed to load can be neither used nor
 * written back.
 */
package com.elneren.megabossesrise;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class YetiWorldData extends SavedData {
    boolean arenaPlaced;
    boolean campPlaced;
    boolean partnerCampPlaced;
    boolean hunterArrived;
    boolean defeated;
    boolean rescued;
    boolean partnerReturned;
    boolean testEncounter;
    UUID boss;
    boolean awakened;
    BlockPos bossPosition;
    int missingBossSeconds;
    /**
     * Holds the failure caught in `load`; while it is non-null, every `get` and `save` throws
     * instead of working with partial or default values.
     */
    private RuntimeException invalid;

    static YetiWorldData get(ServerLevel level) {
        // A fresh level gets the no-argument constructor (all flags false, no boss); an existing
        // tag goes through `load`.
        YetiWorldData data = level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                YetiWorldData::new, YetiWorldData::load), "megabossesrise_yeti");
        data.requireValid();
        return data;
    }

    void requireValid() {
        if (invalid != null) {
            throw new IllegalStateException("Invalid saved yeti encounter", invalid);
        }
    }

    static YetiWorldData load(CompoundTag tag, HolderLookup.Provider lookup) {
        YetiWorldData data = new YetiWorldData();
        try {
            // `getInt` yields 0 for a missing key, so a tag with no version is rejected as unknown
            // too.
            if (tag.getInt("version") != 1) {
                throw new IllegalArgumentException("Unknown encounter version");
            }
            for (String field : List.of("arena", "camp", "partnerCamp", "hunter", "defeated", "rescued",
                    "partnerReturned", "testEncounter")) {
                // Each of these flags must be stored as a byte tag. "awakened" is not in the list,
                // so when it is absent `getBoolean` reads it as false.
                if (!tag.contains(field, Tag.TAG_BYTE)) {
                    throw new IllegalArgumentException("Missing physical state: " + field);
                }
            }
            data.arenaPlaced = tag.getBoolean("arena");
            data.campPlaced = tag.getBoolean("camp");
            data.partnerCampPlaced = tag.getBoolean("partnerCamp");
            data.hunterArrived = tag.getBoolean("hunter");
            data.defeated = tag.getBoolean("defeated");
            data.rescued = tag.getBoolean("rescued");
            data.awakened = tag.getBoolean("awakened");
            data.partnerReturned = tag.getBoolean("partnerReturned");
            data.testEncounter = tag.getBoolean("testEncounter");
            data.boss = tag.hasUUID("boss") ? tag.getUUID("boss") : null;
            // The position is packed into one long, the counterpart of `asLong` in `save`.
            data.bossPosition = tag.contains("bossPosition") ? BlockPos.of(tag.getLong("bossPosition")) : null;
            // A boss UUID without a position is rejected, but a position without a boss is
            // accepted.
            if (data.boss != null && data.bossPosition == null) {
                throw new IllegalArgumentException("Missing authoritative boss position");
            }
        } catch (RuntimeException failure) {
            // The half-filled record is still returned so storage holds it; `requireValid` keeps
            // callers from using it.
            data.invalid = failure;
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // Throws rather than writing defaults over a record that failed to load.
        requireValid();
        tag.putInt("version", 1);
        tag.putBoolean("arena", arenaPlaced);
        tag.putBoolean("camp", campPlaced);
        tag.putBoolean("partnerCamp", partnerCampPlaced);
        tag.putBoolean("hunter", hunterArrived);
        tag.putBoolean("defeated", defeated);
        tag.putBoolean("rescued", rescued);
        tag.putBoolean("awakened", awakened);
        tag.putBoolean("partnerReturned", partnerReturned);
        tag.putBoolean("testEncounter", testEncounter);
        if (boss != null) {
            tag.putUUID("boss", boss);
        }
        if (bossPosition != null) {
            tag.putLong("bossPosition", bossPosition.asLong());
        }
        return tag;
    }
}
