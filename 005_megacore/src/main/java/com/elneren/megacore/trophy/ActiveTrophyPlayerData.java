/*
 * Stores, per player, the game time at which the active trophy cooldown ends, serialised as a
 * single long; 0 means no cooldown, and negative values are clamped to 0.
 */
package com.elneren.megacore.trophy;

import com.mojang.serialization.Codec;

public record ActiveTrophyPlayerData(long cooldownReadyAt) {
    public static final ActiveTrophyPlayerData INITIAL = new ActiveTrophyPlayerData(0L);
    public static final Codec<ActiveTrophyPlayerData> CODEC = Codec.LONG.xmap(
            ActiveTrophyPlayerData::new,
            ActiveTrophyPlayerData::cooldownReadyAt);

    public ActiveTrophyPlayerData {
        cooldownReadyAt = Math.max(0L, cooldownReadyAt);
    }
}
