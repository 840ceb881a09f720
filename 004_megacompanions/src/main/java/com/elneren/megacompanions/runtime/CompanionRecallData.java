/*
 * Persists, per owner UUID, the set of companion definition ids waiting to be recalled, as a
 * compound mapping owner UUID strings to compounds whose keys are definition ids set to true.
 * queue adds entries and consume removes and returns an owner's whole set at once. get always uses
 * the Overworld's storage, whatever level is passed, so every dimension shares one instance.
 */
package com.elneren.megacompanions.runtime;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Durable per-owner recall queue for companion seals.
 *
 * <p>Queued recalls are stored in the Overworld's data storage.</p>
 */
final class CompanionRecallData extends SavedData {

    private static final String FILE_ID = "megacompanions_pending_seal_recalls";
    private static final String RECALLS_KEY = "recalls";

    private final CompoundTag recalls;

    private CompanionRecallData() {
        this(new CompoundTag());
    }

    private CompanionRecallData(CompoundTag recalls) {
        this.recalls = recalls;
    }

    static CompanionRecallData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CompanionRecallData::new, CompanionRecallData::load),
                FILE_ID);
    }

    void queue(UUID ownerId, ResourceLocation definitionId) {
        String key = ownerId.toString();
        // getCompound returns a fresh empty compound when the owner has none, so the put below is
        // what attaches it; queuing the same id twice overwrites one key.
        CompoundTag ownerRecalls = recalls.getCompound(key);
        ownerRecalls.putBoolean(definitionId.toString(), true);
        recalls.put(key, ownerRecalls);
        setDirty();
    }

    Set<ResourceLocation> consume(UUID ownerId) {
        String key = ownerId.toString();
        // An owner with nothing queued gets an immutable empty set; otherwise the returned HashSet
        // is mutable.
        if (!recalls.contains(key)) return Set.of();

        CompoundTag ownerRecalls = recalls.getCompound(key);
        recalls.remove(key);
        setDirty();

        Set<ResourceLocation> result = new HashSet<>();
        for (String value : ownerRecalls.getAllKeys()) {
            // Keys that fail to parse as a ResourceLocation are dropped, although the owner's
            // whole entry has already been removed.
            ResourceLocation id = ResourceLocation.tryParse(value);
            if (id != null) result.add(id);
        }
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put(RECALLS_KEY, recalls.copy());
        return tag;
    }

    private static CompanionRecallData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new CompanionRecallData(tag.contains(RECALLS_KEY)
                ? tag.getCompound(RECALLS_KEY)
                : new CompoundTag());
    }
}
