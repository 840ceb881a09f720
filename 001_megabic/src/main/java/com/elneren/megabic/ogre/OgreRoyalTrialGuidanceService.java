/*
 * Turns the ogre king's native royal-trial state into quest waypoints, quest progress and trace
 * events for one player at a time. refresh looks for the king only when the royal defence quest is
 * active and the player is in the overworld. It lets OgreRoyalTrialGuidancePolicy pick an outcome,
 * traces what changed, and advances quest progress to what the trials credit. It then either
 * clears or publishes waypoints. refreshWorldTarget runs the same publish path with the quest
 * treated as active and tracked, and it saves and traces nothing. The completed-trial mask is
 * remembered in the quest's objective data, while the last mask and outcome per player live in
 * static maps that forget and reset empty.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

final class OgreRoyalTrialGuidanceService {
    /**
     * Key for the remembered completed-trial mask; it is read from quest objective data and also
     * copied between players' persistent data.
     */
    private static final String SAVED_MASK = "MegaBicOgreRoyalTrialMask";
    private static final ResourceLocation KING_MARKER_TEXTURE =
            ResourceLocation.parse("kingsandmonsters:textures/item/ogre_kings_crown.png");
    /**
     * ARGB colour shared by the per-trial markers and the king marker.
     */
    private static final int MARKER_COLOR = 0xFFFFC24B;
    /**
     * Last completed mask seen per player, with -1 for a refresh where no state could be read;
     * used only to find newly completed trials for tracing.
     */
    private static final Map<UUID, Integer> LAST_MASK = new HashMap<>();
    /**
     * Last policy outcome per player, so guidance trace events fire only when the outcome changes.
     */
    private static final Map<UUID, OgreRoyalTrialGuidancePolicy.Outcome> LAST_OUTCOME = new HashMap<>();

    private OgreRoyalTrialGuidanceService() {
    }

    /**
     * Shows a waypoint whatever the quest's status or tracking, and returns whether one was sent.
     * The state is read directly, so unlike refresh this neither saves the mask nor emits trace
     * events.
     */
    static boolean refreshWorldTarget(ServerPlayer player) {
        Entity king = player.serverLevel() == player.getServer().overworld() ? OgreKingQuestService.findKing(player.serverLevel()) : null;
        OgreRoyalTrialState nativeState = readState(king);
        OgreRoyalTrialGuidancePolicy.Decision decision = OgreRoyalTrialGuidancePolicy.evaluate(
                true,
                true,
                nativeState);
        return publishWorldTarget(player, king, nativeState, decision);
    }

    static void refresh(ServerPlayer player) {
        boolean active = QuestProgress.status(player, OgreRoadIntroIds.ROYAL_DEFENCE) == QuestStatus.ACTIVE;
        boolean tracked = OgreRoadIntroIds.ROYAL_DEFENCE.equals(QuestProgress.trackedQuestId(player));
        boolean fortDimension = player.serverLevel() == player.getServer().overworld();
        // The king is looked up only for an active quest in the overworld; otherwise nativeState
        // stays null and the policy decides without it.
        Entity king = active && fortDimension ? OgreKingQuestService.findKing(player.serverLevel()) : null;
        OgreRoyalTrialState nativeState = state(player, king);
        boolean insideFort = fortDimension && OgreKingQuestService.insideFort(player.getServer(), player.blockPosition());
        OgreRoyalTrialGuidancePolicy.Decision decision = OgreRoyalTrialGuidancePolicy.evaluate(active, tracked, nativeState);
        // Trace memory is updated on every refresh, even when guidance is cleared afterwards.
        traceNativeChanges(player, nativeState, decision.outcome(), insideFort);
        if (active && nativeState != null) {
            // Quest progress is advanced only from a freshly read state; if that finishes the
            // quest, the waypoints are removed instead of published.
            reconcileProgress(player, decision.creditableProgress());
            if (QuestProgress.status(player, OgreRoadIntroIds.ROYAL_DEFENCE) != QuestStatus.ACTIVE) {
                clear(player);
                return;
            }
        }
        // Waypoints from earlier refreshes are removed whenever the policy withholds guidance.
        if (!decision.publishGuidance()) {
            clear(player);
            return;
        }
        publishWorldTarget(player, king, nativeState, decision);
    }

    /**
     * Returns true only when a waypoint list was sent. A missing state, king target or fallback
     * target yields false and sends nothing, as does any outcome other than the three handled
     * here.
     */
    private static boolean publishWorldTarget(
            ServerPlayer player,
            @Nullable Entity king,
            @Nullable OgreRoyalTrialState nativeState,
            OgreRoyalTrialGuidancePolicy.Decision decision) {
        return switch (decision.outcome()) {
            case TRIAL_TARGETS -> {
                if (nativeState == null) {
                    yield false;
                }
                showTrialTargets(player, nativeState, decision.pending());
                yield true;
            }
            case WAITING_FOR_KING -> {
                // Prefers a point three blocks above the live king; with no king entity it uses
                // the target stored in the overworld's kingdom data, which may be null.
                QuestTarget target = king != null
                        ? target(player, king.blockPosition().above(3))
                        : OgreKingdomData.get(player.getServer().overworld()).kingTarget();
                if (target == null) {
                    yield false;
                }
                showKingTarget(player, target, "quest.megabic.ogre_king_04.trial.waiting");
                yield true;
            }
            case UNAVAILABLE -> {
                QuestTarget target = fallbackTarget(player);
                if (target == null) {
                    yield false;
                }
                showKingTarget(player, target, "quest.megabic.ogre_king_04.trial.unavailable");
                yield true;
            }
            default -> false;
        };
    }
    /**
     * Fires the completion trigger once per step between the quest's current progress and the
     * natively credited progress; for example, current 1 and native 3 give at most two triggers.
     * It stops early when the quest is no longer active or a trigger is not accepted, and it never
     * lowers progress.
     */
    private static void reconcileProgress(ServerPlayer player, int nativeProgress) {
        // The counter is local, so the quest's progress is read only once, before the loop.
        for (int current = QuestProgress.current(player, OgreRoadIntroIds.ROYAL_DEFENCE); current < nativeProgress; current++) {
            if (QuestProgress.status(player, OgreRoadIntroIds.ROYAL_DEFENCE) != QuestStatus.ACTIVE
                    || !QuestService.onExternalTrigger(player, OgreRoadIntroIds.COMPLETED_ROYAL_DEFENCE)) {
                return;
            }
        }
    }
    /**
     * Reads the trial state and, when one is available, ORs its mask into the saved mask, so a
     * trial once seen complete stays remembered even if a later native mask lacks it. Returns null
     * when there is no king or the read fails.
     */
    static OgreRoyalTrialState state(ServerPlayer player, Entity king) {
        OgreRoyalTrialState state = readState(king);
        if (state != null) {
            QuestProgress.objectiveData(player, OgreRoadIntroIds.ROYAL_DEFENCE)
                    .putInt(SAVED_MASK, rememberedMask(player) | state.completedMask());
        }
        return state;
    }

    @Nullable
    private static OgreRoyalTrialState readState(@Nullable Entity king) {
        if (king == null) {
            return null;
        }
        try {
            return KingsAndMonstersAdapter.royalTrialState(king);
        } catch (RuntimeException ignored) {
            // Adapter failures are treated as an unavailable trial state.
            return null;
        }
    }
    /**
     * Only the low three bits, one per trial kind, are returned.
     */
    static int rememberedMask(ServerPlayer player) {
        return QuestProgress.objectiveSnapshot(player, OgreRoadIntroIds.ROYAL_DEFENCE).getInt(SAVED_MASK) & 0b111;
    }
    /**
     * Publishes one marker per pending kind, one block above that trial's position, with the
     * kind's own texture and label; an empty pending list sends an empty waypoint list.
     */
    private static void showTrialTargets(ServerPlayer player, OgreRoyalTrialState state, List<OgreRoyalTrialState.Kind> pending) {
        List<QuestBlockTargetService.Waypoint> targets = pending.stream()
                .map(kind -> {
                    BlockPos position = state.position(kind);
                    return QuestBlockTargetService.Waypoint.objectiveMarker(
                            "royal_trial_" + kind.id(),
                            target(player, position.above()),
                            kind.markerTexture(),
                            MARKER_COLOR,
                            Component.translatable(kind.translationKey()));
                })
                .toList();
        QuestBlockTargetService.showWaypoints(player, OgreRoadIntroIds.ROYAL_DEFENCE, targets);
    }

    /**
     * Shows a single crown marker under the fixed id royal_trial_fallback, with the given label.
     */
    private static void showKingTarget(ServerPlayer player, QuestTarget position, String labelKey) {
        QuestBlockTargetService.showWaypoints(
                player,
                OgreRoadIntroIds.ROYAL_DEFENCE,
                List.of(QuestBlockTargetService.Waypoint.objectiveMarker(
                        "royal_trial_fallback",
                        position,
                        KING_MARKER_TEXTURE,
                        MARKER_COLOR,
                        Component.translatable(labelKey))));
    }

    /**
     * Places the target in the player's current dimension, whatever level the position came from.
     */
    private static QuestTarget target(ServerPlayer player, BlockPos position) {
        return new QuestTarget(
                player.serverLevel().dimension().location(),
                position.getX(),
                position.getY(),
                position.getZ());
    }

    /**
     * Points three blocks above the fort's primary anchor in the overworld. Failing that, it
     * points three blocks above the road-under-seal quest's target, and failing both it returns
     * null.
     */
    @Nullable
    private static QuestTarget fallbackTarget(ServerPlayer player) {
        BlockPos fort = OgreKingQuestService.fortAnchor(player.getServer(), LocationAnchorRole.PRIMARY);
        if (fort != null) {
            return new QuestTarget(player.getServer().overworld().dimension().location(), fort.getX(), fort.getY() + 3, fort.getZ());
        }
        return QuestProgress.target(player, OgreRoadIntroIds.ROAD_UNDER_SEAL)
                .map(target -> new QuestTarget(target.dimension(), target.x(), target.y() + 3, target.z()))
                .orElse(null);
    }

    /**
     * Emits one progress event for each trial whose bit is newly set. It then emits a guidance
     * event only when the outcome differs from the last one stored for this player.
     */
    private static void traceNativeChanges(ServerPlayer player, OgreRoyalTrialState state,
            OgreRoyalTrialGuidancePolicy.Outcome outcome, boolean insideFort) {
        UUID playerId = player.getUUID();
        // A null state is stored as -1, so the next readable state is compared against an empty
        // mask.
        Integer previousMask = LAST_MASK.put(playerId, state == null ? -1 : state.completedMask());
        OgreRoyalTrialGuidancePolicy.Outcome previousOutcome = LAST_OUTCOME.put(playerId, outcome);
        if (state != null) {
            // After a refresh with no state, or for a player not yet seen, every completed trial
            // is reported again. For example, known 0b001 and current 0b011 give 0b010, one BRUTE
            // event.
            int knownMask = previousMask == null || previousMask < 0 ? 0 : previousMask;
            int newlyCompleted = state.completedMask() & ~knownMask;
            for (OgreRoyalTrialState.Kind kind : OgreRoyalTrialState.Kind.values()) {
                if ((newlyCompleted & 1 << kind.ordinal()) != 0) {
                    OgreQuestTrace.emit(player, transition(OgreQuestTransition.Event.ROYAL_TRIAL_PROGRESS,
                            completionReason(kind), OgreQuestTransition.Result.APPLIED));
                }
            }
        }
        // A repeated outcome emits no guidance event.
        if (outcome == previousOutcome) {
            return;
        }
        // An unavailable state inside the fort is traced as an anomaly; outside the fort it is
        // traced as guidance to return there.
        if (outcome == OgreRoyalTrialGuidancePolicy.Outcome.UNAVAILABLE) {
            OgreQuestTrace.emit(player, transition(
                    insideFort
                            ? OgreQuestTransition.Event.TRANSITION_REJECTED
                            : OgreQuestTransition.Event.ROYAL_TRIAL_GUIDANCE,
                    insideFort
                            ? OgreQuestTransition.ReasonCode.ROYAL_TRIAL_STATE_UNAVAILABLE
                            : OgreQuestTransition.ReasonCode.ROYAL_TRIAL_RETURN_TO_FORT,
                    insideFort ? OgreQuestTransition.Result.ANOMALY : OgreQuestTransition.Result.NO_CHANGE));
        } else if (outcome == OgreRoyalTrialGuidancePolicy.Outcome.TRIAL_TARGETS) {
            OgreQuestTrace.emit(player, transition(OgreQuestTransition.Event.ROYAL_TRIAL_GUIDANCE,
                    OgreQuestTransition.ReasonCode.ROYAL_TRIAL_TARGETS_PUBLISHED, OgreQuestTransition.Result.NO_CHANGE));
        } else if (outcome == OgreRoyalTrialGuidancePolicy.Outcome.WAITING_FOR_KING) {
            OgreQuestTrace.emit(player, transition(OgreQuestTransition.Event.ROYAL_TRIAL_GUIDANCE,
                    OgreQuestTransition.ReasonCode.ROYAL_TRIALS_COMPLETE_AWAITING_KING, OgreQuestTransition.Result.NO_CHANGE));
        }
    }

    /**
     * Every royal trial event stays within the ROYAL_DEFENCE stage and names the king as its
     * source.
     */
    private static OgreQuestTransition transition(OgreQuestTransition.Event event,
            OgreQuestTransition.ReasonCode reason, OgreQuestTransition.Result result) {
        return new OgreQuestTransition(event, OgreQuestStage.ROYAL_DEFENCE, OgreQuestStage.ROYAL_DEFENCE,
                result, reason, OgreQuestTransition.Trigger.ROYAL_TRIAL, OgreQuestTransition.SourceRole.KING);
    }

    private static OgreQuestTransition.ReasonCode completionReason(OgreRoyalTrialState.Kind kind) {
        return switch (kind) {
            case MAGE -> OgreQuestTransition.ReasonCode.ROYAL_MAGE_TRIAL_COMPLETED;
            case BRUTE -> OgreQuestTransition.ReasonCode.ROYAL_BRUTE_TRIAL_COMPLETED;
            case CAPTAIN -> OgreQuestTransition.ReasonCode.ROYAL_CAPTAIN_TRIAL_COMPLETED;
        };
    }

    private static void clear(ServerPlayer player) {
        QuestBlockTargetService.clear(player, OgreRoadIntroIds.ROYAL_DEFENCE);
    }

    /**
     * Drops only the in-memory trace history; the saved mask in quest data stays.
     */
    static void forget(UUID playerId) {
        LAST_MASK.remove(playerId);
        LAST_OUTCOME.remove(playerId);
    }

    /**
     * Carries the mask over when a player entity is replaced, but only if the original's
     * persistent data holds the key.
     */
    static void copy(ServerPlayer original, ServerPlayer replacement) {
        if (original.getPersistentData().contains(SAVED_MASK)) {
            replacement.getPersistentData().putInt(SAVED_MASK, original.getPersistentData().getInt(SAVED_MASK));
        }
    }

    /**
     * Clears the trace history for all players.
     */
    static void reset() {
        LAST_MASK.clear();
        LAST_OUTCOME.clear();
    }

}
