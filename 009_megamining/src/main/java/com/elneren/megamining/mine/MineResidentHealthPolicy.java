/*
 * Decides whether stored absolute health is written back: never on first stat initialization,
 * otherwise right after a load or when the maximum changed.
 */
package com.elneren.megamining.mine;

public final class MineResidentHealthPolicy {
    private MineResidentHealthPolicy() {
    }

    public static boolean shouldRestoreAbsoluteHealth(
            final boolean firstStatInitialization,
            final boolean nativeLoadMayRewriteHealth,
            final boolean hasAuthoritativeHealth,
            final int tickCount,
            final float previousMaxHealth,
            final float configuredMaxHealth
    ) {
        if (firstStatInitialization) {
            return false;
        }
        final boolean justLoaded = nativeLoadMayRewriteHealth && hasAuthoritativeHealth
                && tickCount <= 1;
        // Example: 20 against a configured 40 differs by 20 and triggers; 20 against 20.005 stays
        // under 0.01.
        final boolean foreignMaximumChanged = Math.abs(previousMaxHealth - configuredMaxHealth) > 0.01F;
        return justLoaded || foreignMaximumChanged;
    }
}
