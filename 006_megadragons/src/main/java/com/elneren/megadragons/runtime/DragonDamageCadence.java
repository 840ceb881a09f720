package com.elneren.megadragons.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per dragon-and-player hit cooldown authority. */
public final class DragonDamageCadence
{
    public static final int PLAYER_HIT_COOLDOWN_TICKS = 40;
    /**
     * Keyed per dragon and player pair and shared across all levels. Entries are only removed by
     * clear().
     */
    private static final Map<HitPair, Long> NEXT_ALLOWED_TICK = new HashMap<>();

    private DragonDamageCadence()
    {
    }

    /** Returns whether a hit at {@code gameTime} is allowed, starting a new cooldown when it is. */
    public static boolean tryAccept(UUID dragonId, UUID playerId, long gameTime)
    {
        final HitPair pair = new HitPair(dragonId, playerId);
        final Long nextAllowed = NEXT_ALLOWED_TICK.get(pair);
        // A hit at tick 100 sets the next allowed tick to 140. A hit at 139 is rejected and one at
        // 140 is accepted. Rejected hits do not extend the cooldown.
        if (nextAllowed != null && gameTime < nextAllowed)
            return false;
        NEXT_ALLOWED_TICK.put(pair, gameTime + PLAYER_HIT_COOLDOWN_TICKS);
        return true;
    }

    public static void clear()
    {
        NEXT_ALLOWED_TICK.clear();
    }

    private record HitPair(UUID dragonId, UUID playerId)
    {
    }
}
