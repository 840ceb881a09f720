/*
 * Wraps another NPC role and, for players who hold the stone or rune equipment quest, adds
 * equipment training choices to its dialogue, handles those choices, and can raise its quest
 * marker. The dialogue adds progress options for active stone or rune quests and report or accept
 * options for the table, sharpen and install quests, then picks a body key from table completion
 * and sharpening mastery. Choice handling matches the same option ids and otherwise defers to the
 * wrapped role. Both marker overloads only replace a NONE marker returned by the wrapped role.
 */
package com.elneren.megabic.npc;

import com.elneren.megacore.npc.DelegatingNpcRole;
import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

final class TorvinEquipmentRole extends DelegatingNpcRole {
    TorvinEquipmentRole(NpcRole delegate) {
        super(delegate);
    }

    /**
     * Training applies only to players who have the stone or the rune quest in their progress;
     * everyone else sees the wrapped dialogue unchanged.
     */
    private boolean visible(ServerPlayer player) {
        return QuestProgress.hasQuest(player, EquipmentTraining.STONE)
                || QuestProgress.hasQuest(player, EquipmentTraining.RUNE);
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        NpcDialogue original = super.dialogue(player);
        if (!visible(player)) return original;
        ArrayList<NpcDialogue.Option> options = new ArrayList<>();
        // Progress options use the bare quest path as their id, which handleChoice matches for the
        // stone and rune quests.
        for (ResourceLocation quest : List.of(EquipmentTraining.STONE, EquipmentTraining.RUNE)) {
            if (EquipmentTraining.active(player, quest)) {
                options.add(NpcDialogue.Option.quest(
                        quest.getPath(), "dialogue.megabic." + quest.getPath(),
                        NpcDialogue.QuestAction.PROGRESS, quest, false));
            }
        }
        for (ResourceLocation quest : List.of(EquipmentTraining.TABLE, EquipmentTraining.SHARPEN, EquipmentTraining.INSTALL)) {
            // Each quest gets either a report option, when it can be turned in to this NPC, or an
            // accept option, but never both; the report takes priority.
            if (QuestService.canTurnInQuestToNpc(player, quest, id())) {
                options.add(NpcDialogue.Option.quest(
                        "report_" + quest.getPath(), "dialogue.megabic.equipment.report",
                        NpcDialogue.QuestAction.TURN_IN, quest, false));
            } else if (EquipmentTraining.canAccept(player, quest)) {
                options.add(NpcDialogue.Option.quest(
                        "accept_" + quest.getPath(), "dialogue.megabic." + quest.getPath(),
                        NpcDialogue.QuestAction.ACCEPT, quest, false));
            }
        }
        // Body key: if the table quest is done, "mastered" when sharpening is mastered and
        // "lesson" otherwise; if the table quest is held but not done, "craft"; otherwise "intro".
        String body = EquipmentTraining.done(player, EquipmentTraining.TABLE)
                ? (EquipmentTraining.sharpeningMastered(player) ? "mastered" : "lesson")
                : QuestProgress.hasQuest(player, EquipmentTraining.TABLE) ? "craft" : "intro";
        // learning keeps the training body even when no option is offered, for example while an
        // active quest cannot yet be reported.
        boolean learning = List.of(
                EquipmentTraining.TABLE, EquipmentTraining.SHARPEN, EquipmentTraining.INSTALL)
                .stream().anyMatch(q -> EquipmentTraining.active(player, q));
        return mergeTraining(original, options, "dialogue.megabic.equipment." + body, learning);
    }

    static NpcDialogue mergeTraining(NpcDialogue original, List<NpcDialogue.Option> training,
                                     String body, boolean learning) {
        // With no options and nothing active, the wrapped dialogue is returned unchanged,
        // including its body.
        if (training.isEmpty() && !learning) return original;
        ArrayList<NpcDialogue.Option> options = new ArrayList<>(original.options());
        // Insert training options before "leave", or at the end if there is none
        int index = options.size();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).id().equals("leave")) {
                index = i;
                break;
            }
        }
        options.addAll(index, training);
        return new NpcDialogue(body, options);
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choice) {
        for (ResourceLocation quest : List.of(EquipmentTraining.STONE, EquipmentTraining.RUNE)) {
            // A stone or rune choice fires its talk trigger only while that quest is active;
            // otherwise the choice falls through to the later checks and then to the wrapped role.
            if (choice.equals(quest.getPath()) && EquipmentTraining.active(player, quest)) {
                QuestService.onExternalTrigger(player, EquipmentTraining.id(quest.equals(EquipmentTraining.STONE)
                        ? "equipment_stone_talk" : "equipment_rune_talk"));
                return NpcActionResult.success(NpcActionResult.Effect.COMPLETED, quest);
            }
        }
        for (ResourceLocation quest : List.of(EquipmentTraining.TABLE, EquipmentTraining.SHARPEN, EquipmentTraining.INSTALL)) {
            // When accepting or turning in returns false, the loop goes on, so a failed attempt
            // ends in the wrapped role's handler.
            if (choice.equals("accept_" + quest.getPath()) && EquipmentTraining.accept(player, quest)) {
                return NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, quest);
            }
            if (choice.equals("report_" + quest.getPath()) && QuestService.turnInQuestFromNpc(player, quest, id())) {
                return NpcActionResult.success(NpcActionResult.Effect.COMPLETED, quest);
            }
        }
        return super.handleChoice(player, choice);
    }

    private NpcQuestMarker extend(ServerPlayer player, NpcQuestMarker original) {
        // Any marker from the wrapped role takes precedence. Only NONE is replaced, and a possible
        // turn-in ranks above an available quest.
        if (original != NpcQuestMarker.NONE) return original;
        if (List.of(EquipmentTraining.TABLE, EquipmentTraining.SHARPEN, EquipmentTraining.INSTALL).stream()
                .anyMatch(q -> QuestService.canTurnInQuestToNpc(player, q, id()))) {
            return NpcQuestMarker.SIDE_TURN_IN;
        }
        if (EquipmentTraining.active(player, EquipmentTraining.STONE)
                || EquipmentTraining.active(player, EquipmentTraining.RUNE)
                || List.of(EquipmentTraining.TABLE, EquipmentTraining.SHARPEN, EquipmentTraining.INSTALL).stream()
                .anyMatch(q -> EquipmentTraining.canAccept(player, q))) {
            return NpcQuestMarker.SIDE_AVAILABLE;
        }
        return original;
    }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer player) {
        return extend(player, super.questMarker(player));
    }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer player, Entity entity) {
        return extend(player, super.questMarker(player, entity));
    }
}
