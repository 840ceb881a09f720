/*
 * Holds keys up to a fixed cap and can be emptied only once. retain reports whether a key is new,
 * so callers add one ticket per key. releaseAll passes each key to the callback, then closes.
 */
package com.elneren.megacore.quest.api;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Owns keyed server-side chunk-retention acquisitions, bounded by a fixed
 * maximum. Repeating the same chunk key is idempotent; release is also
 * idempotent.
 */
final class BoundedChunkRetention<T> {
    private final int maximum;
    private final Set<T> retained = new LinkedHashSet<>();
    private boolean closed;

    BoundedChunkRetention(int maximum) {
        if (maximum < 1) {
            throw new IllegalArgumentException("Chunk retention budget must be positive");
        }
        this.maximum = maximum;
    }

    boolean retain(T value) {
        requireOpen();
        // The duplicate check comes before the budget check, so repeating a held key at full
        // budget returns false instead of throwing.
        if (retained.contains(value)) return false;
        // Example: with maximum 2 and a and b held, retaining c throws while retaining a returns
        // false.
        if (retained.size() >= maximum) {
            throw new IllegalStateException("Chunk retention budget exceeded: maximum=" + maximum);
        }
        retained.add(value);
        return true;
    }

    void releaseAll(Consumer<? super T> release) {
        if (closed) return;
        // If the callback throws, the set is neither cleared nor closed, so a later call passes
        // every key again.
        for (T value : retained) release.accept(value);
        retained.clear();
        closed = true;
    }

    int size() {
        return retained.size();
    }

    int maximum() {
        return maximum;
    }

    boolean closed() {
        return closed;
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Chunk retention lifecycle is closed");
    }
}
