/*
 * Runs the quest HUD pass in a fixed order. It draws the quest card first, then logs a diagnostic
 * line when the guidance state changes. Last it draws the block-target indicators, which receive
 * the card's result so they can avoid its bounds. lastDiagnosticState is shared between calls to
 * suppress repeated identical log lines.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.QuestSyncPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

public final class QuestGuidanceHudOverlay {
    /**
     * Key of the last logged state; empty means nothing is logged yet or the state was cleared.
     */
    private static String lastDiagnosticState = "";

    private QuestGuidanceHudOverlay() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        QuestHudOverlay.RenderResult card = QuestHudOverlay.render(graphics, deltaTracker);
        logChangedState(graphics, card);
        QuestBlockTargetHudOverlay.render(graphics, deltaTracker, card);
    }

    public static void resetDiagnosticState() {
        lastDiagnosticState = "";
    }

    private static void logChangedState(GuiGraphics graphics, QuestHudOverlay.RenderResult card) {
        QuestSyncPayload.Entry tracked = ClientQuestState.trackedQuest().orElse(null);
        // The route id is the guidance quest id only when the route policy finds one unambiguous
        // target among the visible ones; otherwise it is empty.
        String routeQuestId = QuestWorldTargetRoutePolicy.unambiguousTarget(
                ClientQuestGuidanceState.visibleBlockTargets()
        ).map(ignored -> ClientQuestGuidanceState.questId()).orElse("");
        // With nothing tracked and no route, the key is cleared, so the next appearance of either
        // logs again.
        if (tracked == null && routeQuestId.isBlank()) {
            lastDiagnosticState = "";
            return;
        }
        String trackedQuestId = tracked == null ? "<none>" : tracked.id();
        String state = trackedQuestId
                + "|" + routeQuestId
                + "|" + card.reason()
                + "|" + card.left() + "," + card.top() + "," + card.width() + "," + card.height()
                + "|" + graphics.guiWidth() + "x" + graphics.guiHeight();
        // Identical tracked id, route, card reason, card bounds and GUI size yield one log line,
        // not one per call.
        if (state.equals(lastDiagnosticState)) {
            return;
        }
        lastDiagnosticState = state;
        MegaCore.LOGGER.info(
                "Quest guidance post-pass: tracked={}, route={}, card={} at {},{} {}x{}, gui={}x{}",
                trackedQuestId,
                routeQuestId.isBlank() ? "<none>" : routeQuestId,
                card.reason(),
                card.left(),
                card.top(),
                card.width(),
                card.height(),
                graphics.guiWidth(),
                graphics.guiHeight()
        );
    }
}
