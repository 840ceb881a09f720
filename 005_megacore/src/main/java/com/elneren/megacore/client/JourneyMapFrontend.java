/*
 * Coordinates the client side of the JourneyMap integration. tick drives each helper in a fixed
 * order, then serves a pending quest locate: openQuest opens a fullscreen map and, when the target
 * is unknown, asks the server to locate it. The tick then recentres that map once an ACTIVE marker
 * appears, giving up after ten seconds or when the map screen is replaced. It also rebinds
 * JourneyMap's fullscreen key to M, once, as soon as that binding exists.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.LocateQuestTargetPayload;
import com.elneren.megacore.network.QuestSyncPayload;
import com.mojang.blaze3d.platform.InputConstants;

import journeymap.api.v2.client.IClientAPI;
import journeymap.client.event.handlers.KeybindingHandler;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

final class JourneyMapFrontend {
    // Key code for M.
    static final int OPEN_KEY = GLFW.GLFW_KEY_M;
    /**
     * How long a locate request may wait for its marker before the recentre is dropped.
     */
    private static final long LOCATE_TIMEOUT_MILLIS = 10_000;
    /**
     * The fullscreen screen opened by openQuest, tracked so its closure can cancel a pending
     * recentre.
     */
    private static Fullscreen activeMap;
    private static String waitingQuestId;
    private static long locateRequestStarted;
    private static boolean openKeySanitized;

    private JourneyMapFrontend() {
    }

    static void initialize(IClientAPI api) {
        JourneyMapOverlayBridge.initialize(api);
    }

    static void tick() {
        Minecraft client = Minecraft.getInstance();
        // The key check runs every tick until it succeeds, because JourneyMap creates its key
        // handler later than this code starts running.
        sanitizeOpenKey(client);
        JourneyMapPresentation.apply();
        JourneyMapDungeonLayer.tick(client);
        JourneyMapMappingPriority.tick(client);
        JourneyMapPortalMarkers.tick(client);
        JourneyMapInformation.refreshLayout();
        JourneyMapOverlayBridge.tick(client);

        // Any other screen replacing the map cancels the wait, so a later marker cannot recentre a
        // closed map.
        if (activeMap != null && client.screen != activeMap) {
            activeMap = null;
            waitingQuestId = null;
        }
        if (activeMap == null || waitingQuestId == null) {
            return;
        }
        QuestSyncPayload.Marker marker = activeMarker(waitingQuestId);
        if (marker != null) {
            // Recentres once and stops waiting; a timeout simply drops the request without moving
            // the map.
            activeMap.centerOn(marker.presentationX(), marker.presentationZ());
            waitingQuestId = null;
        } else if (System.currentTimeMillis() - locateRequestStarted > LOCATE_TIMEOUT_MILLIS) {
            waitingQuestId = null;
        }
    }

    static void reset() {
        activeMap = null;
        waitingQuestId = null;
        locateRequestStarted = 0;
        openKeySanitized = false;
        JourneyMapPresentation.reset();
        JourneyMapDungeonLayer.reset();
        JourneyMapMappingPriority.reset();
        JourneyMapPortalMarkers.reset();
        JourneyMapLiveMinimapRouteRenderer.reset();
        JourneyMapOverlayBridge.reset();
    }

    static boolean matchesOpenKey(int keyCode, int scanCode) {
        // The scan code is not consulted, so any key reporting M's key code matches.
        return keyCode == OPEN_KEY;
    }

    static boolean openQuest(String questId, boolean locateIfMissing) {
        QuestSyncPayload.Marker marker = activeMarker(questId);
        boolean targetKnown = ClientQuestState.markerForQuest(questId).isPresent();
        // The server is asked to locate only when no active marker is visible, no marker is known
        // at all, and the quest entry is both locatable and active.
        if (marker == null && !targetKnown && locateIfMissing) {
            QuestSyncPayload.Entry entry = ClientQuestState.find(questId).orElse(null);
            if (entry != null && entry.locatable() && ClientQuestState.isActive(entry)) {
                waitingQuestId = questId;
                locateRequestStarted = System.currentTimeMillis();
                PacketDistributor.sendToServer(new LocateQuestTargetPayload(questId));
            }
        } else {
            // Opening without locating, or locating a target whose waypoint is hidden, must not
            // later recentre the freshly-opened map.
            waitingQuestId = null;
        }

        Minecraft client = Minecraft.getInstance();
        Fullscreen map = new Fullscreen();
        client.setScreen(map);
        activeMap = map;
        if (marker != null) {
            map.centerOn(marker.presentationX(), marker.presentationZ());
        }
        // The map is always opened, so this always reports true.
        return true;
    }

    private static QuestSyncPayload.Marker activeMarker(String questId) {
        // Only a visible marker whose status is ACTIVE can centre the map.
        return ClientQuestState.visibleMarkerForQuest(questId)
            .filter(marker -> "ACTIVE".equals(marker.status()))
            .orElse(null);
    }

    private static void sanitizeOpenKey(Minecraft client) {
        if (openKeySanitized) {
            return;
        }
        KeybindingHandler handler = KeybindingHandler.getInstance();
        if (handler == null || handler.kbFullscreenToggle == null) {
            return;
        }
        KeyMapping mapping = handler.kbFullscreenToggle.getKeyBinding();
        if (mapping == null) {
            return;
        }
        // Checked once, as soon as the mapping is available.
        openKeySanitized = true;
        if (mapping.matches(OPEN_KEY, 0)) {
            return;
        }
        // Rebinding is followed by rebuilding the key lookup, so the new key works at once, and by
        // saving the options, so it persists.
        mapping.setKey(InputConstants.Type.KEYSYM.getOrCreate(OPEN_KEY));
        KeyMapping.resetMapping();
        client.options.save();
        MegaCore.LOGGER.info("Assigned JourneyMap fullscreen map to M; MegaCore quest journal remains on J");
    }
}
