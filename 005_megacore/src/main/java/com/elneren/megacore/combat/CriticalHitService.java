/*
 * Tracks whether a player's damage attempt counts as critical, so the damage-number path can flag
 * the hit. A melee crit event is stored per player and target together with the game tick it fired
 * on. When the damage attempt begins, a crit arrow, or a stored event from the same tick that
 * still reports a crit, marks the source and target pair in the shared tracker. The damage-applied
 * handler later consumes that mark. Both maps are wiped by clear, which the events class calls at
 * the end of every server tick and on server stop.
 */
package com.elneren.megacore.combat;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

public final class CriticalHitService {
    private static final CriticalHitTracker<DamageSource, LivingEntity> HITS = new CriticalHitTracker<>();
    private static final Map<ServerPlayer, Map<LivingEntity, Melee>> MELEE = new IdentityHashMap<>();

    private CriticalHitService() {}

    static void onMeleeCritical(CriticalHitEvent event) {
        Entity raw = event.getTarget();
        // Part entities are swapped for their parent so the key matches the living entity that
        // actually takes the damage.
        Entity target = raw instanceof PartEntity<?> part ? part.getParent() : raw;
        if (event.getEntity() instanceof ServerPlayer player && target instanceof LivingEntity living) {
            // Once 512 players are stored, the whole map is dropped rather than evicting one
            // entry; the per-player map below follows the same rule.
            if (MELEE.size() >= 512) MELEE.clear();
            Map<LivingEntity, Melee> targets = MELEE.computeIfAbsent(player, ignored -> new IdentityHashMap<>());
            if (targets.size() >= 512) targets.clear();
            targets.put(living, new Melee(event, living.level().getGameTime()));
        }
    }

    static void beginAttempt(DamageSource source, LivingEntity target) {
        if (target.level().isClientSide) return;
        boolean critical = source.getDirectEntity() instanceof AbstractArrow arrow && arrow.isCritArrow();
        if (source.is(DamageTypes.PLAYER_ATTACK) && source.getDirectEntity() instanceof ServerPlayer player) {
            var targets = MELEE.get(player);
            // The stored melee event is removed here, so each one decides at most one attempt.
            Melee hint = targets == null ? null : targets.remove(target);
            if (targets != null && targets.isEmpty()) MELEE.remove(player);
            // The event's crit flag is read now, after every other listener has had its turn. A
            // stored event from an earlier tick is ignored.
            critical |= hint != null && hint.tick() == target.level().getGameTime() && hint.event().isCriticalHit();
        }
        // The flag is passed even when false: begin first drops any leftover mark for this pair.
        HITS.begin(source, target, critical);
    }

    /** Marks this source/target pair as a critical hit. */
    public static void markApplied(DamageSource source, LivingEntity target) {
        if (!target.level().isClientSide) HITS.mark(source, target);
    }
    /** Marks a player-caused source so every attempt it makes counts as critical. */
    public static void markNativeSpell(DamageSource source) {
        if (source != null && source.getEntity() instanceof ServerPlayer) HITS.markNativeSource(source);
    }
    /**
     * consumeApplied removes the mark, so only the first caller sees true; applied only checks and
     * leaves the mark in place.
     */
    static boolean consumeApplied(DamageSource source, LivingEntity target) { return HITS.consume(source, target); }
    public static boolean applied(DamageSource source, LivingEntity target) { return HITS.peek(source, target); }
    static void clear() { HITS.clear(); MELEE.clear(); }

    private record Melee(CriticalHitEvent event, long tick) {}
}
