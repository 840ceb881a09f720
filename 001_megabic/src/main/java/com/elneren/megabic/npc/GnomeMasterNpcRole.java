/*
 * Defines the gnome master NPC role around a fixed, ordered list of quest offers, each tied to an
 * accept choice id and a turn-in choice id. The quest marker, the dialogue and choice handling all
 * walk that list and ask the quest services whether each quest can be turned in to this NPC or
 * activated through it. The dialogue shows turn-in and accept topics when there are any; otherwise
 * it picks a close-only message based on the player's progress. Choices are matched first against
 * turn-in ids, then against accept ids, and then against "leave".
 */
package com.elneren.megabic.npc;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcDialogueTopics;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcWorkAnimation;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

final class GnomeMasterNpcRole implements NpcRole {
    public boolean usesPlayerSkin() {
        return false;
    }

    static final ResourceLocation ID = GnomeMasterNpcIds.ROLE_ID;
    private static final ResourceLocation MEET_COMMANDER_QUEST = id("shelter_00_meet_commander");
    /**
     * List order, not the number in each quest path, sets the order of the dialogue topics; for
     * example the farm offer (12) comes before the gardener (04).
     */
    private static final List<Offer> OFFERS = List.of(
            offer("bound_servants_01_hearth", "hearth"),
            offer("bound_servants_02_guard", "guard"),
            offer("bound_servants_03_carrier", "carrier"),
            offer("bound_servants_12_farm", "farm"),
            offer("bound_servants_04_gardener", "gardener"),
            offer("bound_servants_07_gardener_work", "harvest"),
            offer("bound_servants_11_quarry", "quarry"),
            offer("bound_servants_06_gatherer", "gatherer"),
            offer("bound_servants_09_gatherer_work", "mining"));
    public ResourceLocation id() { return ID; }
    public String nameKey() { return "npc.megabic.gnome_master"; }
    public int accentColor() { return 0x9B72CF; }
    public NpcWorkAnimation workAnimation() { return NpcWorkAnimation.HAMMER; }
    /**
     * A quest that can be turned in takes priority over one that can be accepted, so the player
     * sees the turn-in marker while both are true.
     */
    public NpcQuestMarker questMarker(ServerPlayer player) {
        if (!readyOffers(player).isEmpty()) return NpcQuestMarker.SIDE_TURN_IN;
        return availableOffers(player).isEmpty() ? NpcQuestMarker.NONE : NpcQuestMarker.SIDE_AVAILABLE;
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        NpcDialogue quests = questDialogue(
                quest -> QuestService.canTurnInQuestToNpc(player, quest, ID),
                quest -> QuestActivationAuthority.canActivate(
                        player, new QuestActivationIntent.Npc(quest, ID)));
        if (quests != null) return quests;
        // The fallbacks are checked in order: an active offer, every offer ever completed, the
        // commander intro not yet completed, and finally a plain unavailable message.
        if (hasActiveQuest(player)) return closeOnly("dialogue.megabic.gnome_master.active");
        if (OFFERS.stream().allMatch(offer ->
                QuestProgress.everCompleted(player, offer.questId()))) {
            return closeOnly("dialogue.megabic.gnome_master.complete");
        }
        if (!QuestProgress.everCompleted(player, MEET_COMMANDER_QUEST)) {
            return closeOnly("dialogue.megabic.gnome_master.locked");
        }
        return closeOnly("dialogue.megabic.gnome_master.unavailable");
    }

    /**
     * Takes the readiness and availability tests as predicates so the option list can be built
     * without a player object. An offer that can be turned in gets only its turn-in option, never
     * an accept option as well, and the method returns null when no offer qualifies.
     */
    static NpcDialogue questDialogue(Predicate<ResourceLocation> ready,
                                     Predicate<ResourceLocation> available) {
        NpcDialogueTopics topics = new NpcDialogueTopics("dialogue.megabic.option.leave");
        for (Offer offer : OFFERS) {
            if (ready.test(offer.questId())) {
                topics.add("dialogue.megabic.gnome_master.turn_in", NpcDialogue.Option.quest(offer.turnInChoiceId(), "dialogue.megabic." + "option." + offer.turnInChoiceId(),   NpcDialogue.QuestAction.TURN_IN, offer.questId(), false));
            } else if (available.test(offer.questId())) {
                topics.add("dialogue.megabic.gnome_master.offer", NpcDialogue.Option.quest(offer.choiceId(), "dialogue.megabic." + "option." + offer.choiceId(),   NpcDialogue.QuestAction.ACCEPT, offer.questId(), false));
            }
        }
        return topics.isEmpty() ? null : topics.build("dialogue.megabic.gnome_master.unavailable");
    }

    public NpcActionResult handleChoice(ServerPlayer player, String choiceId) {
        // Turn-in ids are checked first; for example "turn_in_guard" turns in
        // bound_servants_02_guard, and an accept or turn-in call that fails reports the
        // unavailable failure.
        Offer turnIn = OFFERS.stream().filter(offer -> offer.turnInChoiceId().equals(choiceId)).findFirst().orElse(null);
        if (turnIn != null) {
            return QuestService.turnInQuestFromNpc(player, turnIn.questId(), ID)
                    ? NpcActionResult.success(NpcActionResult.Effect.COMPLETED,   turnIn.questId()) : unavailable();
        }
        Offer accepted = OFFERS.stream().filter(offer -> offer.choiceId().equals(choiceId)).findFirst().orElse(null);
        if (accepted != null) {
            return QuestActivationAuthority.activate(
                    player, new QuestActivationIntent.Npc(accepted.questId(), ID))
                    ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED,   accepted.questId()) : unavailable();
        }
        // "leave" gives an empty result; any other unmatched id is answered as unavailable.
        return "leave".equals(choiceId) ? NpcActionResult.none() : unavailable();
    }

    private static NpcActionResult unavailable() {
        return NpcActionResult.failure("screen.megacore.dialogue." + "failure_unavailable");
    }

    private static List<Offer> availableOffers(ServerPlayer player) {
        return OFFERS.stream()
                .filter(offer -> QuestActivationAuthority.canActivate(
                        player, new QuestActivationIntent.Npc(offer.questId(), ID)))
                .toList();
    }

    private static List<Offer> readyOffers(ServerPlayer player) {
        return OFFERS.stream()
                .filter(offer -> QuestService.canTurnInQuestToNpc(player, offer.questId(), ID))
                .toList();
    }

    /**
     * True when any offer's quest is ACTIVE, which is what sends the dialogue to the "active"
     * message.
     */
    private static boolean hasActiveQuest(ServerPlayer player) {
        return OFFERS.stream().anyMatch(offer ->
                QuestProgress.status(player, offer.questId()) == QuestStatus.ACTIVE);
    }

    private static NpcDialogue closeOnly(String bodyKey) {
        return new NpcDialogue(bodyKey, List.of(leave()));
    }

    private static NpcDialogue.Option leave() {
        return new NpcDialogue.Option("leave", "dialogue.megabic." + "option." + "leave", true);
    }

    /**
     * Builds both choice ids from the action id; for example "hearth" gives accept_hearth and
     * turn_in_hearth. The first matching offer wins, so action ids must be unique across offers.
     */
    private static Offer offer(String path, String actionId) {
        return new Offer(id(path), "accept_" + actionId,
                "turn_in_" + actionId);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(
                "megabic",   path);
    }

    private record Offer(ResourceLocation questId, String choiceId,
                         String turnInChoiceId) {}
}
