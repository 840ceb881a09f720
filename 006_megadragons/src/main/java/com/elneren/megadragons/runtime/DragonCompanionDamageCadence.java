/*
 * Rate-limits companion damage for each dragon/target pair by game time. The state is a static map
 * shared by all callers, and only clear() removes its entries.
 */
package com.elneren.megadragons.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Tick-indexed per dragon/target pair damage gate.
 */
final class DragonCompanionDamageCadence {
    private static final Map<HitPair, Long> NEXT_ALLOWED_TICK = new HashMap<>();

    private DragonCompanionDamageCadence() {
    }

    /**
     * The first hit on a pair is accepted and blocks that pair for 20 ticks. For example, a hit
     * accepted at tick 100 rejects ticks 100 to 119 and accepts again at 120. A rejected call
     * leaves the stored tick unchanged.
     */
    static boolean tryAccept(UUID dragonId, UUID targetId, long gameTime) {
        HitPair pair = new HitPair(dragonId, targetId);
        Long nextAllowed = NEXT_ALLOWED_TICK.get(pair);
        if (nextAllowed != null && gameTime < nextAllowed) {
            return false;
        }
        NEXT_ALLOWED_TICK.put(pair, gameTime + DragonCompanionCombatPolicy.DAMAGE_COOLDOWN_TICKS);
        return true;
    }

    static void clear() {
        NEXT_ALLOWED_TICK.clear();
    }

    /**
     * Record equality makes the key order-sensitive: (dragon, target) differs from (target,
     * dragon).
     */
    private record HitPair(UUID dragonId, UUID targetId) {
    }
}
