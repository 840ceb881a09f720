/*
 * Keeps defeat-exit requests for a level in saved data, one per party and quest, and keeps retry
 * times in a plain map that is never written to disk. A caller adds a request with put and polls
 * pending() for the entries that decode cleanly. Before each attempt it checks canAttempt; it
 * calls defer after a failed attempt and complete after a successful one. complete drops both the
 * stored entry and its retry time and marks the data dirty. encode and decode convert each request
 * to and from a compound tag, and decode yields null for a malformed entry instead of throwing.
 */
package com.elneren.megacataclysm.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/** Durable defeat-exit requests that survive a restart; retry delays are kept in memory only. */
final class BossExitRequests extends SavedData {
    /**
     * Children are keyed by Request.key() and hold encode output; save writes this compound under
     * "requests".
     */
    private final CompoundTag requests;
    /**
     * Maps a request key to the earliest time it may be tried again; a missing key means it may be
     * tried at once.
     */
    private final Map<String, Long> retryAt = new HashMap<>();

    private BossExitRequests() { this(new CompoundTag()); }

    private BossExitRequests(CompoundTag requests) { this.requests = requests; }

    /**
     * On load the "requests" child written by save becomes the live compound; if that child is
     * missing, getCompound gives an empty tag and the store starts empty.
     */
    static BossExitRequests get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(BossExitRequests::new,
                        (tag, registries) -> new BossExitRequests(tag.getCompound("requests"))),
                "megacataclysm_boss_exit_requests");
    }

    /**
     * The first request for a party and quest wins; a later duplicate is ignored and does not mark
     * the data dirty.
     */
    void put(Request request) {
        if (!requests.contains(request.key())) {
            requests.put(request.key(), encode(request));
            setDirty();
        }
    }

    /**
     * Entries are decoded on every call, and entries that fail to decode or whose content no
     * longer yields the key they are filed under are skipped but stay stored.
     */
    List<Request> pending() {
        List<Request> result = new ArrayList<>();
        for (String key : requests.getAllKeys()) {
            Request request = decode(requests.getCompound(key));
            if (request != null && key.equals(request.key())) result.add(request);
        }
        return result;
    }

    /**
     * With no deferral the limit is 0, so any non-negative time passes; after defer at 500, the
     * check fails at 599 and passes at 600.
     */
    boolean canAttempt(Request request, long now) { return now >= retryAt.getOrDefault(request.key(), 0L); }

    void defer(Request request, long now) { retryAt.put(request.key(), now + 100); }

    void complete(Request request) {
        requests.remove(request.key());
        retryAt.remove(request.key());
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("requests", requests.copy());
        return tag;
    }

    /**
     * Block positions are packed into longs and the direction into its 2D data value (0 to 3);
     * home and hazard are written only when present.
     */
    static CompoundTag encode(Request request) {
        ActTwoBossDefeatPortalService.PendingDefeatExit death = request.death();
        CompoundTag tag = new CompoundTag();
        tag.putString("quest", request.quest().toString());
        tag.putUUID("party", request.party());
        tag.putUUID("owner", death.ownerId());
        tag.putLong("position", death.position().asLong());
        tag.putInt("outward", death.outward().get2DDataValue());
        if (death.nativeHome() != null) tag.putLong("home", death.nativeHome().asLong());
        if (death.deathHazard() != null) {
            var b = death.deathHazard();
            CompoundTag hazard = new CompoundTag();
            hazard.putDouble("minX", b.minX);
            hazard.putDouble("minY", b.minY);
            hazard.putDouble("minZ", b.minZ);
            hazard.putDouble("maxX", b.maxX);
            hazard.putDouble("maxY", b.maxY);
            hazard.putDouble("maxZ", b.maxZ);
            tag.put("hazard", hazard);
        }
        return tag;
    }

    /**
     * Returns null when the quest id does not parse, a UUID or position is missing, or the
     * direction value is outside 0 to 3, so pending() can skip the entry.
     */
    static Request decode(CompoundTag tag) {
        ResourceLocation quest = ResourceLocation.tryParse(tag.getString("quest"));
        if (quest == null || !tag.hasUUID("party") || !tag.hasUUID("owner") || !tag.contains("position")
            || !tag.contains("outward") || tag.getInt("outward") < 0 || tag.getInt("outward") > 3) return null;
        AABB hazard = null;
        if (tag.contains("hazard")) {
            CompoundTag b = tag.getCompound("hazard");
            double[] values = {b.getDouble("minX"), b.getDouble("minY"), b.getDouble("minZ"),
                b.getDouble("maxX"), b.getDouble("maxY"), b.getDouble("maxZ")};
            // A hazard box with any non-finite bound rejects the whole entry, not just the box.
            for (double value : values) if (!Double.isFinite(value)) return null;
            hazard = new AABB(values[0], values[1], values[2], values[3], values[4], values[5]);
        }
        return new Request(quest, tag.getUUID("party"), new ActTwoBossDefeatPortalService.PendingDefeatExit(
            tag.getUUID("owner"),
            BlockPos.of(tag.getLong("position")), Direction.from2DDataValue(tag.getInt("outward")),
            tag.contains("home") ? BlockPos.of(tag.getLong("home")) : null, hazard));
    }

    record Request(ResourceLocation quest, UUID party, ActTwoBossDefeatPortalService.PendingDefeatExit death) {
        /**
         * Party UUID, a slash, then the quest id, so each party has at most one request per quest.
         */
        String key() { return party + "/" + quest; }
    }
}
