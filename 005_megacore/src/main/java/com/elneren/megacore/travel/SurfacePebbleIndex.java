/*
 * Keeps, for one chunk, each natural pebble position mapped to either PRESENT or the game tick at
 * which it may regrow. Every method is synchronized on the index, so world generation and ticking
 * code can share it, and insertion order is kept through saving.
 */
package com.elneren.megacore.travel;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/** Durable chunk record: other values are renewal deadlines; -1 means the pebble is present. */
public final class SurfacePebbleIndex implements INBTSerializable<CompoundTag> {
    public static final long PRESENT = -1L;
    private final Map<Long, Long> sources = new LinkedHashMap<>();

    /**
     * putIfAbsent keeps an existing deadline when the same position is reported again.
     */
    public synchronized void natural(long position) { sources.putIfAbsent(position, PRESENT); }
    public synchronized Long deadline(long position) { return sources.get(position); }
    /**
     * Returns a copy so callers can iterate while calling set or removed.
     */
    public synchronized Map<Long, Long> snapshot() { return new LinkedHashMap<>(sources); }
    public synchronized void set(long position, long deadline) { sources.put(position, deadline); }

    /**
     * Only a PRESENT entry is switched to a deadline, so repeated reports do not push it later.
     * For example, a removal at tick 1000 gives a deadline of 25000.
     */
    public synchronized boolean removed(long position, long gameTime) {
        if (!Long.valueOf(PRESENT).equals(sources.get(position))) return false;
        sources.put(position, gameTime + SurfacePebbleRenewal.RENEWAL_TICKS);
        return true;
    }

    @Override
    public synchronized CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        ListTag entries = new ListTag();
        sources.forEach((position, due) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", position);
            entry.putLong("due", due);
            entries.add(entry);
        });
        root.put("sources", entries);
        return root;
    }

    @Override
    public synchronized void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        sources.clear();
        for (Tag raw : tag.getList("sources", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            if (entry.contains("pos", Tag.TAG_LONG) && entry.contains("due", Tag.TAG_LONG)) {
                // Entries missing either long are dropped, and stored deadlines below -1 are
                // raised to PRESENT.
                sources.put(entry.getLong("pos"), Math.max(PRESENT, entry.getLong("due")));
            }
        }
    }
}
