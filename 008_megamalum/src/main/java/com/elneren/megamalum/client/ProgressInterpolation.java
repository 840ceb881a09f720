/*
 * Eases displayed progress from the previous value toward the latest server value over an update
 * interval. For example, previous 0.2, authoritative 0.6, 5 of 10 ticks elapsed gives 0.4.
 */
package com.elneren.megamalum.client;

public final class ProgressInterpolation {
    private ProgressInterpolation() {}

    public static float at(float previous, float authoritative, double elapsedTicks, int intervalTicks) {
        if (!Float.isFinite(previous) || !Float.isFinite(authoritative)) return 0f;
        // A value that has not risen keeps the previous value, so the bar never animates
        // backwards. Non-finite inputs give 0.
        if (authoritative <= previous) return Math.clamp(previous, 0f, 1f);
        double alpha = Math.clamp(elapsedTicks / Math.max(1, intervalTicks), 0, 1);
        return Math.clamp(previous + (authoritative - previous) * (float) alpha, 0f, 1f);
    }
}
