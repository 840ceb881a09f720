/*
 * Decides boss activation from facts the caller has already computed: dimension, chunk state and
 * horizontal distance.
 */
package com.elneren.megacore.quest;

import org.jetbrains.annotations.Nullable;

/** Decides whether a quest boss encounter may activate for a player. */
public final class QuestBossActivationPolicy {
    private QuestBossActivationPolicy() {}

    public static boolean mayActivate(
            @Nullable QuestBossLairDefinition lair,
            boolean playerInAnchorDimension,
            boolean anchorChunkLoaded,
            double horizontalDistanceSquared,
            int fallbackRadiusBlocks
    ) {
        // Both conditions are required in every mode, including when no lair is given.
        if (!playerInAnchorDimension || !anchorChunkLoaded) {
            return false;
        }
        // SAME_DIMENSION ignores the distance and the radius.
        if (lair != null && lair.activationMode() == QuestBossActivationMode.SAME_DIMENSION) {
            return true;
        }
        // Without a lair the fallback radius is used. Squaring as a double avoids int overflow,
        // and radius 48 allows squared distances up to 2304.
        int radius = lair == null ? fallbackRadiusBlocks : lair.activationRadiusBlocks();
        return horizontalDistanceSquared <= (double) radius * radius;
    }
}
