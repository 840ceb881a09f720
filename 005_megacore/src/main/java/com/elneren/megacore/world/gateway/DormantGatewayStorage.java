/*
 * Persists one work record per gateway id in the level's saved data under a fixed name, with one
 * compound tag per id.
 */
package com.elneren.megacore.world.gateway;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class DormantGatewayStorage extends SavedData {
    final Map<ResourceLocation, DormantGatewayWork> work = new LinkedHashMap<>();

    /**
     * Returns the level's cached instance, creating an empty one or reading it through load on
     * first access.
     */
    static DormantGatewayStorage get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(DormantGatewayStorage::new, DormantGatewayStorage::load),
                "megacore_dormant_gateways");
    }

    static DormantGatewayStorage load(CompoundTag tag, HolderLookup.Provider lookup) {
        DormantGatewayStorage storage = new DormantGatewayStorage();
        // Every top-level key must parse as a ResourceLocation; a malformed key throws and stops
        // the whole load.
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.parse(key);
            storage.work.put(id, DormantGatewayWork.load(id, tag.getCompound(key)));
        }
        return storage;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // The inverse of load: each record is stored under its id string.
        work.forEach((id, pending) -> tag.put(id.toString(), pending.save()));
        return tag;
    }
}
