/*
 * Fixed tick durations for workshop operations, plus the altar formula, which scales with extra
 * altars and a cadence speed multiplier.
 */
package com.elneren.megamalum;

public final class WorkshopTiming {
    public static final int ALTAR_TICKS = 60;
    public static final int BINDING_TICKS = 100;
    public static final int WELL_TICKS = 40;
    public static final int REPAIR_CHARGE = 40;
    public static final int REPAIR_FINISH = 20;

    private WorkshopTiming() {}

    /**
     * The base 60 ticks are divided by (1 + 0.2 per extra altar) times speed, then rounded. Zero
     * extras at speed 1 gives 60. Two extras give 60/1.4 ≈ 42.86, which rounds to 43. A non-finite
     * or non-positive speed counts as 1, and the result is never below 1.
     */
    public static int altarThreshold(int extraAltars, float cadenceSpeed) {
        float speed = Float.isFinite(cadenceSpeed) && cadenceSpeed > 0 ? cadenceSpeed : 1;
        return Math.max(1, Math.round(ALTAR_TICKS
                / ((1f + 0.2f * Math.max(0, extraAltars)) * speed)));
    }

    /**
     * Adds one short step per extra altar to the threshold. For a threshold of 43, the step is 43
     * - (int) 34.4 = 9, so two extras give 43 + 18 = 61 total ticks.
     */
    public static int altarTicks(int extraAltars, float cadenceSpeed) {
        int threshold = altarThreshold(extraAltars, cadenceSpeed);
        int next = threshold - (int) (threshold * 0.8f);
        return threshold + Math.max(0, extraAltars) * next;
    }

    /**
     * Adds the current charge to the steps already completed and measures that against altarTicks
     * through WorkshopProgress.fraction.
     */
    public static float altarFraction(int completed, int extraAltars, int charge, float cadenceSpeed) {
        int threshold = altarThreshold(extraAltars, cadenceSpeed);
        int next = threshold - (int) (threshold * 0.8f);
        return WorkshopProgress.fraction(
                Math.max(0, charge) + Math.max(0, completed) * next,
                altarTicks(extraAltars, cadenceSpeed));
    }
}
