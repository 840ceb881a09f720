/*
 * Timing math for the egg-insertion animation: it turns remaining ticks plus the partial tick into
 * 0 to 1 progress, then into an offset of 0.52 at the start and 0 at completion.
 */
package com.elneren.megadragons.content;

public final class DragonIncubatorVisualPolicy {
    public static final int INSERTION_DURATION_TICKS = 20;
    public static final int HEAT_PARTICLE_INTERVAL_TICKS = 5;

    private DragonIncubatorVisualPolicy() {}

    public static float insertionProgress(int remainingTicks, float partialTick) {
        // Example: with 10 ticks left at partial tick 0.5, remaining is 9.5 and progress 0.525;
        // values above 20 give progress 0.
        float remaining = Math.clamp(remainingTicks - Math.clamp(partialTick, 0F, 1F), 0F, INSERTION_DURATION_TICKS);
        return 1F - (remaining / INSERTION_DURATION_TICKS);
    }

    /** Vertical offset of the inserted egg: a quadratic drop with a damped bounce as it settles. */
    public static float insertionOffset(int remainingTicks, float partialTick) {
        float progress = insertionProgress(remainingTicks, partialTick);
        float inverse = 1F - progress;
        float fall = inverse * inverse * 0.52F;
        float settle = (float) Math.sin(progress * Math.PI * 3D) * inverse * 0.055F;
        return fall + settle;
    }
}
