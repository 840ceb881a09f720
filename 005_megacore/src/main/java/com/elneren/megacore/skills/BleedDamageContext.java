package com.elneren.megacore.skills;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Marks damage dealt while a player's bleed pulse is running.
 */
public final class BleedDamageContext {
    private static final ThreadLocal<UUID> ACTIVE_ATTACKER = new ThreadLocal<>();

    private BleedDamageContext() {
    }

    /** Runs {@code action} with {@code attacker} marked as the active bleed attacker. */
    public static void run(ServerPlayer attacker, Runnable action) {
        // The previous attacker is restored so nested runs keep the outer one. The value is
        // removed when there was none, so the thread holds no stale UUID.
        UUID previous = ACTIVE_ATTACKER.get();
        ACTIVE_ATTACKER.set(attacker.getUUID());
        try { action.run(); }
        finally {
            if (previous == null) ACTIVE_ATTACKER.remove();
            else ACTIVE_ATTACKER.set(previous);
        }
    }

    /** True while a bleed pulse runs and the damage source belongs to its attacker. */
    public static boolean isActiveFor(DamageSource source) {
        UUID attackerId = ACTIVE_ATTACKER.get();
        // Matching by UUID means damage from another player during the pulse is not marked.
        return attackerId != null
                && source.getEntity() instanceof ServerPlayer attacker
                && attackerId.equals(attacker.getUUID());
    }
}
