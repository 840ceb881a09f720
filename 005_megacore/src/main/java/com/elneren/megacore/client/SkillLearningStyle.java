/*
 * Fixed colors for learned and unlearned skill backgrounds and borders, plus the pixel filter that
 * produces muted icons.
 */
package com.elneren.megacore.client;

/** Shared colors for learned and unlearned skill states. */
public final class SkillLearningStyle {
    private SkillLearningStyle() { }

    public static int background(boolean learned) {
        return learned ? 0xFF23362B : 0xFF242327;
    }

    public static int border(boolean learned) {
        return learned ? 0xFF65BA78 : 0xFF686560;
    }

    /**
     * Takes the pixel in ABGR order with red in the low byte. Each channel becomes 92% luminance
     * plus 8% of its own value, then scaled to 78%, and alpha is kept. White (255) gives 198.
     */
    public static int mutedPixel(int abgr) {
        int red = abgr & 0xFF;
        int green = (abgr >>> 8) & 0xFF;
        int blue = (abgr >>> 16) & 0xFF;
        int luminance = (54 * red + 183 * green + 19 * blue) / 256;
        red = (luminance * 92 + red * 8) * 78 / 10_000;
        green = (luminance * 92 + green * 8) * 78 / 10_000;
        blue = (luminance * 92 + blue * 8) * 78 / 10_000;
        return (abgr & 0xFF000000) | (blue << 16) | (green << 8) | red;
    }
}
