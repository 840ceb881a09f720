/*
 * Server-side handling of NPC dialogue requests from clients. Opening checks distance, liveness
 * and role permission, starts the conversation on the entity's body adapter, then sends a snapshot
 * of the role's current dialogue. Each choice is re-validated against the live entity, its role
 * and a freshly computed option list. The choice then runs while a thread-local marker names the
 * acting player and role, which authorizesQuestActivation checks. The client then gets either a
 * dismiss or a new snapshot carrying the outcome. Snapshots enrich quest options and outcomes with
 * data from the quest, page and series repositories.
 */
package com.elneren.megacore.npc;

import com.elneren.megacore.network.CloseNpcDialoguePayload;
import com.elneren.megacore.network.DismissNpcDialoguePayload;
import com.elneren.megacore.network.NpcDialogueChoicePayload;
import com.elneren.megacore.network.OpenNpcDialoguePayload;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestCategory;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLifecycleState;
import com.elneren.megacore.quest.QuestPageDefinition;
import com.elneren.megacore.quest.QuestPageRepository;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestSeriesDefinition;
import com.elneren.megacore.quest.QuestSeriesRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NpcInteractionService {
    public static final double MAX_INTERACTION_DISTANCE = 8.0D;
    /**
     * Distances are compared squared to avoid a square root: 8 blocks gives 64.0, and an entity
     * exactly 8 blocks away still passes the <= check.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = MAX_INTERACTION_DISTANCE * MAX_INTERACTION_DISTANCE;

    private NpcInteractionService() {
    }

    public static void open(ServerPlayer player, Entity npcEntity) {
        if (!validDistanceAndLife(player, npcEntity)) return;
        ResourceLocation roleId = NpcDialogueBodyRegistry.roleId(npcEntity);
        NpcRole role = NpcRoleRegistry.find(roleId).orElse(null);
        if (role == null || !role.canInteract(player, npcEntity)) return;
        // The body is told first; if no adapter handles the entity, the role's start hook and the
        // snapshot are skipped.
        if (!NpcDialogueBodyRegistry.beginConversation(npcEntity, player)) return;
        role.onConversationStarted(player);
        sendSnapshot(player, npcEntity, role, OpenNpcDialoguePayload.Outcome.NONE);
    }

    /**
     * Check order decides the dismiss reason. Only the distance and permission failures also end
     * the body's conversation, because there the entity is still valid and was talking to the
     * player.
     */
    public static void choose(ServerPlayer player, NpcDialogueChoicePayload payload) {
        ResourceLocation requestedRole = ResourceLocation.tryParse(payload.roleId());
        Entity entity = player.serverLevel().getEntity(payload.entityId());
        // The client-sent role id must match the entity's current role, so a stale screen for an
        // entity whose role changed is dismissed.
        if (requestedRole == null || !NpcDialogueBodyRegistry.supports(entity)
                || !requestedRole.equals(NpcDialogueBodyRegistry.roleId(entity))) {
            dismiss(player, "screen.megacore.dialogue.closed_missing");
            return;
        }
        if (!entity.isAlive()) {
            dismiss(player, "screen.megacore.dialogue.closed_dead");
            return;
        }
        if (player.distanceToSqr(entity) > MAX_INTERACTION_DISTANCE_SQUARED) {
            NpcDialogueBodyRegistry.endConversation(entity, player);
            dismiss(player, "screen.megacore.dialogue.closed_distance");
            return;
        }
        NpcRole role = NpcRoleRegistry.find(requestedRole).orElse(null);
        if (role == null) {
            dismiss(player, "screen.megacore.dialogue.closed_missing");
            return;
        }
        if (!role.canInteract(player, entity)) {
            NpcDialogueBodyRegistry.endConversation(entity, player);
            dismiss(player, "screen.megacore.dialogue.closed_missing");
            return;
        }

        // Options are rebuilt from the current server state rather than trusted from the client,
        // so a choice that has since disappeared resolves to null.
        NpcDialogue.Option selected = NpcQuestActions.dialogue(player, role).options().stream()
                .filter(option -> option.id().equals(payload.choiceId()))
                .findFirst()
                .orElse(null);
        // A missing choice does not close the screen; it resends a fresh snapshot with a
        // stale-choice failure so the client can redraw.
        if (selected == null) {
            sendSnapshot(player, entity, role, outcome(player,
                    NpcActionResult.failure("screen.megacore.dialogue.failure_stale")));
            return;
        }
        // The marker is set only for the duration of the handler and removed in finally, so it
        // cannot leak to later work on this thread even when the handler throws.
        ACTION_DISPATCH.set(new ActionDispatch(player.getUUID(), role.id()));
        NpcActionResult result;
        try {
            result = NpcQuestActions.managed(selected)
                    ? NpcQuestActions.dispatch(player, role, selected)
                    : role.handleChoice(player, selected.id());
        } finally {
            ACTION_DISPATCH.remove();
        }
        // A null result from a role handler is reported as an unknown failure instead of failing
        // later in outcome.
        if (result == null) result = NpcActionResult.failure(
                "screen.megacore.dialogue.failure_unknown");
        // Closing choices end the conversation and dismiss with an empty reason. Their result
        // outcome is not sent.
        if (selected.closeAfterChoice()) {
            NpcDialogueBodyRegistry.endConversation(entity, player);
            dismiss(player, "");
            return;
        }
        sendSnapshot(player, entity, role, outcome(player, result));
    }

    /**
     * Requires the player's open container to be an NpcMerchantMenu that authorizes this merchant
     * and quest. Otherwise no activation is attempted.
     */
    static boolean activateMerchantQuest(ServerPlayer player, AbstractVillager merchant,
            ResourceLocation questId) {
        if (!(player.containerMenu instanceof NpcMerchantMenu menu)) return false;
        if (!menu.authorizesPurchase(player, merchant, questId)) return false;
        ResourceLocation roleId = NpcDialogueBodyRegistry.roleId(merchant);
        // The previous marker is saved and restored rather than removed, so this can run inside an
        // outer dispatch without clearing it.
        ActionDispatch previous = ACTION_DISPATCH.get();
        ACTION_DISPATCH.set(new ActionDispatch(player.getUUID(), roleId));
        try {
            return QuestActivationAuthority.activate(player,
                    new QuestActivationIntent.Npc(questId, roleId));
        } finally {
            if (previous == null) ACTION_DISPATCH.remove();
            else ACTION_DISPATCH.set(previous);
        }
    }

    /**
     * Returns true only while a dispatch is running on the current thread for this same player
     * UUID and role id.
     */
    public static boolean authorizesQuestActivation(ServerPlayer player, ResourceLocation roleId) {
        ActionDispatch dispatch = ACTION_DISPATCH.get();
        return dispatch != null && dispatch.playerId().equals(player.getUUID())
                && dispatch.roleId().equals(roleId);
    }

    // Player and role whose NPC action is currently running; quest activation is only authorized for them.
    private static final ThreadLocal<ActionDispatch> ACTION_DISPATCH = new ThreadLocal<>();

    /**
     * Identifies the player and role of the dispatch in progress. Quest activation compares
     * against both fields.
     */
    private record ActionDispatch(UUID playerId, ResourceLocation roleId) { }

    private static void sendSnapshot(ServerPlayer player, Entity npcEntity,
            NpcRole role, OpenNpcDialoguePayload.Outcome outcome) {
        NpcDialogue dialogue = NpcQuestActions.dialogue(player, role);
        NpcNarrationEvent narration = new NpcNarrationEvent(player, role.id(), dialogue.bodyKey());
        // The payload reads body and addendum keys from the event after posting, so whatever the
        // bus listeners leave there is what the client sees.
        NeoForge.EVENT_BUS.post(narration);
        List<OpenNpcDialoguePayload.Option> options = dialogue.options().stream()
                .map(option -> payloadOption(option, role.accentColor()))
                .toList();
        PacketDistributor.sendToPlayer(player, new OpenNpcDialoguePayload(
                npcEntity.getId(), role.id().toString(), role.nameKey(), narration.bodyKey(),
                role.accentColor(), outcome, options, narration.addendumKey()));
    }

    private static OpenNpcDialoguePayload.Option payloadOption(NpcDialogue.Option option,
            int fallbackAccentColor) {
        // Options without quest context send blank quest fields, zero counts, the OTHER category
        // and the role's accent colour.
        if (!option.hasQuestContext()) return new OpenNpcDialoguePayload.Option(
                option.id(), option.narrativeKey(), option.consequenceKey(),
                option.closeAfterChoice(), NpcDialogue.QuestAction.NONE, "", QuestCategory.OTHER.id(),
                "", "", "", "", 0, "", 0, 0, fallbackAccentColor);
        // A quest option pointing to an unknown quest throws instead of sending a partial option.
        QuestDefinition definition = QuestRepository.get(option.questId()).orElseThrow(() ->
                new IllegalStateException("NPC option references an unknown quest: "
                        + option.questId()));
        QuestPageDefinition page = QuestPageRepository.get(definition.pageId()).orElse(null);
        QuestSeriesDefinition series = QuestSeriesRepository.forQuest(definition.id()).orElse(null);
        // The stage index is shifted to 1-based. For example, the second stage of a three-stage
        // series sends stageIndex 2 and stageCount 3; quests outside a series send 0 and 0.
        int stageIndex = series == null ? 0 : series.stageIndex(definition.id()) + 1;
        int stageCount = series == null ? 0 : series.stages().size();
        return new OpenNpcDialoguePayload.Option(
                option.id(), option.narrativeKey(), option.consequenceKey(),
                option.closeAfterChoice(), option.questAction(), definition.id().toString(),
                page == null ? QuestCategory.OTHER.id() : page.category().id(),
                definition.title(), definition.description(), definition.objectiveText(),
                definition.rewardItem() == null ? "" : definition.rewardItem().toString(),
                definition.rewardItem() == null ? 0 : definition.rewardCount(),
                series == null ? "" : series.title(),
                stageIndex, stageCount,
                page == null ? fallbackAccentColor : page.accentColor());
    }

    /**
     * NONE yields the empty outcome and FAILURE carries only its reason key. Any other status
     * needs a known quest; otherwise it is downgraded to an unknown failure.
     */
    private static OpenNpcDialoguePayload.Outcome outcome(ServerPlayer player, NpcActionResult result) {
        if (result.status() == NpcActionResult.Status.NONE) {
            return OpenNpcDialoguePayload.Outcome.NONE;
        }
        if (result.status() == NpcActionResult.Status.FAILURE) {
            return new OpenNpcDialoguePayload.Outcome(result.status(), result.effect(), result.reasonKey(),
                    "", "", 0, "");
        }
        QuestDefinition definition = QuestRepository.get(result.questId()).orElse(null);
        if (definition == null) {
            return new OpenNpcDialoguePayload.Outcome(NpcActionResult.Status.FAILURE,
                    NpcActionResult.Effect.NONE, "screen.megacore.dialogue.failure_unknown",
                    "", "", 0, "");
        }
        // The follow-up objective is the next quest's objective. If there is no next quest and the
        // quest was not completed, the current objective is shown again. A completion with no next
        // quest sends an empty string.
        QuestDefinition next = nextDefinition(player, result, definition);
        String nextObjective = next == null ? "" : next.objectiveText();
        if (next == null && result.effect() != NpcActionResult.Effect.COMPLETED) {
            nextObjective = definition.objectiveText();
        }
        // Reward fields are filled only on completion. The item string is empty when the quest has
        // no reward item, while the count is still the quest's rewardCount.
        boolean completed = result.effect() == NpcActionResult.Effect.COMPLETED;
        return new OpenNpcDialoguePayload.Outcome(
                result.status(), result.effect(), result.reasonKey(),
                definition.title(),
                completed && definition.rewardItem() != null ? definition.rewardItem().toString() : "",
                completed ? definition.rewardCount() : 0,
                nextObjective);
    }

    /**
     * Chooses which quest to point the player at after an action. An explicit next id always
     * decides, and yields null if that id is not in the repository.
     */
    private static QuestDefinition nextDefinition(ServerPlayer player, NpcActionResult result,
            QuestDefinition current) {
        if (result.nextQuestId() != null) {
            return QuestRepository.get(result.nextQuestId()).orElse(null);
        }
        // Without an explicit next id, only completions look for a follow-up.
        if (result.effect() != NpcActionResult.Effect.COMPLETED) return null;
        // An active stage of the same series takes priority, taken in series order and skipping
        // the quest just completed.
        QuestSeriesDefinition series = QuestSeriesRepository.forQuest(current.id()).orElse(null);
        if (series != null) {
            QuestDefinition activeSeriesStage = series.stages().stream()
                    .map(id -> QuestRepository.get(id).orElse(null))
                    .filter(candidate -> candidate != null && !candidate.id().equals(current.id())
                            && QuestProgress.status(player, candidate.id()) == QuestStatus.ACTIVE)
                    .findFirst()
                    .orElse(null);
            if (activeSeriesStage != null) return activeSeriesStage;
        }
        // Otherwise the first available quest that names the current one as prerequisite is
        // chosen, with the lowest sortOrder first.
        return QuestRepository.all().stream()
                .filter(candidate -> current.id().equals(candidate.prerequisite()))
                .filter(candidate -> QuestService.lifecycleState(player, candidate.id()) == QuestLifecycleState.AVAILABLE)
                .sorted(Comparator.comparingInt(QuestDefinition::sortOrder))
                .findFirst()
                .orElse(null);
    }

    /**
     * A null entity fails here, so open returns before any role lookup.
     */
    private static boolean validDistanceAndLife(ServerPlayer player, Entity entity) {
        return entity != null && entity.isAlive()
                && player.distanceToSqr(entity) <= MAX_INTERACTION_DISTANCE_SQUARED;
    }

    private static void dismiss(ServerPlayer player, String reasonKey) {
        PacketDistributor.sendToPlayer(player, new DismissNpcDialoguePayload(reasonKey));
    }

    /**
     * Mismatched or vanished entities are ignored silently; unlike choose, no dismiss is sent.
     */
    public static void close(ServerPlayer player, CloseNpcDialoguePayload payload) {
        ResourceLocation requestedRole = ResourceLocation.tryParse(payload.roleId());
        Entity entity = player.serverLevel().getEntity(payload.entityId());
        if (requestedRole == null || !NpcDialogueBodyRegistry.supports(entity)
                || !requestedRole.equals(NpcDialogueBodyRegistry.roleId(entity))) {
            return;
        }
        NpcDialogueBodyRegistry.endConversation(entity, player);
    }
}
