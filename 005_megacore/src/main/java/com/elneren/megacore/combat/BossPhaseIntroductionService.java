/*
 * Holds a newly introduced boss phase at its starting health and invulnerable for a span of game
 * ticks. begin stores the deadline, the current health and whether it switched invulnerability on
 * in persistent data, registers the entity in a shared map, and shows nearby players the window in
 * whole seconds. tickActive has to be called repeatedly: it drops removed entities, finishes
 * expired ones and otherwise reasserts invulnerability and the health floor; resume puts an entity
 * back into the map when its data still holds a deadline. rescuePrematureDeath lets a death hook
 * restore health instead of letting the entity die.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.MegaCore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Tracks the protection window at the start of a quest boss phase. */
public final class BossPhaseIntroductionService {
    /**
     * Absolute game tick; protection lasts while the current tick is below it, and its absence
     * makes resume do nothing.
     */
    private static final String PROTECTED_UNTIL_KEY = "MegaCoreBossPhaseIntroUntil";
    private static final String PROTECTED_HEALTH_KEY = "MegaCoreBossPhaseIntroHealth";
    /**
     * True only when the entity was not already invulnerable, so finishing never clears
     * invulnerability this class did not set.
     */
    private static final String OWNS_INVULNERABLE_KEY = "MegaCoreBossPhaseIntroOwnsInvulnerable";
    /**
     * 128 blocks, squared to compare with distanceToSqr.
     */
    private static final double ANNOUNCEMENT_RADIUS_SQUARED = 128.0 * 128.0;
    /**
     * Static and keyed by UUID across all levels; clear empties it without finishing any entity.
     */
    private static final Map<UUID, LivingEntity> ACTIVE = new HashMap<>();

    private BossPhaseIntroductionService() {}

    public static void begin(LivingEntity entity, int durationTicks) {
        if (!(entity.level() instanceof ServerLevel level) || durationTicks <= 0) return;
        // Example: game time 1000 and 60 ticks give a deadline of 1060.
        long protectedUntil = protectionDeadline(level.getGameTime(), durationTicks);
        boolean ownsInvulnerable = !entity.isInvulnerable();
        entity.getPersistentData().putLong(PROTECTED_UNTIL_KEY, protectedUntil);
        // When called from applyToOwnedBoss this is the health already set by profiledHealth, so
        // that becomes the floor.
        entity.getPersistentData().putFloat(PROTECTED_HEALTH_KEY, entity.getHealth());
        entity.getPersistentData().putBoolean(OWNS_INVULNERABLE_KEY, ownsInvulnerable);
        if (ownsInvulnerable) entity.setInvulnerable(true);
        ACTIVE.put(entity.getUUID(), entity);

        MegaCore.LOGGER.info(
                "Started boss phase introduction for {} ({}): health={}/{}, protected_until_tick={}",
                entity.getType(), entity.getUUID(), entity.getHealth(), entity.getMaxHealth(),
                protectedUntil);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(entity) <= ANNOUNCEMENT_RADIUS_SQUARED) {
                player.displayClientMessage(Component.translatable(
                        "message.megacore.boss_phase_intro", entity.getDisplayName(),
                        Math.max(1, (durationTicks + 19) / 20)), true);
            }
        }
    }

    public static void resume(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel)
                || !entity.getPersistentData().contains(PROTECTED_UNTIL_KEY)) return;
        ACTIVE.put(entity.getUUID(), entity);
        // Checks the deadline at once, so an already expired entity is finished and removed
        // immediately.
        maintain(entity);
    }

    public static boolean isProtected(LivingEntity entity) {
        // A missing deadline reads as 0, which is never above a non-negative game tick, so
        // unmarked entities are unprotected.
        return entity.level() instanceof ServerLevel level
                && isProtectedAt(level.getGameTime(),
                        entity.getPersistentData().getLong(PROTECTED_UNTIL_KEY));
    }

    /** Restores the protected health instead of dying while the introduction is active. */
    public static boolean rescuePrematureDeath(LivingEntity entity) {
        // Returns false outside the window so the caller lets the death proceed.
        if (!isProtected(entity)) return false;
        restoreProtectedHealth(entity);
        return true;
    }

    /** Maintains protected entities and finishes expired ones. */
    public static void tickActive() {
        // An explicit iterator allows entries to be removed during traversal.
        Iterator<Map.Entry<UUID, LivingEntity>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            LivingEntity entity = iterator.next().getValue();
            // Removed or non-server entities leave the map without finish, so their stored keys
            // stay in place.
            if (entity.isRemoved() || !(entity.level() instanceof ServerLevel)) {
                iterator.remove();
                continue;
            }
            if (!isProtected(entity)) {
                finish(entity);
                iterator.remove();
            } else {
                maintain(entity);
            }
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }

    private static void maintain(LivingEntity entity) {
        if (!isProtected(entity)) {
            finish(entity);
            ACTIVE.remove(entity.getUUID());
            return;
        }
        if (entity.getPersistentData().getBoolean(OWNS_INVULNERABLE_KEY)) {
            entity.setInvulnerable(true);
        }
        // Health is pulled back up to the recorded floor every maintained tick.
        restoreProtectedHealth(entity);
    }

    private static void restoreProtectedHealth(LivingEntity entity) {
        // A missing value reads as 0, which protectedHealth raises to 1.
        float protectedHealth = entity.getPersistentData().getFloat(PROTECTED_HEALTH_KEY);
        entity.setHealth(protectedHealth(protectedHealth, entity.getHealth(), entity.getMaxHealth()));
    }

    private static void finish(LivingEntity entity) {
        if (entity.getPersistentData().getBoolean(OWNS_INVULNERABLE_KEY)) {
            entity.setInvulnerable(false);
        }
        // Removing the deadline means a later resume does nothing for this entity.
        entity.getPersistentData().remove(PROTECTED_UNTIL_KEY);
        entity.getPersistentData().remove(PROTECTED_HEALTH_KEY);
        entity.getPersistentData().remove(OWNS_INVULNERABLE_KEY);
    }


    static long protectionDeadline(long currentTick, int durationTicks) {
        // A non-positive duration yields the current tick, which isProtectedAt already treats as
        // expired.
        return durationTicks <= 0 ? currentTick : currentTick + durationTicks;
    }

    static boolean isProtectedAt(long currentTick, long protectedUntilTick) {
        // Strict comparison: protection ends on the deadline tick itself.
        return currentTick < protectedUntilTick;
    }

    /**
     * Keeps health at or above the recorded health (at least 1), capped at the maximum.
     * An invalid maximum falls back to that floor.
     */
    static float protectedHealth(float initialHealth, float currentHealth,
                                 float maxHealth) {
        // Example: recorded 80, current 30, maximum 100 gives 80; current 120 gives 100; a NaN
        // maximum falls back to the floor of 80.
        float floor = Float.isFinite(initialHealth)
                ? Math.max(1.0F, initialHealth) : 1.0F;
        float current = Float.isFinite(currentHealth) ? currentHealth : 0.0F;
        float maximum = Float.isFinite(maxHealth)
                ? Math.max(1.0F, maxHealth) : floor;
        return Math.min(maximum, Math.max(floor, current));
    }
}
