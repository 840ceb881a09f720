/*
 * Holds the shared weak-point damage multiplier, so a 10-damage hit becomes 15.
 */
package com.elneren.megacore.combat;

public final class WeakPointRules {
    public static final float DEFAULT_MULTIPLIER = 1.5F;

    private WeakPointRules() { }
}
