/*
 * Fixed right-hand measurements in model pixels, where MODEL_PIXEL is 1/16 of a block. The grip X
 * works out to -1.18 + 2.36 * 0.5 = 0.
 */
package com.elneren.megacompanions.client;

/** Voxel geometry in 1/16 Minecraft model pixels. */
public final class GnomeHandGeometry {
    public static final float MODEL_PIXEL = 0.0625F;

    public static final float RIGHT_HAND_MIN_X_PIXELS = -1.18F;
    public static final float RIGHT_HAND_WIDTH_PIXELS = 2.36F;

    public static final float RIGHT_HAND_FRONT_Z_PIXELS = -1.2F;
    public static final float RIGHT_HAND_DEPTH_PIXELS = 2.4F;

    /** Center of the hand along X. */
    public static final float RIGHT_HAND_GRIP_X_PIXELS =
            RIGHT_HAND_MIN_X_PIXELS + RIGHT_HAND_WIDTH_PIXELS * 0.5F;
    public static final float RIGHT_HAND_GRIP_Y_PIXELS = 5.55F;
    /**
     * This equals RIGHT_HAND_FRONT_Z_PIXELS, so the grip sits on the hand's front face (-1.2), not
     * at its depth centre (0).
     */
    public static final float RIGHT_HAND_GRIP_Z_PIXELS = -1.2F;

    private GnomeHandGeometry() {
    }
}
