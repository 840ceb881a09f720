/*
 * Filters the client's stored NPC quest marker entries down to those to draw overhead or on a map.
 * The Minecraft overloads read client state and the player position, then hand off to overloads
 * that take plain values. Both the overhead and the map paths drop entries from another dimension
 * and any entry that is the current guidance target. The overhead path also applies a
 * distance-based visibility test and requires a matching live entity.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.NpcQuestMarkerPayload;

import java.util.List;

import net.minecraft.client.Minecraft;

final class NpcQuestMarkerVisibility {
    static final double OVERHEAD_RADIUS = 64.0D;

    private NpcQuestMarkerVisibility() {
    }

    /**
     * Returns an empty list when no player or level is loaded, when the GUI is hidden, or while
     * the NPC dialogue screen is open, so markers vanish in those states.
     */
    static List<NpcQuestMarkerPayload.Entry> visibleOverheadEntries(Minecraft minecraft) {
        if (minecraft.player == null
                || minecraft.level == null
                || minecraft.options.hideGui
                || minecraft.screen instanceof NpcDialogueScreen) {
            return List.of();
        }
        // The live-entity check runs on the already filtered list. It drops entries whose entity
        // is missing, removed or dead, or whose UUID or role no longer match the snapshot.
        return visibleOverheadEntries(
                        ClientNpcQuestMarkerState.entries(),
                        minecraft.level.dimension().location().toString(),
                        minecraft.player.getX(),
                        minecraft.player.getY(),
                        minecraft.player.getZ()).stream()
                .filter(entry -> NpcWorldMarkerPose.hasMatchingLiveEntity(minecraft, entry))
                .toList();
    }

    static List<NpcQuestMarkerPayload.Entry> visibleOverheadEntries(
            List<NpcQuestMarkerPayload.Entry> entries,
            String currentDimension,
            double playerX,
            double playerY,
            double playerZ) {
        return entries.stream()
                .filter(entry -> NpcQuestMarkerProjection.ownsOverhead(entry.marker()))
                // The current guidance target is left to the guidance marker.
                .filter(entry -> !ClientQuestGuidanceState.isTarget(entry.entityId(), entry.entityUuid()))
                .filter(entry -> isOverheadVisible(
                        currentDimension,
                        playerX,
                        playerY,
                        playerZ,
                        entry))
                .toList();
    }

    static boolean isOverheadVisible(
            String currentDimension,
            double playerX,
            double playerY,
            double playerZ,
            NpcQuestMarkerPayload.Entry entry) {
        // Dimension ids are compared as exact strings. The remaining test is measured from the
        // player to the top of the entity as the snapshot records it.
        if (!currentDimension.equals(entry.dimension())) {
            return false;
        }
        return QuestTargetMarkerVisibility.isVisible(
                playerX,
                playerY,
                playerZ,
                entry.x(),
                entry.entityTopY(),
                entry.z());
    }

    /**
     * Map entries depend on the marker's own map-visibility flag, with no distance or live-entity
     * check, unlike the overhead path.
     */
    static List<NpcQuestMarkerPayload.Entry> visibleMapEntries(
            List<NpcQuestMarkerPayload.Entry> entries,
            String currentDimension) {
        return entries.stream()
                .filter(entry -> entry.marker().isMapVisible())
                .filter(entry -> !ClientQuestGuidanceState.isTarget(
                        entry.entityId(), entry.entityUuid()))
                .filter(entry -> currentDimension.equals(entry.dimension()))
                .toList();
    }

    static List<NpcQuestMarkerPayload.Entry> visibleMapEntries(Minecraft minecraft) {
        // Without a level there is no dimension to compare against, so nothing is listed.
        if (minecraft.level == null) {
            return List.of();
        }
        String dimension = minecraft.level.dimension().location().toString();
        return visibleMapEntries(ClientNpcQuestMarkerState.entries(), dimension);
    }
}
