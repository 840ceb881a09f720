/*
 * Remembers, per connection, the objective rows last sent, so callers can skip unchanged syncs:
 * check changed, send, then record the rows with sent.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.network.QuestSyncPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class QuestObjectiveRowSync {
    /**
     * Weak keys let a connection's snapshot be dropped once nothing else references the connection
     * object.
     */
    private static final Map<Object, Map<String, List<QuestSyncPayload.ObjectiveRow>>> SENT = new WeakHashMap<>();

    private QuestObjectiveRowSync() {
    }

    /**
     * A connection with no snapshot is compared with an empty map, so empty rows count as
     * unchanged.
     */
    static boolean changed(Object connection, Map<String, List<QuestSyncPayload.ObjectiveRow>> rows) {
        return !rows.equals(SENT.getOrDefault(connection, Map.of()));
    }

    /**
     * Stores immutable copies, so later edits to the caller's map or lists cannot make changed
     * return false.
     */
    static void sent(Object connection, Map<String, List<QuestSyncPayload.ObjectiveRow>> rows) {
        HashMap<String, List<QuestSyncPayload.ObjectiveRow>> snapshot = new HashMap<>();
        rows.forEach((quest, values) -> snapshot.put(quest, List.copyOf(values)));
        SENT.put(connection, Map.copyOf(snapshot));
    }
}
