/*
 * Computes JourneyMap zoom levels and survey radii from frame size, view distance and viewport
 * bounds. Zoom here is frame pixels per 256 blocks, so minimumZoom and surveyRadius use inverse
 * forms of the same relation. discardSurvey decides when the player has drifted too far from a
 * survey's centre.
 */
package com.elneren.megacore.client;

import net.minecraft.world.phys.AABB;

/** Zoom and survey-radius calculations for JourneyMap views. */
final class JourneyMapCoverage {
    static final int SURFACE_ZOOM = 1024;
    static final int NEAR_ZOOM = 1536;
    static final int SURVEY_MARGIN = 24;

    private JourneyMapCoverage() {
    }

    static int minimumZoom(int framePixels, int viewDistanceChunks) {
        // At 8 chunks this gives 128 - 48 = 80 visible blocks; at 2 chunks it gives 32 - 16 = 16.
        // The result is capped at 104.
        int visibleBlocks = Math.max(16, viewDistanceChunks * 16 - Math.min(48, viewDistanceChunks * 8));
        visibleBlocks = Math.min(visibleBlocks, 104);
        int zoomForCompleteCoverage = (int) Math.ceil(Math.max(1, framePixels) * 256.0 / visibleBlocks);
        zoomForCompleteCoverage = Math.max(NEAR_ZOOM, zoomForCompleteCoverage);
        // Rounds up to a multiple of 64; for example, a 128-pixel frame at 2 chunks needs 128 *
        // 256 / 16 = 2048, which is already aligned.
        int rounded = (zoomForCompleteCoverage + 63) / 64 * 64;
        return Math.clamp(rounded, 256, 16_384);
    }

    /** Blocks covered by the frame at the given zoom plus the survey margin, clamped to 32..128. */
    static int surveyRadius(int framePixels, int entryZoom) {
        // A 128-pixel frame at zoom 1536 fits 22 blocks, and adding the margin gives a radius of
        // 46.
        int fitBlocks = (int) Math.ceil(framePixels * 256.0 / Math.max(1, entryZoom));
        return Math.clamp(fitBlocks + SURVEY_MARGIN, 32, 128);
    }

    static boolean discardSurvey(
            int centerX, int centerY, int centerZ,
            int playerX, int playerY, int playerZ) {
        // The horizontal differences are taken in long so extreme coordinates cannot overflow.
        return Math.abs((long) playerX - centerX) > 32L
                || Math.abs((long) playerZ - centerZ) > 32L
                || Math.abs(playerY - centerY) > 16;
    }

    /** Radius needed to cover the fullscreen viewport's world bounds from the player. */
    static int fullscreenRadius(double playerX, double playerZ, AABB viewportWorldBounds) {
        // Uses the largest single-axis distance to any viewport edge, not a diagonal distance.
        double farthest = Math.max(Math.max(Math.abs(viewportWorldBounds.minX - playerX),
                        Math.abs(viewportWorldBounds.maxX - playerX)),
                Math.max(Math.abs(viewportWorldBounds.minZ - playerZ),
                        Math.abs(viewportWorldBounds.maxZ - playerZ)));
        return (int) Math.clamp(Math.ceil(farthest) + SURVEY_MARGIN, 32.0, 128.0);
    }
}
