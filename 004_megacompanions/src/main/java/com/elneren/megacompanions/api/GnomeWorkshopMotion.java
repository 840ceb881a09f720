/*
 * Holds three keyframed animation clips and samples a clip index and a possibly fractional tick
 * into nine joint rotations in radians. Callers use count and duration to bound the clip index and
 * tick, pose to sample a frame, and contact to learn at which ticks clip 1 reports contact. The
 * clip index is not range checked, so an index outside 0 to count()-1 throws an array index
 * exception.
 */
package com.elneren.megacompanions.api;

/** Keyframed workshop animation clips for gnomes. */
public final class GnomeWorkshopMotion {
    // Each frame: tick, followed by nine joint angles in degrees.
    private static final float[][][] CLIPS = {
            {
                    {0, -18, 0, 0, -12, 0, 0, 5, 0, 0},
                    {18, -70, -12, -6, -67, 20, -5, 16, 0, 0},
                    {40, -72, 8, -4, -72, 3, -8, 17, -6, 0},
                    {67, -65, -8, -3, -60, 18, -5, 12, 8, -3},
                    {91, -35, -5, 0, -25, 4, 0, 5, 0, 0},
                    {110, -18, 0, 0, -12, 0, 0, 5, 0, 0}
            }, {
            {0, -18, 0, 0, -12, 0, 0, 5, 0, 0},
            {17, -65, -8, -6, -64, 16, -4, 15, 0, 0},
            {29, -128, -10, -7, -64, 16, -4, 12, 0, -2},
            {37, -52, -8, -6, -64, 16, -4, 18, 0, 0},
            {42, -64, -8, -6, -64, 16, -4, 15, 0, 0},
            {55, -119, -10, -7, -64, 16, -4, 13, 0, -2},
            {63, -52, -8, -6, -64, 16, -4, 18, 0, 0},
            {68, -64, -8, -6, -64, 16, -4, 15, 0, 0},
            {91, -34, -8, 0, -52, 12, -4, 13, -6, 0},
            {112, -18, 0, 0, -12, 0, 0, 5, 0, 0}
    }, {
            {0, -18, 0, 0, -12, 0, 0, 5, 0, 0},
            {22, -25, -8, 0, -99, 24, -8, 6, -12, -5},
            {56, -25, -8, 0, -100, 10, 8, 4, 8, 4},
            {79, -28, -8, 0, -60, 12, 0, 15, 0, 0},
            {108, -18, 0, 0, -12, 0, 0, 5, 0, 0}
    }
    };

    private GnomeWorkshopMotion() {}

    public static int count() { return CLIPS.length; }
    /**
     * Duration is the tick of the last keyframe, for example 110 for clip 0 and 112 for clip 1.
     */
    public static int duration(int action) {
        float[][] clip = CLIPS[action];
        return (int) clip[clip.length - 1][0];
    }

    /**
     * Ticks 37 and 63 match keyframes of clip 1; the other clips never report contact, and
     * fractional ticks cannot match.
     */
    public static boolean contact(int action, int tick) {
        return action == 1 && (tick == 37 || tick == 63);
    }

    /** Degrees converted to radians in model order. */
    public static float[] pose(int action, float tick) {
        float[][] clip = CLIPS[action];
        float[] from = clip[0];
        float[] to = from;
        // Stops at the first keyframe at or after tick, with the previous keyframe as from; at or
        // before tick 0 both are the first frame, and past the last keyframe both are the last
        // frame.
        for (float[] frame : clip) {
            to = frame;
            if (frame[0] >= tick) break;
            from = frame;
        }
        // Equal keyframe ticks give blend 0, which avoids dividing by zero and holds the pose at
        // that keyframe.
        float blend = to[0] == from[0] ? 0F :
                Math.clamp((tick - from[0]) / (to[0] - from[0]), 0F, 1F);
        // Smoothstep easing: in clip 0 tick 29 lies halfway between keyframes 18 and 40, and 0.5
        // stays 0.5, while a linear 0.25 eases to 0.15625.
        blend = blend * blend * (3F - 2F * blend);
        float[] pose = new float[9];
        for (int i = 0; i < pose.length; ++i) {
            // Index i + 1 skips the tick column; each interpolated angle is converted from degrees
            // to radians.
            pose[i] = (from[i + 1] + (to[i + 1] - from[i + 1]) * blend)
                    * (float) Math.PI / 180F;
        }
        return pose;
    }
}
