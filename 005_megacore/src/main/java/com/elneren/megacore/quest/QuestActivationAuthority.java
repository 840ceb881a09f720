/*
 * Gates quest activation: each intent is evaluated against the published graph's rule, the quest
 * definition and the player's progress, and only an allowed decision reaches
 * QuestProgress.activateAuthorized with the private permit. Public entry points first assert that
 * provider progress mutation is allowed, while successor activation and continuation
 * reconciliation skip that assertion, activate without synchronization and then track the quests
 * that resolveImmediatelySatisfiedActivation accepted. The graph is replaced wholesale by publish,
 * and any call that needs it before then throws IllegalStateException.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.party.PartyContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Converts typed activation intents into quest progress.
 */
public final class QuestActivationAuthority {
    /**
     * Permit's constructor is private and this is the only instance created, so ownsPermit's
     * identity check accepts nothing else.
     */
    private static final Permit PERMIT = new Permit();
    /**
     * Volatile so a graph published on one thread is seen by reads on another; it stays null until
     * publish is called.
     */
    private static volatile QuestActivationGraph graph;

    private QuestActivationAuthority() {
    }

    static void publish(QuestActivationGraph candidate) {
        graph = candidate;
    }

    public static boolean activate(ServerPlayer player, QuestActivationIntent intent) {
        QuestTargetingService.assertProviderProgressMutationAllowed(player,
                "QuestActivationAuthority.activate");
        return activate(player, intent, true);
    }

    public static boolean canActivate(ServerPlayer player, QuestActivationIntent intent) {
        // Previews with executing=false, which skips the NPC dispatch check and activates nothing.
        return evaluate(player, intent, false).allowed();
    }

    public static List<ServerPlayer> activateForOnlineParty(
            ServerPlayer actor,
            QuestActivationIntent.Npc intent) {
        QuestTargetingService.assertProviderProgressMutationAllowed(actor,
                "QuestActivationAuthority.activateForOnlineParty");
        QuestDefinition definition = QuestRepository.get(intent.questId()).orElse(null);
        // Returns at most the actor, and a denial in this pre-check returns empty without the
        // warning that the private activate would log.
        if (definition == null
                || !definition.supportsPartyNpcActions()
                || !evaluate(actor, intent, true).allowed()) {
            return List.of();
        }
        return activate(actor, intent, true) ? List.of(actor) : List.of();
    }

    static List<QuestDefinition> activateInternalSuccessors(
            ServerPlayer player,
            ResourceLocation completedQuestId) {
        QuestActivationGraph snapshot = requireGraph();
        List<QuestDefinition> activated = new ArrayList<>();
        // Each successor gets a continuation intent naming the completed quest and is activated
        // with synchronize=false; a denied successor is logged and skipped.
        for (ResourceLocation successorId : snapshot.successors(completedQuestId)) {
            QuestActivationIntent intent = new QuestActivationIntent.InternalContinuation(
                    successorId,
                    completedQuestId);
            if (!activate(player, intent, false)) {
                continue;
            }
            QuestDefinition definition = QuestRepository.get(successorId).orElse(null);
            // Only quests accepted by resolveImmediatelySatisfiedActivation are tracked and
            // returned.
            if (definition != null
                    && QuestService.resolveImmediatelySatisfiedActivation(player, definition)) {
                activated.add(definition);
            }
        }
        QuestService.trackActivatedQuests(player, activated);
        return List.copyOf(activated);
    }

    static List<QuestDefinition> reconcileInternalContinuations(ServerPlayer player) {
        QuestActivationGraph snapshot = requireGraph();
        Set<ResourceLocation> activatedIds = new LinkedHashSet<>();
        // Passes repeat while the previous one activated something, capped at the rule count plus
        // one; e.g. 4 rules allow at most 5 passes.
        int remainingPasses = snapshot.rules().size() + 1;
        boolean changed;
        do {
            changed = false;
            for (QuestActivationRule rule : snapshot.rules()) {
                // Only quests the player lacks, or holds with status LOCKED, are considered.
                if (QuestProgress.hasQuest(player, rule.questId())
                        && QuestProgress.status(player, rule.questId()) != QuestStatus.LOCKED) {
                    continue;
                }
                // Uses the first ever-completed predecessor in rule order, ignoring any that
                // isSyntheticTestStagePrerequisite reports for this player.
                ResourceLocation completedPredecessor = rule.internalPredecessors().stream()
                        .filter(predecessor -> QuestProgress.everCompleted(player, predecessor))
                        .filter(predecessor -> !QuestProgress.isSyntheticTestStagePrerequisite(
                                player,
                                predecessor))
                        .findFirst()
                        .orElse(null);
                if (completedPredecessor == null || !activate(
                        player,
                        new QuestActivationIntent.InternalContinuation(
                                rule.questId(),
                                completedPredecessor),
                        false)) {
                    continue;
                }
                changed = true;
                QuestDefinition definition = QuestRepository.get(rule.questId()).orElse(null);
                if (definition != null
                        && QuestService.resolveImmediatelySatisfiedActivation(player, definition)) {
                    activatedIds.add(rule.questId());
                }
            }
            remainingPasses--;
        } while (changed && remainingPasses > 0);
        // The LinkedHashSet keeps a quest accepted in several passes once, in first-accepted
        // order, and ids missing from the repository are dropped.
        List<QuestDefinition> activated = activatedIds.stream()
                .map(QuestRepository::get)
                .flatMap(Optional::stream)
                .toList();
        QuestService.trackActivatedQuests(player, activated);
        return activated;
    }

    static QuestActivationGraph graph() {
        return requireGraph();
    }

    private static boolean activate(
            ServerPlayer player,
            QuestActivationIntent intent,
            boolean synchronize) {
        // Evaluation always repeats here with executing=true, so an NPC intent must have been
        // authorized by NpcInteractionService.
        QuestActivationPolicy.Decision decision = evaluate(player, intent, true);
        if (!decision.allowed()) {
            MegaCore.LOGGER.warn(
                    "Denied quest activation {} via {} for {}: {}",
                    intent.questId(),
                    intent.getClass().getSimpleName(),
                    player.getGameProfile().getName(),
                    decision.reason());
            return false;
        }
        // evaluate denies when the definition is missing, so this lookup expects the quest to
        // still be present.
        QuestDefinition definition = QuestRepository.get(intent.questId()).orElseThrow();
        PartyContext.register(player);
        // decision.restart() comes from QuestActivationPolicy, and PERMIT marks the call as made
        // by this class.
        QuestProgress.activateAuthorized(player, intent.questId(), decision.restart(), PERMIT);
        QuestService.onQuestActivated(player, definition, intent, synchronize);
        return true;
    }

    private static QuestActivationPolicy.Decision evaluate(
            ServerPlayer player,
            QuestActivationIntent intent,
            boolean executing) {
        QuestActivationRule rule = requireGraph().rule(intent.questId()).orElse(null);
        QuestDefinition definition = QuestRepository.get(intent.questId()).orElse(null);
        // Missing either the graph rule or the definition denies before any player state is read.
        if (rule == null || definition == null) {
            return new QuestActivationPolicy.Decision(false, false, "unknown_quest_or_rule");
        }
        String physicalTargetBlock = QuestService.physicalTargetActivationBlockReason(
                player,
                definition);
        if (!physicalTargetBlock.isBlank()) {
            return new QuestActivationPolicy.Decision(false, false, physicalTargetBlock);
        }
        if (executing
                && intent instanceof QuestActivationIntent.Npc npc
                && !NpcInteractionService.authorizesQuestActivation(player, npc.npcRoleId())) {
            // An executing NPC activation needs the NPC interaction to have authorized it.
            return new QuestActivationPolicy.Decision(
                    false,
                    false,
                    "npc_action_not_dispatched");
        }
        // Only an InternalContinuation whose named predecessor the player has ever completed
        // contributes a predecessor; other intents pass an empty set.
        Set<ResourceLocation> completedPredecessors = new LinkedHashSet<>();
        if (intent instanceof QuestActivationIntent.InternalContinuation internal
                && QuestProgress.everCompleted(player, internal.predecessorId())) {
            completedPredecessors.add(internal.predecessorId());
        }
        // Test stages need both a test administrator and a matching stage manifest entry.
        boolean testAuthorized = intent instanceof QuestActivationIntent.TestStage test
                && (isTestAdministrator(player)
                && QuestTestStageRepository.authorizes(test.act(), test.stage(), test.questId()));
        PlayerClass requiredClass = definition.requiredClass();
        // Party-progress quests and quests with no required class are open to everyone; otherwise
        // the required class must equal the player's tutorialSchool.
        boolean eligible = definition.usesPartyProgressRuntime()
                || requiredClass == PlayerClass.NONE
                || requiredClass == ClassService.tutorialSchool(player);
        // Only the State is built here; the verdict, restart flag and reason come from
        // QuestActivationPolicy.decide.
        return QuestActivationPolicy.decide(
                rule,
                intent,
                new QuestActivationPolicy.State(
                        eligible,
                        QuestProgress.hasQuest(player, definition.id()),
                        QuestProgress.status(player, definition.id()),
                        QuestService.prerequisiteSatisfied(player, definition),
                        QuestActivationReadiness.isSatisfied(player, definition),
                        completedPredecessors,
                        testAuthorized));
    }

    private static boolean isTestAdministrator(ServerPlayer player) {
        // Singleplayer hosts count as test administrators even without operator permission.
        return player.getServer().isSingleplayer()
                || player.createCommandSourceStack().hasPermission(2);
    }

    private static QuestActivationGraph requireGraph() {
        // Reads the volatile field once so the null check and the returned value see the same
        // graph.
        QuestActivationGraph snapshot = graph;
        if (snapshot == null) {
            throw new IllegalStateException("Quest activation graph has not been published");
        }
        return snapshot;
    }

    static boolean ownsPermit(Permit candidate) {
        return candidate == PERMIT;
    }

    static final class Permit {
        private Permit() {
        }
    }
}
