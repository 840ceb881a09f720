/*
 * Keeps a per-thread nesting depth. `enter` adds one and returns a `Scope` whose `close` subtracts
 * one. While the depth is above zero, `effectiveHeightmapProjection` returns empty in place of the
 * configured value.
 */
package com.elneren.megacataclysm.worldgen;

import java.util.Optional;

/** Tracks, per thread, whether authored jigsaw generation is in progress and adjusts policies inside it. */
public final class AuthoredJigsawGenerationScope {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private AuthoredJigsawGenerationScope() {
    }

    public static Scope enter() {
        // `addExact` throws rather than wrapping if the depth overflows.
        DEPTH.set(Math.addExact(DEPTH.get(), 1));
        return new Scope();
    }

    public static <T> Optional<T> effectiveHeightmapProjection(Optional<T> configured) {
        // Outside every scope on this thread, the configured value passes through unchanged.
        return DEPTH.get() > 0 ? Optional.empty() : configured;
    }

    public static final class Scope implements AutoCloseable {
        private boolean closed;

        private Scope() {
        }

        @Override
        public void close() {
            // A second close would subtract a depth that belongs to another scope.
            if (closed) {
                throw new IllegalStateException("Authored jigsaw generation scope was closed twice");
            }
            closed = true;
            int remaining = Math.subtractExact(DEPTH.get(), 1);
            // A negative value means nothing was open on this thread, for example after a close on
            // a different thread. The counter is reset before throwing.
            if (remaining < 0) {
                DEPTH.remove();
                throw new IllegalStateException("Authored jigsaw generation scope underflow");
            }
            if (remaining == 0) {
                // The value is removed rather than set to zero, so the thread keeps no entry once
                // the outermost scope ends.
                DEPTH.remove();
            } else {
                DEPTH.set(remaining);
            }
        }
    }
}
