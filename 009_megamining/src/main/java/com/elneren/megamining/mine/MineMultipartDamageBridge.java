/*
 * Forwards damage to a managed resident parent mob, passing at most one hit per parent and
 * attacker pair in each game tick. A static map records the tick of each pair's last forwarded hit
 * and is pruned once it grows past 256 entries.
 */
package com.elneren.megamining.mine;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MineMultipartDamageBridge {
    private record HitKey(UUID parent, UUID attacker) {}

    // Hits on the same parent from the same attacker are forwarded at most once per game tick.
    private static final Map<HitKey, Long> LAST_FORWARDED_TICK = new HashMap<>();
    private MineMultipartDamageBridge() {}

    public static boolean hurt(Mob parent, DamageSource source, float amount) {
        if (!MineResidentBinding.isManaged(parent)) return false;
        // Prefers the causing entity over the direct one; hits with neither share one fixed
        // attacker key.
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        UUID attackerId = attacker == null ? new UUID(0L, 0L) : attacker.getUUID();
        long gameTime = parent.level().getGameTime();
        HitKey key = new HitKey(parent.getUUID(), attackerId);
        // Recording the tick before the check means a second hit in the same tick sees the current
        // tick and is dropped.
        Long previous = LAST_FORWARDED_TICK.put(key, gameTime);
        if (previous != null && previous == gameTime) return false;
        // Once over 256 entries, pairs not hit for more than 40 ticks are removed.
        if (LAST_FORWARDED_TICK.size() > 256) {
            LAST_FORWARDED_TICK.entrySet().removeIf(entry -> gameTime - entry.getValue() > 40L);
        }
        return parent.hurt(source, amount);
    }

    /** Forgets all remembered forwarded hits. */
    public static void clear() {
        LAST_FORWARDED_TICK.clear();
    }
}
