/*
 * Holds the last quest sync on the client (pages, quest entries and server markers) and answers
 * quest and marker queries. apply stores the lists first, then forwards the embedded guidance to
 * ClientQuestGuidanceState, so guidance markers resolve against the new quest list. For the
 * tracked quest, markers come from guidance rather than the server list. The visible variants also
 * filter each marker through the arrival check at the local player's position.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.network.QuestSyncPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;

public final class ClientQuestState {
    private static List<QuestSyncPayload.Page> pages = List.of();
    private static List<QuestSyncPayload.Entry> quests = List.of();
    private static List<QuestSyncPayload.Marker> markers = List.of();
    private static String notice = "";
    private static long noticeUntil;
    private static String lastRouteDiagnostic = "";

    private ClientQuestState() {}

    public static void apply(QuestSyncPayload payload) {
        pages = payload.pages();
        quests = payload.quests();
        markers = payload.markers();
        // This runs after the lists are replaced, because guidance markers look up the quest entry
        // and page that were just stored.
        boolean guidanceAccepted = ClientQuestGuidanceState.apply(payload.guidance());
        // Logging comes after the guidance step, so the logged marker reflects the snapshot the
        // reducer kept.
        logRouteSnapshot("quest_sync", guidanceAccepted);
        if (!payload.notice().isBlank()) showNotice(payload.notice());
    }
    public static void clear() {
        // Clearing also empties notices and boss victories, and it resets the route log key so the
        // next sync logs again.
        ClientGameNotices.clear();
        ClientBossVictories.clear();
        pages = List.of();
        quests = List.of();
        markers = List.of();
        notice = "";
        noticeUntil = 0L;
        lastRouteDiagnostic = "";
        ClientQuestGuidanceState.clear();
    }
    public static List<QuestSyncPayload.Entry> quests() { return quests; }
    public static List<QuestSyncPayload.Page> pages() { return pages; }
    /** Returns server-authored and guidance-derived markers without duplicate waypoints. */
    public static List<QuestSyncPayload.Marker> markers() {
        List<QuestSyncPayload.Marker> combined = new ArrayList<>(markers);
        trackedQuest().ifPresent(quest -> {
            // Server markers for the tracked quest are removed before guidance markers are added,
            // so that quest never shows both. If guidance yields no marker, the tracked quest
            // shows none.
            combined.removeIf(marker -> marker.questId().equals(quest.id()));
            combined.addAll(ClientQuestGuidanceState.markersForQuest(quest.id()));
        });
        return List.copyOf(combined);
    }
    public static Optional<QuestSyncPayload.Marker> markerForQuest(String questId) {
        // The tracked quest reads its marker from guidance; any other quest gets the first server
        // marker with its id.
        boolean tracked = trackedQuest().map(quest -> quest.id().equals(questId)).orElse(false);
        return tracked ? ClientQuestGuidanceState.markerForQuest(questId)
                : markers.stream().filter(marker -> marker.questId().equals(questId)).findFirst();
    }
    public static List<QuestSyncPayload.Marker> markersForQuest(String questId) {
        boolean tracked = trackedQuest().map(quest -> quest.id().equals(questId)).orElse(false);
        return tracked ? ClientQuestGuidanceState.markersForQuest(questId)
                : markers.stream().filter(marker -> marker.questId().equals(questId)).toList();
    }
    /** Returns quest markers that should still be rendered for the local player. */
    public static List<QuestSyncPayload.Marker> visibleMarkers() {
        return markers().stream().filter(ClientQuestState::isVisibleAtPlayer).toList();
    }
    /** Returns the quest's current marker only while it should still be rendered. */
    public static Optional<QuestSyncPayload.Marker> visibleMarkerForQuest(String questId) {
        return markerForQuest(questId).filter(ClientQuestState::isVisibleAtPlayer);
    }
    /** Returns every quest marker that should still be rendered. */
    public static List<QuestSyncPayload.Marker> visibleMarkersForQuest(String questId) {
        return markersForQuest(questId).stream().filter(ClientQuestState::isVisibleAtPlayer).toList();
    }
    /** Applies arrival visibility at the local player's position; visible while no player or level exists. */
    private static boolean isVisibleAtPlayer(QuestSyncPayload.Marker marker) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player or a level there is no position to test, so markers stay visible.
        if (minecraft.player == null || minecraft.level == null) return true;
        return QuestRouteArrivalVisibility.shouldRender(
                marker, minecraft.level.dimension().location().toString(),
                minecraft.player.getX(), minecraft.player.getZ());
    }
    public static Optional<QuestSyncPayload.Page> findPage(String id) {
        return pages.stream().filter(page -> page.id().equals(id)).findFirst();
    }
    public static List<QuestSyncPayload.Entry> questsForPage(String pageId) {
        return quests.stream().filter(entry -> entry.pageId().equals(pageId)).toList();
    }
    public static Optional<QuestSyncPayload.Entry> trackedQuest() {
        // Returns the first entry that is both tracked and ACTIVE; a tracked quest with any other
        // status is skipped.
        return quests.stream().filter(entry -> entry.tracked() && isActive(entry)).findFirst();
    }
    public static Optional<QuestSyncPayload.Entry> find(String id) {
        return quests.stream().filter(entry -> entry.id().equals(id)).findFirst();
    }
    public static boolean isActive(QuestSyncPayload.Entry entry) {
        // The constant comes first, so a null status gives false instead of throwing.
        return "ACTIVE".equals(entry.status());
    }
    public static boolean isCompleted(QuestSyncPayload.Entry entry) {
        return "COMPLETED".equals(entry.status());
    }
    public static String notice() {
        return System.currentTimeMillis() < noticeUntil ? notice : "";
    }
    /** Shows a non-blank message as an info game notice. */
    public static void showNotice(String message) {
        if (message == null || message.isBlank()) return;
        ClientGameNotices.info(message);
    }

    /** Emits route-shaped state only when its comparable client projection changes. */
    public static void logRouteSnapshot(String source, boolean guidanceAccepted) {
        QuestSyncPayload.Entry tracked = trackedQuest().orElse(null);
        QuestGuidancePayload guidance = ClientQuestGuidanceState.snapshot();
        QuestSyncPayload.Marker marker = tracked == null ? null
                : markerForQuest(tracked.id()).orElse(null);
        String markerText = marker == null ? "<none>" : marker.dimension()
                + "@" + marker.presentationX() + "," + marker.presentationY() + "," + marker.presentationZ();
        // The dedup key is built from the tracked id, the guidance epoch, revision, mode and quest
        // id, and the marker position. The source and accepted flag are left out, so a change in
        // only those does not log.
        String state = (tracked == null ? "<none>" : tracked.id()) + "|"
                + guidance.epoch() + "|" + guidance.revision() + "|" + guidance.mode()
                + "|" + guidance.questId() + "|" + markerText;
        if (state.equals(lastRouteDiagnostic)) return;
        lastRouteDiagnostic = state;
        MegaCore.LOGGER.info(
                "Quest route client snapshot: source={}, accepted={}, tracked={}, guidance={}/{}/{}/{}, marker={}",
                source, guidanceAccepted, tracked == null ? "<none>" : tracked.id(),
                guidance.epoch(), guidance.revision(), guidance.mode(),
                guidance.questId().isBlank() ? "<none>" : guidance.questId(), markerText);
    }

}
