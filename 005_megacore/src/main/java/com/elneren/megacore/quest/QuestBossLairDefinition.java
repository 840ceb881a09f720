/*
 * Holds the settings a quest boss lair needs for activation, spawning and containment. The record
 * itself checks no ranges.
 */
package com.elneren.megacore.quest;

/** Quest settings for a boss lair's activation, spawning and containment. */
public record QuestBossLairDefinition(
        boolean questTargetOnly,
        QuestBossActivationMode activationMode,
        int activationRadiusBlocks,
        int minimumSpawnDistanceBlocks,
        int maximumSpawnDistanceBlocks,
        int spawnDelayTicks,
        int maximumSpawns,
        boolean spawnAtAnchor,
        int containmentRadiusBlocks,
        int containmentVerticalBlocks
) {
    /** Defaults the activation mode to proximity. */
    public QuestBossLairDefinition(
            boolean questTargetOnly,
            int activationRadiusBlocks,
            int minimumSpawnDistanceBlocks,
            int maximumSpawnDistanceBlocks,
            int spawnDelayTicks,
            int maximumSpawns,
            boolean spawnAtAnchor,
            int containmentRadiusBlocks,
            int containmentVerticalBlocks
    ) {
        // Fills in PROXIMITY, so QuestBossActivationPolicy gates activation on
        // activationRadiusBlocks. Under SAME_DIMENSION that radius is ignored there.
        this(
                questTargetOnly,
                QuestBossActivationMode.PROXIMITY,
                activationRadiusBlocks,
                minimumSpawnDistanceBlocks,
                maximumSpawnDistanceBlocks,
                spawnDelayTicks,
                maximumSpawns,
                spawnAtAnchor,
                containmentRadiusBlocks,
                containmentVerticalBlocks
        );
    }
}
