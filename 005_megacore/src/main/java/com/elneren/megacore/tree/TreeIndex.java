/*
 * Holds a per-chunk map from packed block positions to the generated tree that owns them, and is
 * saved as chunk attachment data. Many positions share one Tree record, and every method
 * synchronizes on the index. Saving writes each distinct tree once, with its full log list and the
 * positions still mapped to it. Loading rebuilds the map from those groups.
 */
package com.elneren.megacore.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class TreeIndex implements INBTSerializable<CompoundTag> {
    public record Log(long pos, String block) {}
    /**
     * List.copyOf makes the log list unmodifiable and rejects null elements.
     */
    public record Tree(UUID id, List<Log> logs) { public Tree { logs = List.copyOf(logs); } }

    /**
     * Keys are BlockPos.asLong values. Removing a key leaves the Tree's own log list unchanged.
     */
    private final Map<Long, Tree> byLog = new HashMap<>();

    public synchronized Tree at(long pos) { return byLog.get(pos); }

    public synchronized void put(long pos, Tree tree) { byLog.put(pos, tree); }

    /**
     * Returns true only when a mapping existed, so callers mark the chunk unsaved only on a real
     * change.
     */
    public synchronized boolean remove(long pos) { return byLog.remove(pos) != null; }

    @Override
    public synchronized CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag out = new CompoundTag();
        ListTag groups = new ListTag();
        // Keying by id removes duplicates: five positions mapped to one tree give a single saved
        // group.
        LinkedHashMap<UUID, Tree> trees = new LinkedHashMap<>();
        byLog.values().forEach(t -> trees.put(t.id(), t));
        for (Tree tree : trees.values()) {
            CompoundTag group = new CompoundTag();
            group.putUUID("id", tree.id());
            ListTag logs = new ListTag();
            for (Log log : tree.logs()) {
                CompoundTag value = new CompoundTag();
                value.putLong("pos", log.pos());
                value.putString("block", log.block());
                logs.add(value);
            }
            group.put("logs", logs);
            // Members may be fewer than the logs, because removals drop map entries but never
            // shrink a Tree's log list.
            group.putLongArray("members", byLog.entrySet().stream().filter(e -> e.getValue().id().equals(tree.id())).mapToLong(Map.Entry::getKey).toArray());
            groups.add(group);
        }
        out.put("trees", groups);
        return out;
    }

    @Override
    public synchronized void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        byLog.clear();
        // Tag type 10 selects compound entries in the list.
        for (Tag raw : tag.getList("trees", 10)) {
            CompoundTag group = (CompoundTag) raw;
            // Groups without an id are skipped entirely.
            if (!group.hasUUID("id")) continue;
            ArrayList<Log> logs = new ArrayList<>();
            for (Tag rawLog : group.getList("logs", 10)) {
                CompoundTag log = (CompoundTag) rawLog;
                logs.add(new Log(log.getLong("pos"), log.getString("block")));
            }
            Tree tree = new Tree(group.getUUID("id"), logs);
            HashSet<Long> members = new HashSet<>();
            logs.forEach(l -> members.add(l.pos()));
            // Only member positions that are also in the group's log list are restored, and they
            // all share the one Tree built for that group.
            for (long pos : group.getLongArray("members")) if (members.contains(pos)) byLog.put(pos, tree);
        }
    }
}
