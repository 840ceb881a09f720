/*
 * Admits at most one caller per tick among named owners. Each tryClaim call marks the caller as
 * waiting with the current tick. The first call of a new tick clears the grant and forgets owners
 * not seen on this or the previous tick. Only the owner chosen by preferredOwner can win, so
 * losing callers must retry on later ticks.
 */
package com.elneren.megacore.quest.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stateful admission controller granting one owner per tick. Waiting owners
 * are preferred in arrival order, skipping the owner granted last time.
 */
final class AuthoredLocationWorkPolicy {
    private AuthoredLocationWorkPolicy() {
    }

    static final class State {
        private int currentTick = Integer.MIN_VALUE;
        private String claimedOwner;
        private String lastGrantedOwner = "";
        private final LinkedHashMap<String, Integer> waitingOwners = new LinkedHashMap<>();

        boolean tryClaim(int tick, String owner) {
            if (owner == null || owner.isBlank()) {
                throw new IllegalArgumentException("Authored work owner must not be blank");
            }
            if (tick != currentTick) {
                currentTick = tick;
                claimedOwner = null;
                // Example: on tick 10, entries last seen before tick 9 are dropped.
                waitingOwners.entrySet().removeIf(entry -> entry.getValue() < tick - 1);
            }
            // Re-putting an existing key keeps its place in the LinkedHashMap, so a retrying owner
            // keeps its place in line.
            waitingOwners.put(owner, tick);
            if (claimedOwner != null) return false;
            String preferred = preferredOwner();
            // Example: A won tick 5 and B lost it. On tick 6, A calls first and loses to B, who is
            // waiting; B then calls and wins.
            if (!owner.equals(preferred)) return false;
            claimedOwner = owner;
            lastGrantedOwner = owner;
            waitingOwners.remove(owner);
            return true;
        }

        void reset() {
            currentTick = Integer.MIN_VALUE;
            claimedOwner = null;
            lastGrantedOwner = "";
            waitingOwners.clear();
        }

        private String preferredOwner() {
            for (Map.Entry<String, Integer> waiting : waitingOwners.entrySet()) {
                if (!waiting.getKey().equals(lastGrantedOwner)) return waiting.getKey();
            }
            // Reached only when the last granted owner is the sole waiter, and it wins again; the
            // map is not empty because the caller was just added.
            return waitingOwners.keySet().stream().findFirst().orElseThrow();
        }
    }
}
