/*
 * Gives each active damage-number entry a lane from 0 to 3 that stays fixed while the entry is
 * alive. A new entry takes the lowest lane not held by another live entry on the same entity. sync
 * must run with the current entries before lane is queried, and a different world object drops all
 * lanes.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.ClientDamageNumberState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small persistent lanes for repeated hits on one target.
 */
final class DamageNumberLanes {
    private final Map<Long, Integer> lanes = new HashMap<>();
    private Object world;

    /**
     * Lanes given out earlier in this same pass count as taken. If an entity already has lanes 0
     * and 1, the new entry gets 2. Once lanes 0, 1 and 2 are taken, every further entry gets lane
     * 3.
     */
    void sync(Object currentWorld, List<ClientDamageNumberState.Entry> entries) {
        if (world != currentWorld) {
            clear();
            world = currentWorld;
        }
        Set<Long> active = new HashSet<>();
        for (ClientDamageNumberState.Entry entry : entries) {
            active.add(entry.sequence());
        }
        lanes.keySet().retainAll(active);

        for (ClientDamageNumberState.Entry entry : entries) {
            if (lanes.containsKey(entry.sequence())) {
                continue;
            }
            int occupied = 0;
            for (ClientDamageNumberState.Entry other : entries) {
                Integer lane = lanes.get(other.sequence());
                if (other.entityId() == entry.entityId() && lane != null) {
                    occupied |= 1 << lane;
                }
            }
            int lane = 0;
            while (lane < 3 && (occupied & (1 << lane)) != 0) {
                lane++;
            }
            lanes.put(entry.sequence(), lane);
        }
    }

    /**
     * A sequence that sync has not seen falls back to lane 0.
     */
    int lane(long sequence) {
        return lanes.getOrDefault(sequence, 0);
    }

    void clear() {
        lanes.clear();
        world = null;
    }
}
