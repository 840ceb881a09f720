/*
 * Saved data kept in the overworld under megacore_personal_victories. It holds a set of encounter
 * UUIDs already handled, plus a ledger for each player of defeated boss ids in insertion order.
 * beginEncounter claims an encounter once, record updates a ledger, and both mark the data dirty
 * so save writes it; load rebuilds both structures from NBT.
 */
package com.elneren.megacore.notification;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class BossVictoryData extends SavedData {
    public record Victory(String id, String title, String portrait,
                          long firstAt, int count) {
    }

    private final Set<UUID> processed = new LinkedHashSet<>();

    /**
     * Returns true only the first time an encounter UUID is seen; later calls return false and
     * change nothing, so callers can use it as a once-only guard.
     */
    public boolean beginEncounter(UUID encounter) {
        boolean added = processed.add(encounter);
        if (added) setDirty();
        return added;
    }

    private final Map<UUID, LinkedHashMap<String, Victory>> players = new LinkedHashMap<>();

    public static BossVictoryData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(BossVictoryData::new, BossVictoryData::load),
                "megacore_personal_victories");
    }

    /**
     * Gives an immutable snapshot in first-recorded order, and an empty list for an unknown
     * player.
     */
    public List<Victory> victories(UUID player) {
        return List.copyOf(players.getOrDefault(player, new LinkedHashMap<>()).values());
    }

    /**
     * Boss ids from all players, with duplicates removed; Set.copyOf does not keep the iteration
     * order.
     */
    public Set<String> knownBossIds() {
        Set<String> ids = new LinkedHashSet<>();
        players.values().forEach(ledger -> ids.addAll(ledger.keySet()));
        return Set.copyOf(ids);
    }

    public boolean record(UUID player, String id, String title,
                          String portrait, long now) {
        LinkedHashMap<String, Victory> ledger = players.computeIfAbsent(
                player, unused -> new LinkedHashMap<>());
        // A repeat win keeps the original firstAt, replaces title and portrait, and adds one to
        // count. The count is capped: a count at Integer.MAX_VALUE gives min(MAX-1, MAX)+1 = MAX,
        // so it never overflows.
        Victory previous = ledger.get(id);
        ledger.put(id, new Victory(id, title, portrait,
                previous == null ? now : previous.firstAt(),
                previous == null ? 1 : Math.min(
                        Integer.MAX_VALUE - 1, previous.count()) + 1));
        setDirty();
        // True means this is the player's first win against that id.
        return previous == null;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag completed = new CompoundTag();
        // Encounter ids are stored as keys of one compound tag, each with a placeholder true
        // value.
        processed.forEach(id -> completed.putBoolean(id.toString(), true));
        tag.put("processed", completed);
        ListTag list = new ListTag();
        players.forEach((player, ledger) -> ledger.values().forEach(v -> {
            CompoundTag row = new CompoundTag();
            row.putUUID("player", player);
            row.putString("id", v.id());
            row.putString("title", v.title());
            row.putString("portrait", v.portrait());
            row.putLong("first_at", v.firstAt());
            row.putInt("count", v.count());
            list.add(row);
        }));
        tag.put("victories", list);
        return tag;
    }

    public static BossVictoryData load(CompoundTag tag,
                                       HolderLookup.Provider registries) {
        BossVictoryData data = new BossVictoryData();
        // Keys that do not parse as UUIDs are skipped silently.
        for (String id : tag.getCompound("processed").getAllKeys()) {
            try {
                data.processed.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // 10 is the compound tag type. Rows without a player UUID or with a blank id are dropped,
        // and a stored count below 1 is raised to 1.
        ListTag list = tag.getList("victories", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            if (!row.hasUUID("player") || row.getString("id").isBlank())
                continue;
            Victory v = new Victory(row.getString("id"),
                    row.getString("title"), row.getString("portrait"),
                    row.getLong("first_at"),
                    Math.max(1, row.getInt("count")));
            data.players.computeIfAbsent(row.getUUID("player"),
                    unused -> new LinkedHashMap<>()).put(v.id(), v);
        }
        return data;
    }
}
