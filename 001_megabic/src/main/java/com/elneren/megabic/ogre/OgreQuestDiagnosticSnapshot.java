/*
 * Holds one immutable snapshot of a player's ogre quest state at a named point: player and
 * correlation identity, per-stage states, bindings, passage and parley flags, the canonical
 * outpost, the expected successor and a reason code. from() builds it by combining the trace
 * context with the state machine state. The quest series is derived from the most relevant stage,
 * which snapshotSeriesStage picks.
 */
package com.elneren.megabic.ogre;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

record OgreQuestDiagnosticSnapshot(
        OgreQuestDiagnosticSnapshot.Point point,
        UUID playerId,
        String playerName,
        String correlation,
        ResourceLocation questSeries,
        Map<OgreQuestStage, OgreQuestStateMachine.StageState> stages,
        boolean captainBound,
        boolean merchantBound,
        boolean safePassage,
        boolean parleyIntact,
        UUID captainId,
        UUID merchantId,
        ResourceLocation canonicalOutpostId,
        ResourceLocation canonicalOutpostDimension,
        OgreQuestStage expectedSuccessor,
        OgreQuestTransition.ReasonCode reasonCode,
        String release,
        String version) {

    /**
     * The stages are copied into an EnumMap and wrapped as unmodifiable. Later changes to the
     * caller's map therefore do not show, and iteration follows the enum's declaration order. A
     * null stages map throws from putAll.
     */
    OgreQuestDiagnosticSnapshot {
        EnumMap<OgreQuestStage, OgreQuestStateMachine.StageState> copy = new EnumMap<>(OgreQuestStage.class);
        copy.putAll(stages);
        stages = Collections.unmodifiableMap(copy);
    }

    /**
     * The passage and parley flags, the successor and the reason come from the caller. The
     * identities, release and version come from the context, and the stages and bindings come from
     * the state.
     */
    static OgreQuestDiagnosticSnapshot from(OgreQuestTraceContext context,
            OgreQuestStateMachine.State state,
            Point point,
            boolean safePassage,
            boolean parleyIntact,
            OgreQuestStage expectedSuccessor,
            OgreQuestTransition.ReasonCode reasonCode) {
        return new OgreQuestDiagnosticSnapshot(
                point,
                context.playerId(),
                context.playerName(),
                context.correlation(),
                OgreQuestTransitionEvent.seriesFor(snapshotSeriesStage(state, expectedSuccessor)),
                state.stages(),
                state.captainBound(),
                state.merchantBound(),
                safePassage,
                parleyIntact,
                context.captainId(),
                context.merchantId(),
                context.canonicalOutpostId(),
                context.canonicalOutpostDimension(),
                expectedSuccessor,
                reasonCode,
                context.release(),
                context.version());
    }

    /**
     * Priority: an explicit successor wins; otherwise the first stage in declaration order that is
     * ACTIVE or AVAILABLE; otherwise the last COMPLETED stage; otherwise NONE. Example: with the
     * first stage completed and the second available and no successor, the second is chosen.
     */
    private static OgreQuestStage snapshotSeriesStage(OgreQuestStateMachine.State state,
            OgreQuestStage expectedSuccessor) {
        if (expectedSuccessor != OgreQuestStage.NONE) {
            return expectedSuccessor;
        }
        for (OgreQuestStage stage : OgreQuestStage.values()) {
            if (state.stage(stage) == OgreQuestStateMachine.StageState.ACTIVE
                    || state.stage(stage) == OgreQuestStateMachine.StageState.AVAILABLE) {
                return stage;
            }
        }
        // The reverse scan picks the latest-declared completed stage, not the first.
        for (int index = OgreQuestStage.values().length - 1; index >= 0; index--) {
            OgreQuestStage stage = OgreQuestStage.values()[index];
            if (state.stage(stage) == OgreQuestStateMachine.StageState.COMPLETED) {
                return stage;
            }
        }
        return OgreQuestStage.NONE;
    }

    /**
     * Names the moment a snapshot was taken.
     */
    enum Point {
        LOGIN, RELOAD, OUTPOST_ARRIVAL, CAPTAIN_DIALOGUE, ANOMALY
    }
}
