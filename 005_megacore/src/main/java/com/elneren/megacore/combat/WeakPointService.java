/*
 * Keeps short-lived weak-point hits in two tables keyed by the exact DamageSource object and then
 * by target entity id. One table holds explicit hits that other code marks before damage lands;
 * the other holds applied hits recorded after the multiplier is used. Each entry is taken at most
 * once, and every access first drops entries past their age limit. Every non-private method is
 * synchronized on the class.
 */
package com.elneren.megacore.combat;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class WeakPointService {
    /**
     * An entry older than 2 ticks is dropped: a hit stamped 100 survives cleanup at 102 and goes
     * at 103.
     */
    private static final long MAX_CONTEXT_AGE_TICKS = 2L;
    private static final int MAX_TRACKED_SOURCES = 512;
    /**
     * Identity keys mean a lookup must pass the same DamageSource instance that was marked; an
     * equal but separate object misses.
     */
    private static final Map<DamageSource, Map<Integer, WeakPointHit>> EXPLICIT_HITS =
            new IdentityHashMap<>();
    private static final Map<DamageSource, Map<Integer, WeakPointHit>> APPLIED_HITS =
            new IdentityHashMap<>();

    private WeakPointService() { }

    /** Public entry point to mark an explicit weak-point hit for the next matching damage event. */
    public static synchronized void markExplicit(
            DamageSource source, LivingEntity target, ResourceLocation weakPointId) {
        long gameTime = target.level().getGameTime();
        cleanup(gameTime);
        // The recorded point sits at 86% of the target's height above its feet, centered
        // horizontally.
        Vec3 location = new Vec3(target.getX(), target.getBoundingBox().minY + target.getBbHeight() * 0.86D,
                target.getZ());
        put(EXPLICIT_HITS, source, target.getId(), new WeakPointHit(weakPointId, location,
                WeakPointRules.DEFAULT_MULTIPLIER, gameTime));
    }

    static synchronized Optional<WeakPointHit> takeExplicit(DamageSource source, LivingEntity target) {
        cleanup(target.level().getGameTime());
        return take(EXPLICIT_HITS, source, target.getId());
    }

    static synchronized void markApplied(DamageSource source, LivingEntity target, WeakPointHit hit) {
        cleanup(target.level().getGameTime());
        put(APPLIED_HITS, source, target.getId(), hit);
    }

    static synchronized Optional<WeakPointHit> consumeApplied(DamageSource source, LivingEntity target) {
        cleanup(target.level().getGameTime());
        return take(APPLIED_HITS, source, target.getId());
    }

    static synchronized void cleanup(long gameTime) {
        removeExpired(EXPLICIT_HITS, gameTime);
        removeExpired(APPLIED_HITS, gameTime);
        // Fail-safe against an unexpectedly unbounded context table.
        if (EXPLICIT_HITS.size() + APPLIED_HITS.size() > MAX_TRACKED_SOURCES) {
            EXPLICIT_HITS.clear();
            APPLIED_HITS.clear();
        }
    }

    static synchronized void clear() {
        EXPLICIT_HITS.clear();
        APPLIED_HITS.clear();
    }

    private static void put(Map<DamageSource, Map<Integer, WeakPointHit>> store,
                            DamageSource source, int targetId, WeakPointHit hit) {
        store.computeIfAbsent(source, ignored -> new HashMap<>()).put(targetId, hit);
    }

    private static Optional<WeakPointHit> take(Map<DamageSource, Map<Integer, WeakPointHit>> store,
                                               DamageSource source, int targetId) {
        Map<Integer, WeakPointHit> byTarget = store.get(source);
        if (byTarget == null) return Optional.empty();
        WeakPointHit hit = byTarget.remove(targetId);
        // Removes the source entry once its last target is taken, so empty inner maps do not count
        // toward the size limit.
        if (byTarget.isEmpty()) store.remove(source);
        return Optional.ofNullable(hit);
    }

    private static void removeExpired(Map<DamageSource, Map<Integer, WeakPointHit>> store, long gameTime) {
        store.values().forEach(byTarget ->
                byTarget.values().removeIf(hit -> gameTime - hit.gameTime() > MAX_CONTEXT_AGE_TICKS));
        store.values().removeIf(Map::isEmpty);
    }
}
