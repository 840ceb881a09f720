/*
 * Decides which portal endpoint, if any, each player's tracked quest should point at, and
 * publishes it as a block target or a "waiting" prompt. Three per-player maps keyed by UUID hold
 * the result: the published quest id, the selected endpoint, and membership in the waiting set.
 * tick recomputes through publishCurrent every fifth tick and resyncs the quest UI only when that
 * triple changes. The query methods answer only for the quest currently published, and forget or
 * reset drop the stored state.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.quest.api.QuestPortalRouteRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

final class QuestPortalTargetService {
    private static final ResourceLocation PORTAL_ICON = ResourceLocation.withDefaultNamespace("textures/item/ender_eye.png");
    /**
     * Snapshot of one player's published quest, endpoint and waiting flag; record equality
     * compares all three, so any change triggers a sync.
     */
    private record PublishedState(ResourceLocation quest, QuestPortalEndpoint endpoint,
                                  boolean waiting) {}
    /**
     * Last snapshot per player, compared against on the next throttled tick.
     */
    private static final Map<UUID, PublishedState> LAST_TICK_STATE = new HashMap<>();

    /**
     * Players whose route resolved to a step with no endpoint in reach yet.
     */
    private static final Set<UUID> WAITING = new HashSet<>();
    private static final Map<UUID, QuestPortalEndpoint> SELECTED = new HashMap<>();

    private static final Map<UUID, ResourceLocation> PUBLISHED = new HashMap<>();

    private QuestPortalTargetService() {}

    static void tick(ServerPlayer player) {
        // Work runs only when the player's tick count is a multiple of 5, e.g. ticks 0, 5, 10.
        if (player.tickCount % 5 != 0) return;
        publishCurrent(player);
        var current = new PublishedState(PUBLISHED.get(player.getUUID()),
                SELECTED.get(player.getUUID()), WAITING.contains(player.getUUID()));
        // Map.put returns the previous snapshot; on a player's first run it is null, so equals
        // fails and a sync is sent.
        if (!current.equals(LAST_TICK_STATE.put(player.getUUID(), current)))
            QuestService.syncAll(player, "");
    }

    /**
     * Null unless questId is the quest published for this player, so a stale endpoint never leaks
     * onto another quest.
     */
    static QuestPortalEndpoint selected(ServerPlayer player, ResourceLocation questId) {
        return questId.equals(PUBLISHED.get(player.getUUID()))
                ? SELECTED.get(player.getUUID()) : null;
    }

    static boolean routing(ServerPlayer player, ResourceLocation questId) {
        return questId.equals(PUBLISHED.get(player.getUUID()));
    }
    static boolean waiting(ServerPlayer player, ResourceLocation questId) {
        return routing(player, questId) && WAITING.contains(player.getUUID());
    }
    static String prompt(ServerPlayer player, ResourceLocation questId) {
        // Waiting wins over any selected endpoint; with neither, the prompt is null.
        if (waiting(player, questId)) return "@megacore.translate:quest.megacore.portal.waiting";
        var selected = selected(player, questId);
        return selected == null ? null
                : selected.role() == PortalEndpointRole.ENTRY
                ? "@megacore.translate:quest.megacore.portal.enter"
                : "@megacore.translate:quest.megacore.portal.exit";
    }
    static void publishCurrent(ServerPlayer player) {
        var trackedId = QuestProgress.trackedQuestId(player);
        var definition = trackedId == null ? null
                : QuestRepository.get(trackedId).orElse(null);
        // No tracked quest, an unknown id or a quest that is not ACTIVE clears anything published
        // earlier.
        if (definition == null
                || QuestProgress.status(player, trackedId) != QuestStatus.ACTIVE) {
            clearPublished(player);
            return;
        }
        // Quests with a registered route go through route resolution; all others fall back to the
        // stored endpoint and policy selection.
        QuestPortalEndpoint selected; if (QuestPortalRouteRegistry.forQuest(trackedId) != null) {
            var navigation = QuestPortalRouteService.resolve(player, definition);
            selected = navigation == null ? null : navigation.endpoint();
            // A route that resolves but yields no endpoint means "wait": the quest stays published
            // with no endpoint, so routing and waiting both report true.
            if (navigation != null && selected == null) {
                // Set.add returns true only on entry to the waiting state, so the log line appears
                // once per waiting period rather than every fifth tick.
                if (WAITING.add(player.getUUID()))
                    MegaCore.LOGGER.info("Quest portal waiting quest={} player={} step={} dimension={}",
                            trackedId, player.getUUID(), navigation.step(), player.level().dimension().location());
                SELECTED.remove(player.getUUID());
                PUBLISHED.put(player.getUUID(), trackedId);
                QuestGuidanceService.publishPortalWaiting(player, trackedId);
                return;
            }
        } else {
            boolean entryObjective = "enter_portal".equals(definition.objectiveType());
            var endpoint = QuestProgress.portalEndpoint(player, trackedId).orElse(null);
            boolean materialized = endpoint != null
                    && QuestPortalEndpointService.isStillMaterialized(player, endpoint);
            // The policy may ask to rebuild a missing entry endpoint at the tracked target; on
            // success the endpoint is re-read from progress and treated as materialized.
            if (QuestPortalEndpointPolicy.shouldRecoverEntry(
                    endpoint, entryObjective, definition.objectivePortal(), materialized)) {
                var trackedTarget = QuestProgress.target(player, trackedId).orElse(null);
                if (trackedTarget != null && QuestPortalEndpointService.materialized(player, trackedId,
                        PortalEndpointRole.ENTRY, definition.objectivePortal(), trackedTarget)) {
                    endpoint = QuestProgress.portalEndpoint(player, trackedId).orElse(null);
                    materialized = endpoint != null;
                }
            }
            // Only an endpoint still present in the world has its presentation refreshed.
            if (endpoint != null && materialized) endpoint =
                    QuestPortalEndpointService.refreshPresentation(player, trackedId, endpoint);
            selected = QuestPortalEndpointPolicy.select(endpoint, entryObjective,
                    definition.objectivePortal(), QuestService.isExitStage(player, definition),
                    player.level().dimension().location(), materialized).orElse(null);
        }
        if (selected == null) {
            clearPublished(player);
            return;
        }
        // A missing page falls back to the accent colour 0xFFFFD84A.
        var color = QuestPageRepository.get(definition.pageId())
                .map(QuestPageDefinition::accentColor).orElse(0xFFFFD84A);
        var prompt = selected.role() == PortalEndpointRole.ENTRY
                ? "@megacore.translate:quest.megacore.portal.enter"
                : "@megacore.translate:quest.megacore.portal.exit";
        // A chosen endpoint ends any waiting state before the new selection is stored and shown.
        WAITING.remove(player.getUUID());
        SELECTED.put(player.getUUID(), selected);
        PUBLISHED.put(player.getUUID(), trackedId);
        QuestBlockTargetService.showPortalBlock(player, trackedId, selected,
                PORTAL_ICON, color, prompt, prompt);
    }

    private static void clearPublished(ServerPlayer player) {
        WAITING.remove(player.getUUID());
        SELECTED.remove(player.getUUID());
        // Guidance is cleared only when a quest was actually published, so repeated clears on
        // later ticks make no extra call.
        var previous = PUBLISHED.remove(player.getUUID());
        if (previous != null) QuestGuidanceService.clearPortalIntent(player);
    }

    /**
     * Unlike clearPublished, no guidance call is made; only the stored state is dropped.
     */
    static void forget(UUID playerId) {
        LAST_TICK_STATE.remove(playerId);
        WAITING.remove(playerId);
        PUBLISHED.remove(playerId); SELECTED.remove(playerId);
    }

    static void reset() {
        LAST_TICK_STATE.clear();
        WAITING.clear(); PUBLISHED.clear(); SELECTED.clear();
    }
}
