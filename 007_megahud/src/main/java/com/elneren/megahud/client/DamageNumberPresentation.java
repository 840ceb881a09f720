/*
 * Turns a damage number's age, kind and lane into how it looks: opacity, text, color and size
 * class, and offset and scale from its anchor. Each number lives LIFETIME_TICKS ticks, and alpha
 * and motion read the same age, so it fades over its last FADE_TICKS ticks while it finishes
 * rising.
 */
package com.elneren.megahud.client;

import java.util.Locale;

final class DamageNumberPresentation {
    static final String MARKER = "✦";
    static final float MARKER_SCALE = 0.35F;
    private static final float LIFETIME_TICKS = 30.0F;
    private static final float POP_TICKS = 1.5F;
    private static final float EXIT_POP_TICKS = 4.5F;
    private static final float POP_SCALE = 1.48F;
    private static final float RISE_PIXELS = 64.0F;
    private static final float COMPLETED_RISE_PIXELS = 30.0F;
    private static final float HORIZONTAL_SCALE = 0.82F;
    private static final float FADE_TICKS = 6.0F;

    private DamageNumberPresentation() {}

    /**
     * Returns zero outside [0, 30) ticks and full opacity until the last six ticks, then fades
     * linearly; for example, age 27 gives (30 - 27) / 6 = 0.5, which is alpha 127.
     */
    static int alpha(float ageTicks) {
        if (!Float.isFinite(ageTicks) || ageTicks < 0.0F || ageTicks >= LIFETIME_TICKS) {
            return 0;
        }
        return (int) (255.0F * Math.clamp((LIFETIME_TICKS - ageTicks) / FADE_TICKS, 0.0F, 1.0F));
    }

    /**
     * Drops the decimal when the value is within 0.05 of a whole number or is at least 100, so
     * 12.03 gives "12", 12.4 stays "12.4" and 150.7 gives "151".
     */
    static String format(float damage) {
        float rounded = Math.round(damage);
        return Math.abs(damage - rounded) < 0.05F || damage >= 100.0F
                ? String.format(Locale.ROOT, "%.0f", damage)
                : String.format(Locale.ROOT, "%.1f", damage);
    }

    /**
     * Critical wins when both flags are set.
     */
    static Kind kind(boolean weakPoint, boolean critical) {
        return critical ? Kind.CRITICAL : weakPoint ? Kind.WEAK_POINT : Kind.NORMAL;
    }

    /**
     * Scale swells to POP_SCALE times the kind size over 1.5 ticks, then eases back over 4.5
     * ticks. Lane modulo 4 picks the side and spread (0 is left 28, 1 is right 28, 2 is left 52, 3
     * is right 52), and floorMod covers negative lanes. The rise is 30p + 64p(1 - p), about 31 px
     * at p = 0.5 and 30 px at the end. Negative y is upward.
     */
    static Motion motion(float ageTicks, Kind kind, int lane) {
        float age = Math.clamp(ageTicks, 0.0F, LIFETIME_TICKS);
        float pulse = age < POP_TICKS
                ? smoothStep(age / POP_TICKS)
                : 1.0F - smoothStep((age - POP_TICKS) / EXIT_POP_TICKS);
        float scale = (1.0F + (POP_SCALE - 1.0F) * pulse) * kind.size;
        float progress = age / LIFETIME_TICKS;
        float eased = 1.0F - (float) Math.pow(1.0F - progress, 3.0D);
        float horizontalDirection = Math.floorMod(lane, 4) % 2 == 0 ? -1.0F : 1.0F;
        boolean outerLane = Math.floorMod(lane, 4) >= 2;
        float horizontalSpread = outerLane ? 52.0F : 28.0F;
        float x = horizontalDirection * horizontalSpread * eased;
        float riseDistance = COMPLETED_RISE_PIXELS * progress + RISE_PIXELS * progress * (1.0F - progress);
        float y = -riseDistance * (outerLane ? HORIZONTAL_SCALE : 1.0F);
        return new Motion(x, y, scale);
    }

    /**
     * Hermite curve 3t² - 2t³ on the clamped input: flat at 0 and 1, and 0.5 at 0.5.
     */
    private static float smoothStep(float value) {
        float clamped = Math.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    enum Kind {
        NORMAL(0xFFFFFF, 1.0F, "normal"),
        WEAK_POINT(0xFFB45A, 1.5F, "weak-point"),
        CRITICAL(0xFF4141, 2.0F, "critical");

        final int color;
        final float size;
        final String reason;

        Kind(int color, float size, String reason) {
            this.color = color;
            this.size = size;
            this.reason = reason;
        }
    }

    record Motion(float x, float y, float scale) {
    }
}
