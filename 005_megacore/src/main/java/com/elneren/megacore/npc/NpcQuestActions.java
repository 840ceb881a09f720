/*
 * Builds the quest parts of NPC interaction: dialogue options, action dispatch and the overhead
 * marker. For dialogue, the role's authored accept and turn-in options are kept only when
 * currently available. Accept and turn-in options are then generated for every party-progress
 * quest this role offers or takes, and all other options follow. Availability requires the role to
 * be the quest's offer or turn-in NPC and the quest service to permit the action, and dispatch
 * rechecks it before handing off to the role.
 */
package com.elneren.megacore.npc;

import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestCategory;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestPageDefinition;
import com.elneren.megacore.quest.QuestPageRepository;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class NpcQuestActions {
    private NpcQuestActions() {
    }

    public static NpcDialogue dialogue(ServerPlayer player, NpcRole role) {
        NpcDialogue authored = role.dialogue(player);
        // Keyed by action and quest, with putIfAbsent, an authored option wins over a generated
        // one for the same pair; e.g. an authored ACCEPT for quest q blocks the generated
        // "world_quest:accept:q".
        LinkedHashMap<Key, NpcDialogue.Option> actions = new LinkedHashMap<>();
        ArrayList<NpcDialogue.Option> other = new ArrayList<>();
        for (NpcDialogue.Option option : authored.options()) {
            if (managed(option)) {
                if (available(player, role.id(), option.questAction(), option.questId())) {
                    actions.putIfAbsent(
                            new Key(option.questAction(), option.questId()), option);
                }
            } else {
                other.add(option);
            }
        }
        for (QuestDefinition definition : QuestRepository.all()) {
            if (!definition.usesPartyProgressRuntime()) {
                continue;
            }
            // TURN_IN is tried before ACCEPT, so for the same quest a turn-in option is listed
            // before an accept option.
            for (NpcDialogue.QuestAction action : List.of(
                    NpcDialogue.QuestAction.TURN_IN,
                    NpcDialogue.QuestAction.ACCEPT)) {
                if (!available(player, role.id(), action, definition.id())) {
                    continue;
                }
                Key key = new Key(action, definition.id());
                actions.putIfAbsent(key, NpcDialogue.Option.quest(
                        "world_quest:" + action.id() + ":" + definition.id(),
                        action == NpcDialogue.QuestAction.ACCEPT
                                ? "dialogue.megacore.quest.accept"
                                : "dialogue.megacore.quest.turn_in",
                        action, definition.id(), false));
            }
        }
        // Quest actions come first in first-seen order, followed by every other option in its
        // authored order.
        ArrayList<NpcDialogue.Option> options = new ArrayList<>(actions.values());
        options.addAll(other);
        return new NpcDialogue(authored.bodyKey(), options);
    }

    public static boolean managed(NpcDialogue.Option option) {
        return option.questAction() == NpcDialogue.QuestAction.ACCEPT
                || option.questAction() == NpcDialogue.QuestAction.TURN_IN;
    }

    public static boolean available(ServerPlayer player, ResourceLocation role,
            NpcDialogue.QuestAction action, ResourceLocation quest) {
        QuestDefinition definition = QuestRepository.get(quest).orElse(null);
        // An unknown quest is never available, and the role must be the quest's offer NPC for
        // ACCEPT or its turn-in NPC for TURN_IN.
        if (definition == null || (action == NpcDialogue.QuestAction.ACCEPT
                ? !role.equals(definition.offerNpc())
                : !role.equals(definition.turnInNpc()))) {
            return false;
        }
        return switch (action) {
            case ACCEPT -> QuestActivationAuthority.canActivate(
                    player, new QuestActivationIntent.Npc(
                            quest, role));
            case TURN_IN -> QuestService.canTurnInQuestToNpc(player, quest, role);
            // Actions other than accept and turn-in are never available here.
            default -> false;
        };
    }

    public static NpcActionResult dispatch(ServerPlayer player, NpcRole role,
            NpcDialogue.Option option) {
        // The option is checked again because it may no longer apply once chosen; a stale one
        // returns the failure key and never reaches the role.
        if (!available(player, role.id(), option.questAction(), option.questId())) {
            return NpcActionResult.failure("screen.megacore.dialogue.failure_stale");
        }
        return role.handleQuestAction(player, option.questAction(), option.questId());
    }

    /** Accepts or turns in a quest for the given role; any other action fails. */
    public static NpcActionResult execute(ServerPlayer player, ResourceLocation role,
            NpcDialogue.QuestAction action, ResourceLocation quest) {
        // TURN_IN turns the quest in and ACCEPT activates it; any other action short-circuits to
        // false and fails with the unavailable key.
        boolean completed = action == NpcDialogue.QuestAction.TURN_IN;
        boolean changed = completed
                ? QuestService.turnInQuestFromNpc(player, quest, role)
                : action == NpcDialogue.QuestAction.ACCEPT
                        && QuestActivationAuthority.activate(
                                player,
                                new QuestActivationIntent.Npc(
                                        quest, role));
        return changed ? NpcActionResult.success(completed
                ? NpcActionResult.Effect.COMPLETED : NpcActionResult.Effect.ACCEPTED,
                quest) : NpcActionResult.failure("screen.megacore.dialogue.failure_unavailable");
    }

    public static NpcQuestMarker marker(ServerPlayer player, Entity entity, NpcRole role) {
        if (!role.canInteract(player, entity)) {
            return NpcQuestMarker.NONE;
        }
        // Starts from the role's own marker; a generated quest marker replaces it only with a
        // higher priority.
        NpcQuestMarker result = role.questMarker(player, entity);
        for (QuestDefinition definition : QuestRepository.all()) {
            if (!definition.usesPartyProgressRuntime()) {
                continue;
            }
            boolean turnIn = available(player, role.id(),
                    NpcDialogue.QuestAction.TURN_IN, definition.id());
            if (!turnIn && !available(player, role.id(),
                    NpcDialogue.QuestAction.ACCEPT, definition.id())) {
                continue;
            }
            QuestPageDefinition page = QuestPageRepository.get(definition.pageId())
                    .orElse(null);
            // A quest with no known page counts as a side quest.
            boolean main = page != null
                    && page.category() == QuestCategory.MAIN;
            NpcQuestMarker quest = main
                    ? turnIn ? NpcQuestMarker.MAIN_TURN_IN
                            : NpcQuestMarker.MAIN_AVAILABLE
                    : turnIn ? NpcQuestMarker.SIDE_TURN_IN
                            : NpcQuestMarker.SIDE_AVAILABLE;
            // Strictly greater, so ties keep the earlier marker; e.g. a role marker of MERCHANT
            // (0) is replaced by a side offer (1), which a main turn-in (4) then replaces.
            if (priority(quest) > priority(result)) {
                result = quest;
            }
        }
        return result;
    }

    /**
     * Main beats side, and turn-in beats offer within each group; NONE and MERCHANT rank 0.
     */
    private static int priority(NpcQuestMarker marker) {
        return switch (marker) {
            case MAIN_TURN_IN -> 4;
            case MAIN_AVAILABLE -> 3;
            case SIDE_TURN_IN -> 2;
            case SIDE_AVAILABLE -> 1;
            default -> 0;
        };
    }

    private record Key(NpcDialogue.QuestAction action, ResourceLocation quest) {
    }
}
