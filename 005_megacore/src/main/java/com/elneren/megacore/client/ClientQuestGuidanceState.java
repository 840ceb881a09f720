/*
 * Holds the single quest guidance snapshot on the client and projects it into entity checks, block
 * highlights and quest markers. Incoming snapshots pass through the revision reducer, and every
 * query reads the one stored snapshot, so its quest id and mode gate all results. Marker queries
 * also read ClientQuestState for the quest entry, its ACTIVE status, its tracked flag and its page
 * accent color. They build QuestSyncPayload markers of the same shape the server sends.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.network.QuestSyncPayload;
import com.elneren.megacore.quest.QuestGuidanceProjection;
import com.elneren.megacore.quest.QuestGuidanceRevisionReducer;
import com.elneren.megacore.quest.QuestMarkerText;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/** Accepts guidance snapshots by revision. */
public final class ClientQuestGuidanceState {
    /**
     * RGB color used for markers whose quest page is not found.
     */
    public static final int DEFAULT_MARKER_COLOR = 0xFF5A42;
    /**
     * The snapshot built by none(...) is used at start and after clear, so this field is never
     * null.
     */
    private static QuestGuidancePayload snapshot = QuestGuidancePayload.none(0L, 0L, "");

    private ClientQuestGuidanceState() {}
    public static boolean apply(QuestGuidancePayload incoming) {
        QuestGuidancePayload next = QuestGuidanceRevisionReducer.apply(snapshot, incoming);
        // Acceptance is decided by reference: a reducer result that is the current instance counts
        // as rejected.
        boolean accepted = next != snapshot;
        snapshot = next;
        return accepted;
    }
    public static QuestGuidancePayload snapshot() { return snapshot; }
    public static long revision() { return snapshot.revision(); }
    public static QuestGuidancePayload.Mode mode() { return snapshot.mode(); }
    public static String questId() { return snapshot.questId(); }
    public static void clear() { snapshot = QuestGuidancePayload.none(0L, 0L, ""); }

    /** Returns whether the entity receives quest-specific active-target rendering. */
    public static boolean isTarget(Entity entity) {
        return isTarget(entity.getId(), entity.getUUID());
    }

    /**
     * Returns whether an entity belongs to the active quest's targets.
     * The UUID binding prevents entity-id reuse from highlighting an unrelated entity.
     */
    public static boolean isTarget(int entityId, UUID entityUuid) {
        // Only ENTITY mode can return true; in LAST_KNOWN mode the result is false even when both
        // the id and the UUID match.
        return snapshot.mode() == QuestGuidancePayload.Mode.ENTITY
                && snapshot.entityTargets().stream().anyMatch(target ->
                        target.entityId() == entityId && target.entityUuid().equals(entityUuid));
    }

    /** Returns the objective text only for the currently guided quest. */
    public static Optional<String> objectiveForQuest(String requestedQuestId) {
        return QuestGuidanceProjection.objective(snapshot, requestedQuestId);
    }

    /** Returns entity targets of the tracked quest. */
    public static List<QuestGuidancePayload.EntityTarget> trackedEntityTargets() {
        // Entity targets are returned in ENTITY and LAST_KNOWN modes, and only when the snapshot's
        // quest is the tracked quest.
        if (snapshot.mode() != QuestGuidancePayload.Mode.ENTITY
                && snapshot.mode() != QuestGuidancePayload.Mode.LAST_KNOWN) return List.of();
        boolean tracked = ClientQuestState.trackedQuest()
                .map(quest -> snapshot.questId().equals(quest.id())).orElse(false);
        return tracked ? snapshot.entityTargets() : List.of();
    }

    /** Returns visible block highlights for the local player's dimension. */
    public static List<QuestGuidancePayload.BlockTarget> visibleBlockTargets() {
        Minecraft minecraft = Minecraft.getInstance();
        if (snapshot.mode() != QuestGuidancePayload.Mode.BLOCK || minecraft.level == null) return List.of();
        boolean tracked = ClientQuestState.trackedQuest()
                .map(quest -> snapshot.questId().equals(quest.id())).orElse(false); if (!tracked) return List.of();
        // The level key in namespace:path form is compared as text with each target's dimension.
        String dimension = minecraft.level.dimension().location().toString();
        return QuestGuidanceProjection.physicalBlocks(snapshot).stream()
                .filter(target -> dimension.equals(target.dimension())).toList();
    }

    /** Returns positional guidance that is valid for the identified quest. */
    public static Optional<QuestSyncPayload.Marker> markerForQuest(String requestedQuestId) {
        // A different quest id or NONE mode yields no marker, even when the snapshot holds
        // targets.
        if (!snapshot.questId().equals(requestedQuestId)
                || snapshot.mode() == QuestGuidancePayload.Mode.NONE) return Optional.empty();
        QuestSyncPayload.Entry quest = ClientQuestState.find(requestedQuestId).orElse(null);
        // The quest must also be known on the client, ACTIVE and tracked.
        if (quest == null || !ClientQuestState.isActive(quest) || !quest.tracked()) return Optional.empty();
        int accentColor = ClientQuestState.findPage(quest.pageId())
                .map(QuestSyncPayload.Page::accentColor)
                .orElse(DEFAULT_MARKER_COLOR);
        // The entity modes place the marker on the primary entity target; every other mode uses
        // the route block.
        if (snapshot.mode() == QuestGuidancePayload.Mode.ENTITY
                || snapshot.mode() == QuestGuidancePayload.Mode.LAST_KNOWN) {
            QuestGuidancePayload.EntityTarget target = QuestGuidanceProjection.primaryEntity(snapshot).orElse(null);
            if (target == null) return Optional.empty();
            return Optional.of(entityMarker(quest, target, accentColor));
        }
        QuestGuidancePayload.BlockTarget target = QuestGuidanceProjection.routeBlock(snapshot).orElse(null);
        if (target == null) return Optional.empty();
        // A blank block label falls back to the quest's location name.
        String markerName = target.label().isBlank() ? quest.locationName() : target.label();
        // A target color of 0 takes the page accent color instead.
        return Optional.of(marker(quest, markerName, target.dimension(),
                target.x(), target.y(), target.z(), target.presentationX(), target.presentationY(),
                target.presentationZ(), target.color() == 0 ? accentColor : target.color(),
                target.turnIn(), target.hideAtArrival(), target.arrivalRadiusBlocks()));
    }

    /** Returns every valid world-position marker for a guidance quest. */
    public static List<QuestSyncPayload.Marker> markersForQuest(String requestedQuestId) {
        // Any mode other than ENTITY or LAST_KNOWN, or a different quest id, is handed to
        // markerForQuest, so the result holds at most one marker.
        if (!snapshot.questId().equals(requestedQuestId)
                || (snapshot.mode() != QuestGuidancePayload.Mode.ENTITY
                        && snapshot.mode() != QuestGuidancePayload.Mode.LAST_KNOWN))
            return markerForQuest(requestedQuestId).stream().toList();
        QuestSyncPayload.Entry quest = ClientQuestState.find(requestedQuestId).orElse(null);
        if (quest == null || !ClientQuestState.isActive(quest) || !quest.tracked()) return List.of();
        int accentColor = ClientQuestState.findPage(quest.pageId())
                .map(QuestSyncPayload.Page::accentColor).orElse(DEFAULT_MARKER_COLOR);
        // The entity modes yield one marker per target, all in the page accent color.
        return snapshot.entityTargets().stream().map(target -> entityMarker(quest, target, accentColor)).toList();
    }

    private static QuestSyncPayload.Marker entityMarker(
            QuestSyncPayload.Entry quest, QuestGuidancePayload.EntityTarget target, int accentColor) {
        // In LAST_KNOWN mode the name is composed from the last_known text key with the target
        // name as its argument.
        String markerName = snapshot.mode() == QuestGuidancePayload.Mode.ENTITY
                ? target.name() : QuestMarkerText.compose("marker.megacore.quest.last_known", target.name());
        return marker(quest, markerName, target.dimension(),
                target.x(), target.y(), target.z(), accentColor, false, false, 0);
    }

    private static QuestSyncPayload.Marker marker(
            QuestSyncPayload.Entry quest, String name, String dimension,
            int x, int y, int z, int color, boolean turnIn, boolean hideAtArrival, int arrivalRadiusBlocks) {
        // The presentation point is the block centre: block 10, 64, -3 becomes 10.5, 64.5, -2.5.
        return marker(quest, name, dimension, x, y, z,
                x + 0.5D, y + 0.5D, z + 0.5D, color,
                turnIn, hideAtArrival, arrivalRadiusBlocks);
    }

    private static QuestSyncPayload.Marker marker(
            QuestSyncPayload.Entry quest, String name, String dimension, int blockX, int blockY, int blockZ,
            double presentationX, double presentationY, double presentationZ, int color,
            boolean turnIn, boolean hideAtArrival, int arrivalRadiusBlocks) {
        // The status is copied from the quest entry, so each marker carries the quest's current
        // status.
        return new QuestSyncPayload.Marker(quest.id(), quest.pageId(),
                name, dimension, blockX, blockY, blockZ, presentationX, presentationY, presentationZ,
                color, quest.status(), true, turnIn, hideAtArrival, arrivalRadiusBlocks);
    }
}
