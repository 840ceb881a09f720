/*
 * Gives each minimap NPC marker a display order starting at 800 and keeps it stable across arrange
 * calls for the same id. Transient duplicate ids that have disappeared give their orders back to a
 * pool, which is used lowest first before new numbers are issued. Other ids keep their order even
 * while absent. reset forgets every assignment.
 */
package com.elneren.megacore.client;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** Deterministic display-order assignment for minimap NPC markers. */
final class MinimapMarkerLayout {
    /** First display order handed out to NPC markers. */
    static final int NPC_DISPLAY_ORDER_BASE = 800;

    /**
     * Id to assigned order; entries survive across arrange calls.
     */
    private final Map<String, Integer> displayOrders = new HashMap<>();
    /**
     * Sorted, so pollFirst hands out the smallest freed order.
     */
    private final TreeSet<Integer> recycledDisplayOrders = new TreeSet<>();
    private int nextDisplayOrder = NPC_DISPLAY_ORDER_BASE;

    List<Placement> arrange(List<Npc> npcs) {
        Objects.requireNonNull(npcs, "npcs");
        // Sort by id so the assigned display orders don't depend on the caller's ordering.
        List<Npc> canonicalNpcs = npcs.stream().sorted(Comparator.comparing(Npc::stableId)).toList();
        // Duplicates throw before any state is changed.
        requireUniqueIds(canonicalNpcs);
        // Pruning before assignment lets new ids in this call reuse orders freed in the same call;
        // e.g. an absent transient id holding 802 frees it, and the first new id in sorted order
        // gets 802.
        pruneRetiredTransientReservations(canonicalNpcs);
        return canonicalNpcs.stream().map(npc -> new Placement(npc, displayOrder(npc.stableId()))).toList();
    }

    void reset() {
        displayOrders.clear();
        recycledDisplayOrders.clear();
        nextDisplayOrder = NPC_DISPLAY_ORDER_BASE;
    }

    private void pruneRetiredTransientReservations(List<Npc> currentNpcs) {
        Set<String> currentIds = currentNpcs.stream().map(Npc::stableId).collect(Collectors.toSet());
        displayOrders.entrySet().removeIf(entry -> {
            // Only ids that NpcQuestMarkerIdentity classifies as transient duplicates are ever
            // retired.
            boolean retired = NpcQuestMarkerIdentity.isTransientDuplicateId(entry.getKey()) && !currentIds.contains(entry.getKey());
            if (retired) recycledDisplayOrders.add(entry.getValue());
            return retired;
        });
    }

    private int displayOrder(String stableId) {
        Integer retained = displayOrders.get(stableId);
        if (retained != null) return retained;
        Integer recycled = recycledDisplayOrders.pollFirst();
        // The counter advances only when the pool is empty.
        int assigned = recycled == null ? nextDisplayOrder++ : recycled;
        displayOrders.put(stableId, assigned);
        return assigned;
    }

    private static void requireUniqueIds(List<Npc> npcs) {
        Set<String> ids = new HashSet<>();
        for (Npc npc : npcs) if (!ids.add(npc.stableId())) {
            throw new IllegalArgumentException("Duplicate minimap NPC id: " + npc.stableId());
        }
    }

    record WorldAnchor(String dimension, double x, double z) {
        /**
         * Blank dimensions and non-finite coordinates are rejected at construction.
         */
        WorldAnchor { if (dimension == null || dimension.isBlank() || !Double.isFinite(x) || !Double.isFinite(z)) throw new IllegalArgumentException("Invalid minimap world anchor"); }
    }

    record Npc(String stableId, WorldAnchor anchor, int iconSize) {
        Npc { if (stableId == null || stableId.isBlank() || anchor == null || iconSize <= 0) throw new IllegalArgumentException("Invalid minimap NPC"); }
    }

    record Placement(Npc npc, int displayOrder) {
        Placement { Objects.requireNonNull(npc, "npc"); }
    }
}
