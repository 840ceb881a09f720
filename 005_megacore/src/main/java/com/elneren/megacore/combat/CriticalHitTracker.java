/*
 * Remembers which targets each damage source has marked critical, and which sources count as
 * critical on every attempt. All lookups use object identity. Each collection is cleared in full
 * once it reaches 512 entries.
 */
package com.elneren.megacore.combat;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

final class CriticalHitTracker<S, T> {
    private static final int MAX_SOURCES = 512;
    private final Set<S> nativeSources = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<S, Set<T>> applied = new IdentityHashMap<>();

    void markNativeSource(S source) {
        if (nativeSources.size() >= MAX_SOURCES) nativeSources.clear();
        nativeSources.add(source);
    }

    void begin(S source, T target, boolean nativeCritical) {
        // A fresh attempt first drops any stale mark for the same pair, so it starts unmarked
        // unless this call marks it again.
        consume(source, target);
        if (nativeCritical || nativeSources.contains(source)) mark(source, target);
    }

    void mark(S source, T target) {
        // The map is only cleared when a new source would push it past the cap; adding a target
        // under an existing source never triggers this.
        if (applied.size() >= MAX_SOURCES && !applied.containsKey(source)) applied.clear();
        Set<T> targets = applied.computeIfAbsent(source, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()));
        if (targets.size() >= MAX_SOURCES) targets.clear();
        targets.add(target);
    }

    boolean consume(S source, T target) {
        var targets = applied.get(source);
        if (targets == null) return false;
        boolean critical = targets.remove(target);
        // Empty target sets are removed, so the map's size counts only sources that still hold
        // marks.
        if (targets.isEmpty()) applied.remove(source);
        return critical;
    }

    boolean peek(S source, T target) {
        var targets = applied.get(source);
        return targets != null && targets.contains(target);
    }

    void clear() {
        nativeSources.clear();
        applied.clear();
    }
}
