package com.elneren.megacore.client;

import java.util.List;
import java.util.Optional;

/** Picks the route target only when exactly one candidate exists. */
public final class QuestWorldTargetRoutePolicy {
    private QuestWorldTargetRoutePolicy() {
    }

    /**
     * Both zero and two or more candidates give empty; no candidate is ever guessed.
     */
    public static <T> Optional<T> unambiguousTarget(List<T> candidates) {
        return candidates.size() == 1 ? Optional.of(candidates.getFirst()) : Optional.empty();
    }
}
