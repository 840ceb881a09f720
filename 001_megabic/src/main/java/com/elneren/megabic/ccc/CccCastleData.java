/*
 * Saved data in the overworld's storage holding the castle boss's bound UUID and its defeated and
 * rewarded flags. get reads that storage from any level, so all callers share one record. bind
 * keeps the first UUID, defeat counts only that bound UUID, and reward throws before a defeat.
 * Each change marks the data dirty so it is saved, and load and save use the same keys.
 */
package com.elneren.megabic.ccc;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class CccCastleData extends SavedData {
    private boolean defeated;
    private boolean rewarded;
    private UUID boss;

    static CccCastleData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CccCastleData::new, CccCastleData::load), "megabic_ccc_castle");
    }
    boolean defeated() { return defeated; }
    UUID body() { return boss; }
    boolean rewarded() { return rewarded; }
    void reward() { if (!defeated) throw new IllegalStateException("Castle reward before victory"); if (!rewarded) { rewarded = true; setDirty(); } }
    boolean owns(UUID id) { return id.equals(boss); }
    void bind(UUID id) { if (boss == null) { boss = id; setDirty(); } }
    void defeat(UUID id) { if (owns(id) && !defeated) { defeated = true; setDirty(); } }
    static CccCastleData load(CompoundTag tag, HolderLookup.Provider lookup) { CccCastleData data = new CccCastleData(); data.defeated = tag.getBoolean("defeated");
        data.rewarded = tag.getBoolean("rewarded");
        if (tag.hasUUID("boss")) data.boss = tag.getUUID("boss"); return data; }
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) { tag.putBoolean("defeated", defeated); tag.putBoolean("rewarded", rewarded); if (boss != null) tag.putUUID("boss", boss); return tag; }
}
