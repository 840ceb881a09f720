/*
 * Keeps a player's Ogre Road quest chain consistent by reading each stage from the quest system,
 * asking OgreQuestStateMachine which repairs or transitions should follow, applying them through
 * QuestActivationAuthority and QuestService, and reporting the results to OgreQuestTrace. The
 * entry points are event hooks. Login and rejoin run a full reconcile. Each tick compares the
 * player against the last recorded state and repairs linear gaps. The captain, merchant and
 * acceptance hooks predict an outcome, fire the quest trigger, then check the live state against
 * that prediction. OBSERVED holds the last state seen for each player and is shared by all hooks.
 * A missing or unexpected successor is reported as an anomaly transition, often with a diagnostic
 * snapshot, and the hook returns false or simply ends.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestCompletionIntent;
import com.elneren.megacore.quest.QuestCompletionResult;
import com.elneren.megacore.quest.QuestLifecycleState;
import com.elneren.megacore.quest.QuestMigrationAuthority;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Tracks and repairs continuity of the linear Ogre Road quest branch. */
final class OgreQuestContinuityService {
    /**
     * Quest id for each linear stage, ten in all. TERMINAL and NONE have no entry, so loops over
     * this map never visit them. Map.ofEntries gives no iteration order, so any loop over these
     * keys must not depend on stage order.
     */
    private static final Map<OgreQuestStage, ResourceLocation> QUEST_IDS = Map.ofEntries(
        Map.entry(OgreQuestStage.FIND_MERCHANT, OgreRoadIntroIds.FIND_MERCHANT),
        Map.entry(OgreQuestStage.FIND_OUTPOST, OgreRoadIntroIds.FIND_OUTPOST),
        Map.entry(OgreQuestStage.HEAR_TERMS, OgreRoadIntroIds.HEAR_TERMS),
        Map.entry(OgreQuestStage.RETURN_TO_MERCHANT, OgreRoadIntroIds.RETURN_TO_MERCHANT),
        Map.entry(OgreQuestStage.ROYAL_TOLL, OgreRoadIntroIds.ROYAL_TOLL),
        Map.entry(OgreQuestStage.ROAD_UNDER_SEAL, OgreRoadIntroIds.ROAD_UNDER_SEAL),
        Map.entry(OgreQuestStage.BEHIND_WALL, OgreRoadIntroIds.BEHIND_OGRE_WALL),
        Map.entry(OgreQuestStage.ROYAL_DEFENCE, OgreRoadIntroIds.ROYAL_DEFENCE),
        Map.entry(OgreQuestStage.PRICE_OF_THRONE, OgreRoadIntroIds.PRICE_OF_THRONE),
        Map.entry(OgreQuestStage.AFTER_CROWN, OgreRoadIntroIds.AFTER_CROWN)
    );

    /**
     * Last state each player was seen in, keyed by UUID. onTick diffs the live state against it. A
     * hook that records its own result here stops the next tick from tracing that change again.
     * onLogout removes the entry. ConcurrentHashMap allows access without external locking.
     */
    private static final Map<UUID, OgreQuestStateMachine.State> OBSERVED = new ConcurrentHashMap<>();

    private OgreQuestContinuityService() {}

    /**
     * Both hooks run the same reconcile and differ only in the snapshot point and trigger they
     * record, LOGIN versus RELOAD.
     */
    static void onLogin(ServerPlayer player) {
        reconcileLogin(player, OgreQuestDiagnosticSnapshot.Point.LOGIN, OgreQuestTransition.Trigger.LOGIN);
    }

    static void onRejoin(ServerPlayer player) {
        reconcileLogin(player, OgreQuestDiagnosticSnapshot.Point.RELOAD, OgreQuestTransition.Trigger.RELOAD);
    }

    private static void reconcileLogin(
        ServerPlayer player,
        OgreQuestDiagnosticSnapshot.Point point,
        OgreQuestTransition.Trigger trigger
    ) {
        OgreQuestStateMachine.State before = state(player);
        OgreQuestStateMachine.Outcome outcome = OgreQuestStateMachine.reload(before);
        // apply returns true only when every action succeeded, and also for an empty list.
        // Transitions are therefore traced only when nothing failed; each failure has already
        // emitted its own anomaly inside apply.
        boolean applied = apply(player, outcome.actions());
        OgreQuestStateMachine.State after = state(player);
        if (applied) {
            // NO_CHANGE entries are dropped so the trace holds only real transitions.
            OgreQuestTrace.emit(player, outcome.transitions().stream()
                .filter(transition -> transition.result() != OgreQuestTransition.Result.NO_CHANGE)
                .toList());
        }
        // Verification and the snapshot use the re-read state, so they report what the quest
        // system holds after repair, not what reload predicted.
        verifyExpectedSuccessor(player, after, trigger);
        OgreQuestTrace.snapshot(
            player,
            after,
            point,
            expectedSuccessor(after),
            successorReason(after)
        );
        // Recording here gives onTick a baseline, so changes made by this reconcile are not
        // reported again as an internal continuation.
        OBSERVED.put(player.getUUID(), after);
    }

    /**
     * Runs every tick but does work only when the live state differs from the stored one. With no
     * stored entry, before the first reconcile or after logout, it just records the current state,
     * so a first observation never triggers repair or tracing.
     */
    static void onTick(ServerPlayer player) {
        OgreQuestStateMachine.State current = state(player);
        OgreQuestStateMachine.State previous = OBSERVED.get(player.getUUID());
        if (previous != null && !previous.equals(current)) {
            OgreQuestStateMachine.Outcome repair = OgreQuestStateMachine.reload(current);
            // Merchant recovery is left out; this observer reconciles only linear continuity.
            List<OgreQuestStateMachine.Action> continuityActions = repair.actions().stream()
                .filter(action -> action != OgreQuestStateMachine.Action.RECOVER_MERCHANT)
                .toList();
            // The state is re-read only when every action succeeded. After a failure, current
            // keeps its pre-repair value, and that value becomes the stored baseline.
            if (!continuityActions.isEmpty() && apply(player, continuityActions))
                current = state(player);
            // Changes are measured from the stored state. A change made outside these hooks is
            // therefore traced in the same pass as any repair made here, all as a system
            // continuation.
            emitObservedChanges(
                player,
                previous,
                current,
                OgreQuestTransition.Trigger.INTERNAL_CONTINUATION,
                OgreQuestTransition.SourceRole.SYSTEM
            );
            verifyExpectedSuccessor(player, current, OgreQuestTransition.Trigger.INTERNAL_CONTINUATION);
        }
        OBSERVED.put(player.getUUID(), current);
    }

    /**
     * Diagnostic only: it takes a snapshot carrying the expected successor and its reason, and
     * changes no quest state.
     */
    static void onOutpostArrival(ServerPlayer player) {
        OgreQuestStateMachine.State current = state(player);
        OgreQuestTrace.snapshot(
            player,
            current,
            OgreQuestDiagnosticSnapshot.Point.OUTPOST_ARRIVAL,
            expectedSuccessor(current),
            successorReason(current)
        );
    }

    /**
     * Emits a fixed APPLIED record with FIND_OUTPOST at both ends. emitObservedChanges also calls
     * it when FIND_OUTPOST turns COMPLETED, just before the completion record.
     */
    static void onOutpostDiscovered(ServerPlayer player) {
        OgreQuestTrace.emit(player, new OgreQuestTransition(
            OgreQuestTransition.Event.OUTPOST_DISCOVERED,
            OgreQuestStage.FIND_OUTPOST,
            OgreQuestStage.FIND_OUTPOST,
            OgreQuestTransition.Result.APPLIED,
            OgreQuestTransition.ReasonCode.CANONICAL_OUTPOST_REACHED,
            OgreQuestTransition.Trigger.OUTPOST_ARRIVAL,
            OgreQuestTransition.SourceRole.SYSTEM
        ));
    }

    /**
     * Returns true when HEAR_TERMS was already completed, or when the trigger made HEAR_TERMS and
     * RETURN_TO_MERCHANT match the machine's prediction. Returns false on a predicted rejection or
     * a mismatch.
     */
    static boolean completeCaptainDialogue(ServerPlayer player) {
        // Reconcile pending continuity before handling the dialogue.
        reconcileBeforeInteraction(player);
        OgreQuestStateMachine.State before = state(player);
        // The prediction is computed from the reconciled state before any trigger fires. The same
        // Outcome supplies both the rejection gate and the transitions traced on success.
        OgreQuestStateMachine.Outcome expected = OgreQuestStateMachine.captainDialogue(before, true);
        // Any REJECTED transition in the prediction stops here without firing the quest trigger.
        // The snapshot names RETURN_TO_MERCHANT as the blocked successor.
        if (expected.transitions().stream().anyMatch(transition -> transition.result() == OgreQuestTransition.Result.REJECTED)) {
            OgreQuestTrace.emit(player, expected.transitions());
            OgreQuestTrace.snapshot(
                player,
                before,
                OgreQuestDiagnosticSnapshot.Point.ANOMALY,
                OgreQuestStage.RETURN_TO_MERCHANT,
                OgreQuestTransition.ReasonCode.HEAR_TERMS_NOT_ACTIVE
            );
            return false;
        }
        // A repeat talk after HEAR_TERMS is done fires nothing and still returns true, so the
        // dialogue stays usable without changing state.
        if (before.stage(OgreQuestStage.HEAR_TERMS) == OgreQuestStateMachine.StageState.COMPLETED) {
            OgreQuestTrace.emit(player, expected.transitions());
            OgreQuestTrace.snapshot(
                player,
                before,
                OgreQuestDiagnosticSnapshot.Point.CAPTAIN_DIALOGUE,
                OgreQuestStage.RETURN_TO_MERCHANT,
                OgreQuestTransition.ReasonCode.REPEAT_DIALOGUE_NO_STATE_CHANGE
            );
            return true;
        }

        boolean progressed = QuestService.onExternalTrigger(player, OgreRoadIntroIds.HEARD_OGRE_TERMS);
        OgreQuestStateMachine.State after = state(player);
        // Both the trigger result and the two checked stages must agree. For example, if
        // progressed is true but RETURN_TO_MERCHANT differs from the predicted state, the result
        // is an anomaly and false.
        boolean complete = progressed && matchesExpectedState(
            after,
            expected.state(),
            OgreQuestStage.HEAR_TERMS,
            OgreQuestStage.RETURN_TO_MERCHANT
        );
        if (complete) {
            OgreQuestTrace.emit(player, expected.transitions());
            // OBSERVED is updated only on success. After a mismatch, the next tick compares
            // against the older entry and reports whatever did change.
            OBSERVED.put(player.getUUID(), after);
        } else {
            anomaly(
                player,
                OgreQuestStage.HEAR_TERMS,
                OgreQuestStage.RETURN_TO_MERCHANT,
                OgreQuestTransition.Trigger.CAPTAIN_DIALOGUE,
                OgreQuestTransition.SourceRole.OUTPOST_LEADER,
                OgreQuestTransition.ReasonCode.EXPECTED_SUCCESSOR_NOT_ACTIVATED
            );
        }
        OgreQuestTrace.snapshot(
            player,
            after,
            complete ? OgreQuestDiagnosticSnapshot.Point.CAPTAIN_DIALOGUE
                : OgreQuestDiagnosticSnapshot.Point.ANOMALY,
            OgreQuestStage.RETURN_TO_MERCHANT,
            complete
                ? OgreQuestTransition.ReasonCode.RETURN_OBJECTIVE_ACTIVATED
                : OgreQuestTransition.ReasonCode.EXPECTED_SUCCESSOR_NOT_ACTIVATED
        );
        return complete;
    }

    /**
     * Fires TALKED_TO_MERCHANT only while FIND_MERCHANT is active. If RETURN_TO_MERCHANT is active
     * afterwards, it fires the return trigger and checks that trigger against the machine's
     * prediction.
     */
    static void onMerchantConversationStarted(ServerPlayer player) {
        reconcileBeforeInteraction(player);
        OgreQuestStateMachine.State before = state(player);
        // The conversation counts only while FIND_MERCHANT is active.
        if (before.stage(OgreQuestStage.FIND_MERCHANT) == OgreQuestStateMachine.StageState.ACTIVE)
            QuestService.onExternalTrigger(player, OgreRoadIntroIds.TALKED_TO_MERCHANT);

        // Read again after the first trigger so the return branch sees its effect.
        OgreQuestStateMachine.State middle = state(player);
        if (middle.stage(OgreQuestStage.RETURN_TO_MERCHANT) == OgreQuestStateMachine.StageState.ACTIVE) {
            OgreQuestStateMachine.Outcome expected = OgreQuestStateMachine.merchantDialogue(middle, true);
            // The trigger's boolean result is not checked here. Success is judged only by
            // RETURN_TO_MERCHANT and ROYAL_TOLL matching the prediction.
            QuestService.onExternalTrigger(player, OgreRoadIntroIds.RETURNED_TO_OGRE_MERCHANT);
            OgreQuestStateMachine.State after = state(player);
            if (matchesExpectedState(
                after,
                expected.state(),
                OgreQuestStage.RETURN_TO_MERCHANT,
                OgreQuestStage.ROYAL_TOLL
            )) {
                OgreQuestTrace.emit(player, expected.transitions());
                OBSERVED.put(player.getUUID(), after);
            } else {
                anomaly(
                    player,
                    OgreQuestStage.RETURN_TO_MERCHANT,
                    OgreQuestStage.ROYAL_TOLL,
                    OgreQuestTransition.Trigger.MERCHANT_DIALOGUE,
                    OgreQuestTransition.SourceRole.MERCHANT,
                    OgreQuestTransition.ReasonCode.EXPECTED_SUCCESSOR_NOT_ACTIVATED
                );
            }
            // The early return skips emitObservedChanges, so a change made by the first trigger in
            // this same call is not traced by this branch.
            return;
        }

        OgreQuestStateMachine.State after = state(player);
        // Differences are traced and recorded only when something changed. Because before was read
        // after the reconcile, the reconcile's own changes are not part of this diff.
        if (!before.equals(after)) {
            emitObservedChanges(
                player,
                before,
                after,
                OgreQuestTransition.Trigger.MERCHANT_DIALOGUE,
                OgreQuestTransition.SourceRole.MERCHANT
            );
            OBSERVED.put(player.getUUID(), after);
        }
    }

    /**
     * Explicit NPC acceptance with no reconcile and no prediction. Success needs both the
     * authority's result and FIND_OUTPOST reading ACTIVE afterwards.
     */
    static boolean acceptFindOutpost(ServerPlayer player) {
        OgreQuestStateMachine.State before = state(player);
        boolean accepted = QuestActivationAuthority.activate(
            player,
            new QuestActivationIntent.Npc(
                OgreRoadIntroIds.FIND_OUTPOST,
                OgreRoadIntroIds.MERCHANT_ROLE
            )
        );
        OgreQuestStateMachine.State after = state(player);
        if (accepted && after.stage(OgreQuestStage.FIND_OUTPOST) == OgreQuestStateMachine.StageState.ACTIVE) {
            OgreQuestTrace.emit(player, new OgreQuestTransition(
                OgreQuestTransition.Event.SUCCESSOR_ACTIVATION,
                OgreQuestStage.FIND_MERCHANT,
                OgreQuestStage.FIND_OUTPOST,
                OgreQuestTransition.Result.APPLIED,
                OgreQuestTransition.ReasonCode.FIND_OUTPOST_EXPLICITLY_ACCEPTED,
                OgreQuestTransition.Trigger.NPC_ACCEPTANCE,
                OgreQuestTransition.SourceRole.MERCHANT
            ));
            OBSERVED.put(player.getUUID(), after);
            return true;
        }
        // A partial change on failure is still recorded, so the next tick does not trace it as a
        // system continuation.
        if (!before.equals(after))
            OBSERVED.put(player.getUUID(), after);
        return false;
    }

    /**
     * Acceptance takes two steps, NPC activation of ROYAL_TOLL and then the RECEIVED_ROYAL_WRIT
     * trigger. The result is checked against the prediction on ROYAL_TOLL and ROAD_UNDER_SEAL.
     */
    static boolean acceptRoyalToll(ServerPlayer player) {
        OgreQuestStateMachine.State before = state(player);
        OgreQuestStateMachine.Outcome expected = OgreQuestStateMachine.acceptRoyalToll(before, true);
        // A predicted rejection is traced without a snapshot, unlike in the captain dialogue.
        if (expected.transitions().stream().anyMatch(transition -> transition.result() == OgreQuestTransition.Result.REJECTED)) {
            OgreQuestTrace.emit(player, expected.transitions());
            return false;
        }

        boolean activated = QuestActivationAuthority.activate(
            player,
            new QuestActivationIntent.Npc(
                OgreRoadIntroIds.ROYAL_TOLL,
                OgreRoadIntroIds.MERCHANT_ROLE
            )
        );
        // Activation must report success and also leave ROYAL_TOLL reading ACTIVE. Otherwise it
        // returns false with no trace or anomaly.
        if (!activated || QuestProgress.status(player, OgreRoadIntroIds.ROYAL_TOLL) != QuestStatus.ACTIVE)
            return false;

        boolean progressed = QuestService.onExternalTrigger(player, OgreRoadIntroIds.RECEIVED_ROYAL_WRIT);
        OgreQuestStateMachine.State after = state(player);
        boolean continued = progressed && matchesExpectedState(
            after,
            expected.state(),
            OgreQuestStage.ROYAL_TOLL,
            OgreQuestStage.ROAD_UNDER_SEAL
        );
        // On a mismatch, ROYAL_TOLL may stay active while OBSERVED is unchanged, so the next tick
        // reports that difference.
        if (continued) {
            OgreQuestTrace.emit(player, expected.transitions());
            OBSERVED.put(player.getUUID(), after);
        } else {
            anomaly(
                player,
                OgreQuestStage.ROYAL_TOLL,
                OgreQuestStage.ROAD_UNDER_SEAL,
                OgreQuestTransition.Trigger.NPC_ACCEPTANCE,
                OgreQuestTransition.SourceRole.MERCHANT,
                OgreQuestTransition.ReasonCode.EXPECTED_SUCCESSOR_NOT_ACTIVATED
            );
        }
        return continued;
    }

    /**
     * One flag picks the event, reason and trigger together. When recovered, all three are the
     * recovery variants; otherwise the binding is traced as an internal continuation. Both ends
     * stay RETURN_TO_MERCHANT.
     */
    static void onMerchantBound(ServerPlayer player, boolean recovered) {
        OgreQuestTrace.emit(player, new OgreQuestTransition(
            recovered
                ? OgreQuestTransition.Event.MERCHANT_RECOVERY
                : OgreQuestTransition.Event.MERCHANT_BINDING,
            OgreQuestStage.RETURN_TO_MERCHANT,
            OgreQuestStage.RETURN_TO_MERCHANT,
            OgreQuestTransition.Result.APPLIED,
            recovered
                ? OgreQuestTransition.ReasonCode.MERCHANT_SOURCE_RECOVERED
                : OgreQuestTransition.ReasonCode.MERCHANT_SOURCE_BOUND,
            recovered
                ? OgreQuestTransition.Trigger.MERCHANT_RECOVERY
                : OgreQuestTransition.Trigger.INTERNAL_CONTINUATION,
            OgreQuestTransition.SourceRole.MERCHANT
        ));
    }

    /**
     * Also called from emitObservedChanges when TERMINAL newly becomes COMPLETED.
     */
    static void onTerminalCompletion(ServerPlayer player) {
        OgreQuestTrace.emit(player, new OgreQuestTransition(
            OgreQuestTransition.Event.TERMINAL_COMPLETION,
            OgreQuestStage.AFTER_CROWN,
            OgreQuestStage.TERMINAL,
            OgreQuestTransition.Result.APPLIED,
            OgreQuestTransition.ReasonCode.TERMINAL_STATE_REACHED,
            OgreQuestTransition.Trigger.KING_OUTCOME,
            OgreQuestTransition.SourceRole.KING
        ));
    }

    /**
     * Until a login or tick records a new baseline, onTick does no repair for this player.
     */
    static void onLogout(ServerPlayer player) {
        OBSERVED.remove(player.getUUID());
        OgreQuestTrace.clearPlayer(player);
    }

    /**
     * Builds a fresh snapshot on every call by querying the quest system for each of the ten
     * mapped stages. TERMINAL has no quest id and is COMPLETED once AFTER_CROWN has ever
     * completed. NONE gets no entry. The two booleans record whether the leader and the merchant
     * lookups are non-null.
     */
    static OgreQuestStateMachine.State state(ServerPlayer player) {
        EnumMap<OgreQuestStage, OgreQuestStateMachine.StageState> stages = new EnumMap<>(OgreQuestStage.class);
        QUEST_IDS.forEach((stage, questId) -> stages.put(stage, stageState(player, questId)));
        stages.put(
            OgreQuestStage.TERMINAL,
            QuestProgress.everCompleted(player, OgreRoadIntroIds.AFTER_CROWN)
                ? OgreQuestStateMachine.StageState.COMPLETED
                : OgreQuestStateMachine.StageState.LOCKED
        );
        return new OgreQuestStateMachine.State(
            stages,
            OgreRoadIntroState.leader(player) != null,
            OgreRoadIntroState.merchant(player) != null
        );
    }

    /**
     * A quest the player holds maps COMPLETED and ACTIVE straight across and any other status to
     * LOCKED. A quest the player lacks is AVAILABLE only when its lifecycle says AVAILABLE,
     * otherwise LOCKED; for example, a startable but unstarted quest reads AVAILABLE.
     */
    private static OgreQuestStateMachine.StageState stageState(ServerPlayer player, ResourceLocation questId) {
        if (QuestProgress.hasQuest(player, questId)) {
            return QuestProgress.status(player, questId) == QuestStatus.COMPLETED
                ? OgreQuestStateMachine.StageState.COMPLETED
                : QuestProgress.status(player, questId) == QuestStatus.ACTIVE
                    ? OgreQuestStateMachine.StageState.ACTIVE
                    : OgreQuestStateMachine.StageState.LOCKED;
        }
        return QuestService.lifecycleState(player, questId) == QuestLifecycleState.AVAILABLE
            ? OgreQuestStateMachine.StageState.AVAILABLE
            : OgreQuestStateMachine.StageState.LOCKED;
    }

    /**
     * Same reload-and-apply as the login reconcile, without verification, snapshot or recording.
     * Its changes are not written to OBSERVED, so unless the caller records a later state, the
     * next onTick sees them as a difference and reports them.
     */
    private static void reconcileBeforeInteraction(ServerPlayer player) {
        OgreQuestStateMachine.Outcome outcome = OgreQuestStateMachine.reload(state(player));
        if (apply(player, outcome.actions()))
            OgreQuestTrace.emit(player, outcome.transitions().stream()
                .filter(transition -> transition.result() != OgreQuestTransition.Result.NO_CHANGE)
                .toList());
    }

    /**
     * Runs every action even after one fails, so one failure does not block later repairs. The
     * result is true only if all actions succeeded, and true for an empty list.
     */
    private static boolean apply(
        ServerPlayer player,
        List<OgreQuestStateMachine.Action> actions
    ) {
        boolean success = true;
        for (OgreQuestStateMachine.Action action : actions) {
            boolean applied = switch (action) {
                case ACTIVATE_HEAR_TERMS -> activate(
                    player,
                    OgreRoadIntroIds.HEAR_TERMS,
                    OgreRoadIntroIds.FIND_OUTPOST
                );
                // These actions need no quest call in this method and count as applied.
                case COMPLETE_HEAR_TERMS -> true;
                case ACTIVATE_RETURN_TO_MERCHANT -> activate(
                    player,
                    OgreRoadIntroIds.RETURN_TO_MERCHANT,
                    OgreRoadIntroIds.HEAR_TERMS
                );
                case COMPLETE_RETURN_TO_MERCHANT -> true;
                case RECOVER_MERCHANT -> true;
                case ACCEPT_ROYAL_TOLL -> true;
                case COMPLETE_RETURN_MIGRATION -> {
                    QuestCompletionResult completion = QuestService.completeQuest(
                        player,
                        new QuestCompletionIntent.Migration(
                            OgreRoadIntroIds.RETURN_TO_MERCHANT,
                            QuestMigrationAuthority.OGRE_RETURN_TO_MERCHANT_CONTINUITY
                        )
                    );
                    // ALREADY_COMPLETED counts as success, so repeating the migration on later
                    // reconciles is harmless.
                    yield completion == QuestCompletionResult.COMPLETED
                        || completion == QuestCompletionResult.ALREADY_COMPLETED;
                }
            };
            if (!applied) {
                success = false;
                // Each failed action emits its own anomaly from NONE. It names the successor
                // computed from the state at that moment, which reflects actions already applied
                // earlier in the loop.
                anomaly(
                    player,
                    OgreQuestStage.NONE,
                    expectedSuccessor(state(player)),
                    OgreQuestTransition.Trigger.MIGRATION,
                    OgreQuestTransition.SourceRole.SYSTEM,
                    OgreQuestTransition.ReasonCode.EXPECTED_SUCCESSOR_NOT_ACTIVATED
                );
            }
        }
        return success;
    }

    /**
     * Idempotent: a quest that is already active, or was ever completed, returns true without
     * calling the authority, so repeated reconciles never re-activate it. Otherwise activation is
     * an internal continuation naming the predecessor.
     */
    private static boolean activate(ServerPlayer player, ResourceLocation questId, ResourceLocation predecessor) {
        if (QuestProgress.status(player, questId) == QuestStatus.ACTIVE || QuestProgress.everCompleted(player, questId))
            return true;
        return QuestActivationAuthority.activate(
            player,
            new QuestActivationIntent.InternalContinuation(questId, predecessor)
        );
    }

    /**
     * Compares only the listed stages, so unrelated stages may differ; with no stages it returns
     * true. For example, checking HEAR_TERMS and RETURN_TO_MERCHANT passes when both actual values
     * equal the expected ones.
     */
    private static boolean matchesExpectedState(
        OgreQuestStateMachine.State actual,
        OgreQuestStateMachine.State expected,
        OgreQuestStage... stages
    ) {
        for (OgreQuestStage stage : stages) {
            if (actual.stage(stage) != expected.stage(stage))
                return false;
        }
        return true;
    }

    private static void emitObservedChanges(
        ServerPlayer player,
        OgreQuestStateMachine.State before,
        OgreQuestStateMachine.State after,
        OgreQuestTransition.Trigger trigger,
        OgreQuestTransition.SourceRole role
    ) {
        // Records for several changed stages come out in no fixed order, because the keys come
        // from Map.ofEntries.
        for (OgreQuestStage stage : QUEST_IDS.keySet()) {
            OgreQuestStateMachine.StageState oldState = before.stage(stage);
            OgreQuestStateMachine.StageState newState = after.stage(stage);
            if (oldState == newState)
                continue;
            if (stage == OgreQuestStage.FIND_OUTPOST && newState == OgreQuestStateMachine.StageState.COMPLETED)
                onOutpostDiscovered(player);
            OgreQuestTransition.Event event = eventFor(stage, oldState, newState);
            // A completed stage points at its next stage, and any other change points at the stage
            // itself. For example, HEAR_TERMS going from ACTIVE to COMPLETED gives event
            // CAPTAIN_DIALOGUE_COMPLETED, successor RETURN_TO_MERCHANT and reason
            // HEAR_TERMS_COMPLETED.
            OgreQuestStage successor = newState == OgreQuestStateMachine.StageState.COMPLETED
                ? nextStage(stage)
                : stage;
            OgreQuestTrace.emit(player, new OgreQuestTransition(
                event,
                stage,
                successor,
                OgreQuestTransition.Result.APPLIED,
                reasonFor(stage, newState),
                trigger,
                role
            ));
        }
        // TERMINAL is outside QUEST_IDS, so it is checked here and traced only when it newly
        // becomes COMPLETED.
        if (before.stage(OgreQuestStage.TERMINAL) != after.stage(OgreQuestStage.TERMINAL)
            && after.stage(OgreQuestStage.TERMINAL) == OgreQuestStateMachine.StageState.COMPLETED)
            onTerminalCompletion(player);
    }

    /**
     * The event is chosen from the stage and its new state. Any pair not matched, including a
     * stage becoming LOCKED, falls back to SUCCESSOR_ACTIVATION.
     */
    private static OgreQuestTransition.Event eventFor(
        OgreQuestStage stage,
        OgreQuestStateMachine.StageState oldState,
        OgreQuestStateMachine.StageState newState
    ) {
        if (stage == OgreQuestStage.FIND_OUTPOST && newState == OgreQuestStateMachine.StageState.COMPLETED)
            return OgreQuestTransition.Event.FIND_OUTPOST_COMPLETED;
        if (stage == OgreQuestStage.HEAR_TERMS && newState == OgreQuestStateMachine.StageState.ACTIVE)
            return OgreQuestTransition.Event.HEAR_TERMS_ACTIVATION;
        if (stage == OgreQuestStage.HEAR_TERMS && newState == OgreQuestStateMachine.StageState.COMPLETED)
            return OgreQuestTransition.Event.CAPTAIN_DIALOGUE_COMPLETED;
        if (stage == OgreQuestStage.RETURN_TO_MERCHANT && newState == OgreQuestStateMachine.StageState.COMPLETED)
            return OgreQuestTransition.Event.RETURN_TO_MERCHANT_COMPLETED;
        if (stage == OgreQuestStage.ROYAL_TOLL && newState == OgreQuestStateMachine.StageState.AVAILABLE)
            return OgreQuestTransition.Event.ROYAL_TOLL_AVAILABILITY;
        if (stage == OgreQuestStage.ROYAL_TOLL && newState == OgreQuestStateMachine.StageState.COMPLETED)
            return OgreQuestTransition.Event.ROYAL_TOLL_ACCEPTANCE;
        return OgreQuestTransition.Event.SUCCESSOR_ACTIVATION;
    }

    /**
     * Checks run in order. ROYAL_TOLL's two special cases come first, so a completed ROYAL_TOLL
     * never reaches the switch. Next comes RETURN_TO_MERCHANT becoming ACTIVE, then the per-stage
     * completion reasons, with INTERNAL_STAGE_COMPLETED for the later stages. Every other state,
     * LOCKED included, gives INTERNAL_SUCCESSOR_ACTIVATED.
     */
    static OgreQuestTransition.ReasonCode reasonFor(
        OgreQuestStage stage,
        OgreQuestStateMachine.StageState state
    ) {
        if (stage == OgreQuestStage.ROYAL_TOLL && state == OgreQuestStateMachine.StageState.AVAILABLE)
            return OgreQuestTransition.ReasonCode.ROYAL_TOLL_EXPLICITLY_AVAILABLE;
        if (stage == OgreQuestStage.ROYAL_TOLL && state == OgreQuestStateMachine.StageState.COMPLETED)
            return OgreQuestTransition.ReasonCode.ROYAL_TOLL_EXPLICITLY_ACCEPTED;
        if (stage == OgreQuestStage.RETURN_TO_MERCHANT && state == OgreQuestStateMachine.StageState.ACTIVE)
            return OgreQuestTransition.ReasonCode.RETURN_OBJECTIVE_ACTIVATED;
        if (state == OgreQuestStateMachine.StageState.COMPLETED) {
            return switch (stage) {
                case FIND_MERCHANT -> OgreQuestTransition.ReasonCode.FIND_MERCHANT_COMPLETED;
                case FIND_OUTPOST -> OgreQuestTransition.ReasonCode.CANONICAL_OUTPOST_REACHED;
                case HEAR_TERMS -> OgreQuestTransition.ReasonCode.HEAR_TERMS_COMPLETED;
                case RETURN_TO_MERCHANT -> OgreQuestTransition.ReasonCode.RETURN_OBJECTIVE_COMPLETED;
                case TERMINAL -> OgreQuestTransition.ReasonCode.TERMINAL_STATE_REACHED;
                default -> OgreQuestTransition.ReasonCode.INTERNAL_STAGE_COMPLETED;
            };
        }
        return OgreQuestTransition.ReasonCode.INTERNAL_SUCCESSOR_ACTIVATED;
    }

    /**
     * Because expectedSuccessor returns only a stage that is neither ACTIVE nor COMPLETED, any
     * result other than NONE leads to an anomaly plus an ANOMALY snapshot. The anomaly names the
     * preceding stage as its source.
     */
    private static void verifyExpectedSuccessor(
        ServerPlayer player,
        OgreQuestStateMachine.State state,
        OgreQuestTransition.Trigger trigger
    ) {
        OgreQuestStage expected = expectedSuccessor(state);
        if (expected == OgreQuestStage.NONE)
            return;
        OgreQuestStateMachine.StageState expectedState = state.stage(expected);
        if (expectedState != OgreQuestStateMachine.StageState.ACTIVE
            && expectedState != OgreQuestStateMachine.StageState.COMPLETED) {
            anomaly(
                player,
                previousStage(expected),
                expected,
                trigger,
                OgreQuestTransition.SourceRole.SYSTEM,
                OgreQuestTransition.ReasonCode.EXPECTED_SUCCESSOR_NOT_ACTIVATED
            );
            OgreQuestTrace.snapshot(
                player,
                state,
                OgreQuestDiagnosticSnapshot.Point.ANOMALY,
                expected,
                OgreQuestTransition.ReasonCode.EXPECTED_SUCCESSOR_NOT_ACTIVATED
            );
        }
    }

    /**
     * Returns the first listed successor left behind by a completed predecessor. For example, with
     * FIND_OUTPOST COMPLETED and HEAR_TERMS AVAILABLE it returns HEAR_TERMS, even if later gaps
     * exist. The steps FIND_MERCHANT to FIND_OUTPOST, RETURN_TO_MERCHANT to ROYAL_TOLL, and
     * AFTER_CROWN to TERMINAL are not listed, so gaps there never count.
     */
    private static OgreQuestStage expectedSuccessor(OgreQuestStateMachine.State state) {
        for (StagePair pair : List.of(
            new StagePair(OgreQuestStage.FIND_OUTPOST, OgreQuestStage.HEAR_TERMS),
            new StagePair(OgreQuestStage.HEAR_TERMS, OgreQuestStage.RETURN_TO_MERCHANT),
            new StagePair(OgreQuestStage.ROYAL_TOLL, OgreQuestStage.ROAD_UNDER_SEAL),
            new StagePair(OgreQuestStage.ROAD_UNDER_SEAL, OgreQuestStage.BEHIND_WALL),
            new StagePair(OgreQuestStage.BEHIND_WALL, OgreQuestStage.ROYAL_DEFENCE),
            new StagePair(OgreQuestStage.ROYAL_DEFENCE, OgreQuestStage.PRICE_OF_THRONE),
            new StagePair(OgreQuestStage.PRICE_OF_THRONE, OgreQuestStage.AFTER_CROWN)
        )) {
            OgreQuestStateMachine.StageState successor = state.stage(pair.to());
            if (state.stage(pair.from()) == OgreQuestStateMachine.StageState.COMPLETED
                && successor != OgreQuestStateMachine.StageState.ACTIVE
                && successor != OgreQuestStateMachine.StageState.COMPLETED)
                return pair.to();
        }
        return OgreQuestStage.NONE;
    }

    /**
     * In this class it feeds only snapshots. INTERNAL_SUCCESSOR_ACTIVATED here means no gap was
     * found, not that anything was activated.
     */
    private static OgreQuestTransition.ReasonCode successorReason(OgreQuestStateMachine.State state) {
        return expectedSuccessor(state) == OgreQuestStage.NONE
            ? OgreQuestTransition.ReasonCode.INTERNAL_SUCCESSOR_ACTIVATED
            : OgreQuestTransition.ReasonCode.EXPECTED_SUCCESSOR_NOT_ACTIVATED;
    }

    /**
     * NONE and TERMINAL map to NONE.
     */
    private static OgreQuestStage nextStage(OgreQuestStage stage) {
        return switch (stage) {
            case FIND_MERCHANT -> OgreQuestStage.FIND_OUTPOST;
            case FIND_OUTPOST -> OgreQuestStage.HEAR_TERMS;
            case HEAR_TERMS -> OgreQuestStage.RETURN_TO_MERCHANT;
            case RETURN_TO_MERCHANT -> OgreQuestStage.ROYAL_TOLL;
            case ROYAL_TOLL -> OgreQuestStage.ROAD_UNDER_SEAL;
            case ROAD_UNDER_SEAL -> OgreQuestStage.BEHIND_WALL;
            case BEHIND_WALL -> OgreQuestStage.ROYAL_DEFENCE;
            case ROYAL_DEFENCE -> OgreQuestStage.PRICE_OF_THRONE;
            case PRICE_OF_THRONE -> OgreQuestStage.AFTER_CROWN;
            case AFTER_CROWN -> OgreQuestStage.TERMINAL;
            default -> OgreQuestStage.NONE;
        };
    }

    /**
     * FIND_MERCHANT and NONE map to NONE. verifyExpectedSuccessor uses this mapping to name the
     * source stage of an anomaly.
     */
    private static OgreQuestStage previousStage(OgreQuestStage stage) {
        return switch (stage) {
            case FIND_OUTPOST -> OgreQuestStage.FIND_MERCHANT;
            case HEAR_TERMS -> OgreQuestStage.FIND_OUTPOST;
            case RETURN_TO_MERCHANT -> OgreQuestStage.HEAR_TERMS;
            case ROYAL_TOLL -> OgreQuestStage.RETURN_TO_MERCHANT;
            case ROAD_UNDER_SEAL -> OgreQuestStage.ROYAL_TOLL;
            case BEHIND_WALL -> OgreQuestStage.ROAD_UNDER_SEAL;
            case ROYAL_DEFENCE -> OgreQuestStage.BEHIND_WALL;
            case PRICE_OF_THRONE -> OgreQuestStage.ROYAL_DEFENCE;
            case AFTER_CROWN -> OgreQuestStage.PRICE_OF_THRONE;
            case TERMINAL -> OgreQuestStage.AFTER_CROWN;
            default -> OgreQuestStage.NONE;
        };
    }

    /**
     * All anomalies share the TRANSITION_REJECTED event and the ANOMALY result; only the stages,
     * trigger, role and reason vary.
     */
    private static void anomaly(
        ServerPlayer player,
        OgreQuestStage from,
        OgreQuestStage to,
        OgreQuestTransition.Trigger trigger,
        OgreQuestTransition.SourceRole role,
        OgreQuestTransition.ReasonCode reason
    ) {
        OgreQuestTrace.emit(player, new OgreQuestTransition(
            OgreQuestTransition.Event.TRANSITION_REJECTED,
            from,
            to,
            OgreQuestTransition.Result.ANOMALY,
            reason,
            trigger,
            role
        ));
    }

    /**
     * Ordered predecessor and successor pair walked by expectedSuccessor.
     */
    private record StagePair(OgreQuestStage from, OgreQuestStage to) {}
}
