/*
 * Holds the latest NPC quest marker snapshot for lookup by entity id. Each payload replaces the
 * whole map, and the entry list is logged only when its hash differs from the previous snapshot's.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.NpcQuestMarkerPayload;
import com.elneren.megacore.npc.NpcQuestMarker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ClientNpcQuestMarkerState {
    private static Map<Integer, NpcQuestMarker> markers = Map.of();
    private static List<NpcQuestMarkerPayload.Entry> entries = List.of();
    private static int lastSnapshotHash = Integer.MIN_VALUE;

    private ClientNpcQuestMarkerState() {
    }

    public static void apply(NpcQuestMarkerPayload payload) {
        int snapshotHash = payload.entries().hashCode();
        Map<Integer, NpcQuestMarker> replacement = new HashMap<>();
        for (NpcQuestMarkerPayload.Entry entry : payload.entries()) {
            // Entries with negative ids stay in the entry list but get no map slot. For a
            // duplicate id, the later entry wins.
            if (entry.entityId() >= 0) replacement.put(entry.entityId(), entry.marker());
        }
        markers = Map.copyOf(replacement);
        entries = payload.entries();
        // Equal hashes skip the log line, so repeated identical snapshots stay quiet. clear resets
        // the hash so the next snapshot logs.
        if (snapshotHash != lastSnapshotHash) {
            lastSnapshotHash = snapshotHash;
            MegaCore.LOGGER.info("NPC marker client snapshot: {}", entries.stream()
                    .map(entry -> entry.nameKey() + "=" + entry.marker() + "#" + entry.entityId())
                    .toList());
        }
    }

    public static NpcQuestMarker markerFor(int entityId) {
        return markers.getOrDefault(entityId, NpcQuestMarker.NONE);
    }

    public static List<NpcQuestMarkerPayload.Entry> entries() {
        return entries;
    }

    public static void clear() {
        markers = Map.of();
        entries = List.of();
        lastSnapshotHash = Integer.MIN_VALUE;
    }
}
