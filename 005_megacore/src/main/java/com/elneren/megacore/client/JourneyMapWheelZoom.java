/*
 * Turns mouse-wheel input into a smooth zoom kept in this object: scroll sets a target zoom, and
 * repeated advance calls step the returned zoom toward it. An observed zoom that differs from the
 * last value produced here means the zoom changed elsewhere, so scroll rebases on it and advance
 * drops the animation.
 */
package com.elneren.megacore.client;

/** Pure client-local wheel-zoom policy. It never mutates JourneyMap configuration. */
public final class JourneyMapWheelZoom {
    public static final double NOTCH_FACTOR = Math.pow(2.0D, 1.0D / 6.0D);
    public static final long DURATION_NANOS = 140_000_000L;

    private double start;
    private double target;
    private long startedAt;
    private int lastApplied;
    private boolean initialized;
    private boolean active;

    public void scroll(int observedZoom, double dy, int min, int max, long now) {
        if (!Double.isFinite(dy) || dy == 0.0D) return;
        // Otherwise scrolls build on the previous target, so quick notches stack.
        if (!initialized || observedZoom != lastApplied) {
            target = observedZoom;
            initialized = true;
        }
        // Scrolling against the running animation restarts the prediction from the observed zoom.
        if (active && Math.signum(dy) != Math.signum(target - observedZoom)) target = observedZoom;
        start = observedZoom;
        // Each notch multiplies by the sixth root of two; e.g. zoom 512 and dy 1 give about 575,
        // clamped to [min, max], and dy beyond ±4 counts as 4.
        target = Math.clamp(target * Math.pow(NOTCH_FACTOR, Math.clamp(dy, -4.0D, 4.0D)), min, max);
        lastApplied = observedZoom;
        startedAt = now;
        active = true;
    }

    public int advance(int observedZoom, long now) {
        if (!active) return observedZoom;
        if (observedZoom != lastApplied) {
            reset();
            return observedZoom;
        }
        double progress = Math.clamp((now - startedAt) / (double) DURATION_NANOS, 0.0D, 1.0D);
        double eased = 1.0D - Math.pow(1.0D - progress, 3.0D);
        // Cubic ease-out over 140 ms, interpolated in log space so the zoom changes by a constant
        // ratio per step of eased progress.
        lastApplied = (int) Math.round(Math.exp(Math.log(start) + (Math.log(target) - Math.log(start)) * eased));
        if (progress >= 1.0D) active = false;
        return lastApplied;
    }

    /** Offset of the same world point after changing map scale around the frame center. */
    public static double anchorShift(double cursorFromCenter, int fromZoom, int toZoom) {
        return cursorFromCenter * (512.0D / fromZoom - 512.0D / toZoom);
    }

    public void reset() {
        initialized = false;
        active = false;
    }
}
