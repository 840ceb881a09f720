/*
 * Drives the mine foreman NPC: which quest marker it shows, which dialogue it opens, and how
 * dialogue choices become quest acceptance or turn-in. Play moves from the arrival quest to the
 * one-time Old Iron clear contract and then to repeatable clear contracts for the other authored
 * mines. Options carry string choice ids such as "accept_clear:<path>", which handleChoice parses
 * back into a mine. handleQuestAction maps quest-id actions onto those same choice ids, so both
 * entry points share one path. Accepting and turning in act for the actor's online party and
 * synchronize each member's mine progress.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcDialogueTopics;
import com.elneren.megacore.npc.NpcQuestActions;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcWorkAnimation;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MineForemanNpcRole implements NpcRole {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("megamining", "mine_foreman");
    public static final ResourceLocation MEET_QUEST = ResourceLocation.fromNamespaceAndPath("megamining", "old_iron_mine");
    /**
     * The Old Iron clear quest is offered only until it has ever been completed, unlike the
     * repeatable contracts of the other mines.
     */
    public static final ResourceLocation OLD_IRON_CLEAR_QUEST = ResourceLocation.fromNamespaceAndPath("megamining", "clear_old_iron_mine");

    public ResourceLocation id() { return ID; }
    public String nameKey() { return "npc.megamining.mine_foreman"; }
    public int accentColor() { return 0x9B7653; }
    public ItemStack heldItem() { return new ItemStack(Items.FILLED_MAP); }
    public NpcWorkAnimation workAnimation() { return NpcWorkAnimation.MAP; }

    /**
     * Markers are chosen in priority order: any possible turn-in, including an active arrival
     * quest that dialogue() completes, shows the turn-in marker; then the first-time Old Iron
     * offer; then any repeatable contract; otherwise none. Old Iron is skipped in the first loop
     * because its turn-in is already checked on the line above.
     */
    public NpcQuestMarker questMarker(ServerPlayer player) {
        if (awaitingIntroduction(player)) return NpcQuestMarker.SIDE_TURN_IN;
        if (QuestService.canTurnInQuestToNpc(player, MEET_QUEST, ID) || QuestService.canTurnInQuestToNpc(player, OLD_IRON_CLEAR_QUEST, ID)) return NpcQuestMarker.SIDE_TURN_IN;
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (mine.legacyOldIron()) continue;
            if (QuestService.canTurnInQuestToNpc(player, mine.clearQuestId(), ID)) return NpcQuestMarker.SIDE_TURN_IN;
        }
        if (!QuestProgress.everCompleted(player, OLD_IRON_CLEAR_QUEST)
                && QuestActivationAuthority.canActivate(player, new QuestActivationIntent.Npc(OLD_IRON_CLEAR_QUEST, ID))) {
            return NpcQuestMarker.SIDE_AVAILABLE;
        }
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (RepeatableMineContractService.canOffer(player, mine)) return NpcQuestMarker.SIDE_AVAILABLE;
        }
        return NpcQuestMarker.NONE;
    }

    /**
     * Branches are tried in this order: arrival turn-in, active arrival, the contract menu if it
     * has more than one option, the first Old Iron offer, a progress report for an active Old Iron
     * contract, a locked message until Old Iron is completed, progress reports for other active
     * contracts, and finally the contract menu as the fallback.
     */
    public NpcDialogue dialogue(ServerPlayer player) {
        if (QuestService.canTurnInQuestToNpc(player, MEET_QUEST, ID)) {
            return dialogue("dialogue.megamining.foreman.arrival", "finish_arrival", "dialogue.megamining.option.finish_arrival", resourceSummaryKey(AuthoredMineDefinition.OLD_IRON_MINE), NpcDialogue.QuestAction.TURN_IN, MEET_QUEST);
        }
        if (awaitingIntroduction(player)) {
            // Opening the dialogue fires the met_mine_scout trigger, and the same arrival turn-in
            // option is then shown.
            QuestService.onExternalTrigger(player, ResourceLocation.fromNamespaceAndPath("megamining", "met_mine_scout"));
            return dialogue("dialogue.megamining.foreman.arrival", "finish_arrival", "dialogue.megamining.option.finish_arrival", resourceSummaryKey(AuthoredMineDefinition.OLD_IRON_MINE), NpcDialogue.QuestAction.TURN_IN, MEET_QUEST);
        }
        NpcDialogue selection = contractSelection(player);
        // A menu with more than one option is shown at once; otherwise the more specific branches
        // below are tried and the menu is returned only at the end.
        if (selection.options().size() > 1) return selection;
        if (!QuestProgress.everCompleted(player, OLD_IRON_CLEAR_QUEST)
                && QuestActivationAuthority.canActivate(player, new QuestActivationIntent.Npc(OLD_IRON_CLEAR_QUEST, ID))) {
            return dialogue("dialogue.megamining.foreman.offer_old_iron_clear", "accept_old_iron_clear", "dialogue.megamining.option.accept_old_iron_clear", resourceSummaryKey(AuthoredMineDefinition.OLD_IRON_MINE), NpcDialogue.QuestAction.ACCEPT, OLD_IRON_CLEAR_QUEST);
        }
        // Progress is recomputed from the overworld and pushed into the player's quest progress
        // before the code picks between the report-ready line and a remaining-work line.
        if (QuestProgress.status(player, OLD_IRON_CLEAR_QUEST) == QuestStatus.ACTIVE) {
            var level = player.getServer().overworld();
            MineProgressionService.Progress progress = MineProgressionService.progress(level, AuthoredMineDefinition.OLD_IRON_MINE);
            MineProgressionService.synchronizePlayerProgress(player, AuthoredMineDefinition.OLD_IRON_MINE, progress);
            return progress.cleared() ? closeOnly("dialogue.megamining.scout.report_ready") : closeOnly(MineProgressionService.remainingDialogueKey(AuthoredMineDefinition.OLD_IRON_MINE, progress));
        }
        // Until the Old Iron clear quest is completed, no other mine's active contract is
        // reported.
        if (!QuestService.isCompleted(player, OLD_IRON_CLEAR_QUEST)) return closeOnly("dialogue.megamining.foreman.locked");
        var level = player.getServer().overworld();
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (mine.legacyOldIron()) continue;
            QuestStatus status = QuestProgress.status(player, mine.clearQuestId());
            if (status == QuestStatus.ACTIVE) {
                MineProgressionService.Progress progress = MineProgressionService.progress(level, mine);
                MineProgressionService.synchronizePlayerProgress(player, mine, progress);
                return progress.cleared()
                        ? closeOnly("dialogue.megamining.scout.report_ready")
                        : closeOnly(MineProgressionService.remainingDialogueKey(mine, progress));
            }
        }
        return selection;
    }

    /**
     * Choice ids are matched exactly or by prefix. An unknown mine path or unknown id returns the
     * unavailable failure, while "leave" returns no action. For example, "finish_clear:<path>"
     * looks up the mine with that path and turns in its clear quest for the party.
     */
    public NpcActionResult handleChoice(ServerPlayer player, String choiceId) {
        if ("finish_arrival".equals(choiceId)) {
            return QuestService.turnInQuestFromNpc(player, MEET_QUEST, ID)
                    ? NpcActionResult.success(NpcActionResult.Effect.COMPLETED, MEET_QUEST, OLD_IRON_CLEAR_QUEST)
                    : unavailable();
        }
        if ("accept_old_iron_clear".equals(choiceId)) {
            // Checking everCompleted stops the Old Iron contract from being accepted a second
            // time, even when an outdated option is chosen.
            return !QuestProgress.everCompleted(player, OLD_IRON_CLEAR_QUEST)
                    && acceptPartyContract(player, AuthoredMineDefinition.OLD_IRON_MINE)
                    ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, OLD_IRON_CLEAR_QUEST)
                    : unavailable();
        }
        if ("confirm_old_iron_clear".equals(choiceId)) {
            return turnInPartyContract(player, AuthoredMineDefinition.OLD_IRON_MINE)
                    ? NpcActionResult.success(NpcActionResult.Effect.COMPLETED, OLD_IRON_CLEAR_QUEST)
                    : unavailable();
        }
        if (choiceId.startsWith("accept_clear:")) {
            AuthoredMineDefinition mine = mine(choiceId.substring("accept_clear:".length())).orElse(null);
            if (mine == null) return unavailable();
            // The physical mine instance is prepared first; if that fails, the && short-circuit
            // means the quest is never activated.
            return RepeatableMineContractService.preparePhysicalInstance(player, mine)
                    && acceptPartyContract(player, mine)
                    ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, mine.clearQuestId())
                    : unavailable();
        }
        if (choiceId.startsWith("finish_clear:")) {
            AuthoredMineDefinition mine = mine(choiceId.substring("finish_clear:".length())).orElse(null);
            return mine != null && turnInPartyContract(player, mine)
                    ? NpcActionResult.success(NpcActionResult.Effect.COMPLETED, mine.clearQuestId())
                    : unavailable();
        }
        return "leave".equals(choiceId) ? NpcActionResult.none() : unavailable();
    }

    /**
     * Activates the clear quest for the actor's online party and gives each activated participant
     * a contract-history entry and a progress sync. The result is true only if the actor was among
     * those activated, so activating other members alone still reports failure.
     */
    private static boolean acceptPartyContract(ServerPlayer actor, AuthoredMineDefinition mine) {
        List<ServerPlayer> participants = QuestActivationAuthority.activateForOnlineParty(actor, new QuestActivationIntent.Npc(
                mine.clearQuestId(), ID));
        for (ServerPlayer participant : participants) {
            MineContractHistory.accepted(participant, mine);
            MineProgressionService.synchronizePlayerProgress(participant, actor.getServer().overworld(), mine);
        }
        return participants.contains(actor);
    }

    /**
     * The actor and every online member of the same party are synced before the party turn-in, so
     * the turn-in sees current mine progress. The loop skips the actor because it was synced
     * first.
     */
    private static boolean turnInPartyContract(ServerPlayer actor, AuthoredMineDefinition mine) {
        MineProgressionService.synchronizePlayerProgress(actor, actor.getServer().overworld(), mine);
        for (ServerPlayer member : PartyContext.onlineMembers(actor.getServer())) {
            if (member != actor && PartyContext.sameParty(actor, member)) {
                MineProgressionService.synchronizePlayerProgress(member, actor.getServer().overworld(), mine);
            }
        }
        return QuestService.turnInQuestForOnlinePartyFromNpc(actor, mine.clearQuestId(), ID);
    }

    private static NpcActionResult unavailable() {
        return NpcActionResult.failure("screen.megacore.dialogue.failure_unavailable");
    }

    /**
     * Performs a linear search over ordered() by path; the first match wins, and the result is
     * empty when no mine has that path.
     */
    private static Optional<AuthoredMineDefinition> mine(String path) {
        return AuthoredMineDefinition.ordered().stream().filter(value -> value.path().equals(path)).findFirst();
    }

    /**
     * A player counts as newly arrived while the arrival quest is active, not after it is
     * completed.
     */
    private static boolean awaitingIntroduction(ServerPlayer player) {
        return QuestProgress.status(player, MEET_QUEST) == QuestStatus.ACTIVE;
    }

    private static NpcDialogue dialogue(String bodyKey, String optionId, String optionKey,
                                        NpcDialogue.QuestAction action, ResourceLocation questId) {
        // This overload passes an empty consequence key.
        return dialogue(bodyKey, optionId, optionKey, "", action, questId);
    }

    /**
     * Builds a two-option dialogue: the quest option, then a leave option.
     */
    private static NpcDialogue dialogue(String bodyKey, String optionId, String optionKey, String consequenceKey,
                                        NpcDialogue.QuestAction action, ResourceLocation questId) {
        return new NpcDialogue(bodyKey, List.of(
                NpcDialogue.Option.quest(optionId, optionKey, consequenceKey, action, questId, false),
                new NpcDialogue.Option("leave", "dialogue.megamining.option.leave", true)));
    }

    private static NpcDialogue closeOnly(String bodyKey) {
        return new NpcDialogue(bodyKey, List.of(new NpcDialogue.Option("leave", "dialogue.megamining.option.leave", true)));
    }

    private static NpcDialogue contractSelection(ServerPlayer player) {
        return contractDialogue(quest -> QuestService.canTurnInQuestToNpc(player, quest, ID),
                mine -> RepeatableMineContractService.canOffer(player, mine));
    }

    /**
     * Predicate-driven, so callers supply the readiness and availability tests. For each mine in
     * order, a ready turn-in takes precedence over an offer through continue, so one mine never
     * shows both. Old Iron uses its own topic and choice ids, while the other mines embed their
     * path; for example, path p yields "finish_clear:p" or "accept_clear:p". The survey_preparing
     * key is passed to build.
     */
    static NpcDialogue contractDialogue(Predicate<ResourceLocation> ready,
                                        Predicate<AuthoredMineDefinition> available) {
        NpcDialogueTopics topics = new NpcDialogueTopics("dialogue.megamining.option.leave");
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (ready.test(mine.clearQuestId())) {
                topics.add(mine.legacyOldIron()
                                ? "dialogue.megamining.foreman.old_iron_clear_ready"
                                : "dialogue.megamining.scout.cleared." + mine.path(),
                        NpcDialogue.Option.quest(mine.legacyOldIron()
                                        ? "confirm_old_iron_clear"
                                        : "finish_clear:" + mine.path(),
                                mine.legacyOldIron()
                                        ? "dialogue.megamining.option.confirm_old_iron_clear"
                                        : "dialogue.megamining.option.finish_clear",
                                NpcDialogue.QuestAction.TURN_IN, mine.clearQuestId(), false));
                continue;
            }
            if (available.test(mine)) {
                topics.add("dialogue.megamining.scout.contract_selection",
                        NpcDialogue.Option.quest("accept_clear:" + mine.path(),
                                "dialogue.megamining.option.contract." + mine.path(),
                                resourceSummaryKey(mine), NpcDialogue.QuestAction.ACCEPT, mine.clearQuestId(), false));
            }
        }
        return topics.build("dialogue.megamining.scout.survey_preparing");
    }

    private static String resourceSummaryKey(AuthoredMineDefinition mine) {
        return "dialogue.megamining.scout.resources." + mine.path();
    }

    /**
     * The arrival quest always routes to finish_arrival, whatever the action. For a mine clear
     * quest, TURN_IN maps to the confirm or finish choice and any other action maps to an accept
     * choice. Old Iron switches to "accept_clear:<path>" once ever completed, which goes through
     * physical instance preparation. Quest ids matching no mine are delegated to NpcQuestActions.
     */
    public NpcActionResult handleQuestAction(ServerPlayer player, NpcDialogue.QuestAction action,
                                             ResourceLocation questId) {
        if (questId.equals(MEET_QUEST)) return handleChoice(player, "finish_arrival");
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (!questId.equals(mine.clearQuestId())) continue;
            if (action == NpcDialogue.QuestAction.TURN_IN) {
                return handleChoice(player, mine.legacyOldIron()
                        ? "confirm_old_iron_clear"
                        : "finish_clear:" + mine.path());
            }
            return handleChoice(player, mine.legacyOldIron()
                            && !QuestProgress.everCompleted(player, questId)
                            ? "accept_old_iron_clear"
                            : "accept_clear:" + mine.path());
        }
        return NpcQuestActions.execute(player, id(), action, questId);
    }
}
