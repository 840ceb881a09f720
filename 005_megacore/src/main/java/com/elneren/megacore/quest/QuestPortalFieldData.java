/*
 * Persistent cache from a portal key (block id, dimension, anchor coordinates) to the last
 * computed presentation center and chosen anchor. It is saved as one compound under "fields". get
 * always reads the overworld's data storage under a single name, so every dimension shares one
 * instance whichever level is passed in. remember and forget mark the data dirty only when the
 * stored content actually changes, so repeating identical results causes no extra saves.
 */
package com.elneren.megacore.quest;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class QuestPortalFieldData extends SavedData {
    /**
     * Maps each key to a compound holding double x, y, z for the center and int anchorX, anchorY,
     * anchorZ. It is changed in place and written out by save.
     */
    private final CompoundTag fields;

    QuestPortalFieldData() {
        this(new CompoundTag());
    }

    private QuestPortalFieldData(CompoundTag fields) {
        this.fields = fields;
    }

    static QuestPortalFieldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(QuestPortalFieldData::new, QuestPortalFieldData::load),
                "megacore_portal_fields");
    }

    /**
     * The key has the form "block@dimension/x/y/z". Role is not part of it, so two endpoints with
     * the same block id and position share one entry whatever their roles.
     */
    private static String key(QuestPortalEndpoint endpoint) {
        QuestTarget target = endpoint.target();
        return endpoint.portalBlock() + "@" + target.dimension() + "/"
                + target.x() + "/" + target.y() + "/" + target.z();
    }

    /**
     * Returns null when the key is not cached. The role and block id come from the request, and
     * only the anchor and center come from storage.
     */
    QuestPortalEndpoint remembered(QuestPortalEndpoint requested) {
        String key = key(requested);
        if (!fields.contains(key)) {
            return null;
        }
        CompoundTag tag = fields.getCompound(key);
        return new QuestPortalEndpoint(requested.role(), requested.portalBlock(),
                new QuestTarget(requested.target().dimension(), tag.getInt("anchorX"),
                        tag.getInt("anchorY"), tag.getInt("anchorZ")), tag.getDouble("x"),
                tag.getDouble("y"), tag.getDouble("z"));
    }

    void remember(QuestPortalEndpoint requested, QuestPortalEndpoint endpoint) {
        CompoundTag value = new CompoundTag();
        value.putDouble("x", endpoint.presentationX());
        value.putDouble("y", endpoint.presentationY());
        value.putDouble("z", endpoint.presentationZ());
        value.putInt("anchorX", endpoint.target().x());
        value.putInt("anchorY", endpoint.target().y());
        value.putInt("anchorZ", endpoint.target().z());
        String key = key(requested);
        // fields.get returns null for a missing key, and equals against null is false, so a new
        // key is always written.
        if (!value.equals(fields.get(key))) {
            fields.put(key, value);
            setDirty();
        }
    }

    /**
     * Does nothing, and does not mark the data dirty, when the key is absent.
     */
    void forget(QuestPortalEndpoint endpoint) {
        if (fields.contains(key(endpoint))) {
            fields.remove(key(endpoint));
            setDirty();
        }
    }

    static QuestPortalFieldData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Copies so that the instance does not share the tag it was loaded from.
        return new QuestPortalFieldData(tag.getCompound("fields").copy());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes a copy so that later changes to fields cannot alter a tag already handed to the
        // save.
        tag.put("fields", fields.copy());
        return tag;
    }
}
