/*
 * Passes per-hit combat modifiers down the call stack through a thread-local: code inside a run
 * action reads them with current(), which is null outside any run.
 */
package com.elneren.megacore.combat;

import java.util.function.Supplier;

public record CombatHitProperties(float armorNegation, float impact, int stunTicks,
                                  boolean knockdown, boolean bypassGuard) {
    private static final ThreadLocal<CombatHitProperties> CURRENT = new ThreadLocal<>();

    public static CombatHitProperties current() {
        return CURRENT.get();
    }

    public static <T> T run(CombatHitProperties properties, Supplier<T> action) {
        CombatHitProperties previous = CURRENT.get();
        CURRENT.set(properties);
        try {
            return action.get();
        } finally {
            // Restoring the outer value lets run calls nest, and the entry is removed once the
            // outermost call ends.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
