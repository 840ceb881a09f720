/*
 * Persists side boss encounter state in the overworld's saved data, with one compound per site
 * keyed by the location id string. Each compound may hold the bound body's UUID and the defeated
 * and rewarded flags. Each state moves one way only, from bound to defeated to rewarded, and every
 * change marks the data dirty so it is saved.
 */
package com.elneren.megabic.illager;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SideBossData extends SavedData {
    private final CompoundTag encounters;

    public SideBossData() { this(new CompoundTag()); }

    private SideBossData(CompoundTag encounters) { this.encounters = encounters; }

    /**
     * The overworld's storage is always used, whatever level is passed in, so every dimension
     * shares one instance.
     */
    public static SideBossData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SideBossData::new, SideBossData::load), "megabic_side_bosses");
    }

    /**
     * getCompound returns a new empty tag when the key is absent, so writes to it are kept only
     * once the tag is stored in encounters; bind stores it, and defeat and reward only write after
     * bind.
     */
    private CompoundTag entry(ResourceLocation site) { return encounters.getCompound(site.toString()); }

    public UUID body(ResourceLocation site) {
        CompoundTag entry = entry(site);
        return entry.hasUUID("body") ? entry.getUUID("body") : null;
    }

    public boolean defeated(ResourceLocation site) { return entry(site).getBoolean("defeated"); }

    public boolean rewarded(ResourceLocation site) { return entry(site).getBoolean("rewarded"); }

    /**
     * Binding the same UUID again returns true, a different UUID returns false, and a site already
     * defeated without a body cannot be bound.
     */
    public boolean bind(ResourceLocation site, UUID body) {
        UUID known = body(site);
        if (known != null) return known.equals(body);
        if (defeated(site)) return false;
        CompoundTag entry = entry(site);
        entry.putUUID("body", body);
        encounters.put(site.toString(), entry);
        setDirty();
        return true;
    }

    public boolean defeat(ResourceLocation site, UUID body) {
        // Defeat is accepted only for the bound body and only once; a null or different UUID
        // returns false.
        if (!body.equals(body(site)) || defeated(site)) return false;
        entry(site).putBoolean("defeated", true);
        setDirty();
        return true;
    }

    public void reward(ResourceLocation site) {
        // Rewarding before defeat throws, and repeating a reward does nothing.
        if (!defeated(site)) throw new IllegalStateException("Reward before victory: " + site);
        if (rewarded(site)) return;
        entry(site).putBoolean("rewarded", true);
        setDirty();
    }

    public static SideBossData load(CompoundTag tag, HolderLookup.Provider lookup) {
        // Copying on load and on save keeps the live encounters tag separate from the tags the
        // storage reads and writes.
        return new SideBossData(tag.getCompound("encounters").copy());
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.put("encounters", encounters.copy());
        return tag;
    }
}
