/*
 * Turns raw entity candidates into the target set for a quest, keeping only live entities, one
 * entry per UUID, sorted by UUID. At most one entry is flagged primary: the nearest, with ties
 * going to the smaller UUID. The flag is set only when at least one live candidate remains. A null
 * list or null element fails when the list is copied.
 */
package com.elneren.megacore.quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class QuestEntityTargetSetPolicy {
    private QuestEntityTargetSetPolicy() {
    }

    public record Candidate(UUID entityUuid, double distanceSquared, boolean live) {
        public Candidate {
            Objects.requireNonNull(entityUuid, "entityUuid");
            if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0D) {
                throw new IllegalArgumentException("Quest entity-target distance must be finite and non-negative");
            }
        }
    }

    public record Selected(UUID entityUuid, boolean primary) {
    }

    public static List<Selected> select(List<Candidate> candidates) {
        LinkedHashMap<UUID, Candidate> unique = new LinkedHashMap<>();
        for (Candidate candidate : List.copyOf(candidates)) {
            if (!candidate.live()) {
                continue;
            }
            // When a UUID repeats, the closer record stays, and on equal distance the earlier one
            // does. For example, A at 9 then A at 4 keeps A at 4.
            unique.merge(
                    candidate.entityUuid(),
                    candidate,
                    (left, right) -> left.distanceSquared() <= right.distanceSquared() ? left : right);
        }
        // The cap of 32 is checked after dead entries and duplicates are dropped, so only distinct
        // live entities count toward it.
        if (unique.size() > 32) {
            throw new IllegalArgumentException("Too many concrete quest entity targets: " + unique.size());
        }
        // This is null only when no live candidate remains, and then the result is an empty list.
        Candidate primary = unique.values().stream()
                .min(Comparator.comparingDouble(Candidate::distanceSquared).thenComparing(Candidate::entityUuid))
                .orElse(null);
        List<Candidate> ordered = new ArrayList<>(unique.values());
        // The list is sorted by UUID, so the output order does not depend on the input order.
        // Nearness shows only in the primary flag.
        ordered.sort(Comparator.comparing(Candidate::entityUuid));
        return ordered.stream()
                .map(candidate -> new Selected(
                        candidate.entityUuid(),
                        primary != null && candidate.entityUuid().equals(primary.entityUuid())))
                .toList();
    }
}
