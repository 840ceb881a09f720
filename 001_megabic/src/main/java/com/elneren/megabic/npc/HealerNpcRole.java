/*
 * Defines the shelter healer as a dialogue NPC that offers a fixed list of four quests and takes
 * them back when done. Each offer pairs a quest id with an "accept_" and a "turn_in_" choice id.
 * questMarker and dialogue both ask first which offers can be turned in and only then which can be
 * accepted, so turn-ins always win. handleChoice maps the chosen id back to its offer and hands
 * the work to QuestService or QuestActivationAuthority. The role keeps no state of its own, and
 * every call recomputes its answer from the player's quest progress.
 */
package com.elneren.megabic.npc;

import com.elneren.megacore.alchemy.AlchemyContent;
import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcWorkAnimation;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class HealerNpcRole implements NpcRole {
    /**
     * This id is used to register the role, and it is also passed as the NPC identity in
     * activation intents and turn-in checks, so these quests only move forward through this role.
     */
    static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("megabic", "healer_eira");

    /**
     * The list order sets the order of the dialogue options and decides which offer the
     * first-match lookups in handleChoice find. For example,
     * offer("field_medicine_03_first_batch", "first_batch") gives quest
     * megabic:field_medicine_03_first_batch with choices accept_first_batch and
     * turn_in_first_batch.
     */
    private static final List<Offer> OFFERS = List.of(
            offer("field_medicine_01_find_bloodleaf", "find_bloodleaf"),
            offer("field_medicine_02_build_apothecary_table", "build_apothecary_table"),
            offer("field_medicine_03_first_batch", "first_batch"),
            offer("field_medicine_04_field_test", "field_test"));

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public String nameKey() {
        return "npc.megabic.healer_eira";
    }

    @Override
    public boolean slimArms() {
        return true;
    }

    @Override
    public int visualVariant() {
        return 2;
    }

    @Override
    public int accentColor() {
        return 0xA8485B;
    }

    @Override
    public ItemStack heldItem() {
        return new ItemStack(AlchemyContent.BLOODLEAF_ITEM.get());
    }

    @Override
    public NpcWorkAnimation workAnimation() {
        return NpcWorkAnimation.BREW;
    }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer player) {
        if (!readyOffers(player).isEmpty()) {
            return NpcQuestMarker.SIDE_TURN_IN;
        }
        return availableOffers(player).isEmpty() ? NpcQuestMarker.NONE : NpcQuestMarker.SIDE_AVAILABLE;
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        // The body is picked in tiers. Quests ready to turn in come first, then quests that can be
        // accepted, and only when neither exists a close-only text chosen from the player's quest
        // states.
        List<Offer> ready = readyOffers(player);
        if (!ready.isEmpty()) {
            List<NpcDialogue.Option> options = new ArrayList<>();
            for (Offer offer : ready) {
                options.add(NpcDialogue.Option.quest(
                        offer.turnInChoiceId(),
                        "dialogue.megabic.option." + offer.turnInChoiceId(),
                        NpcDialogue.QuestAction.TURN_IN,
                        offer.questId(),
                        false));
            }
            // The leave option goes after the quest options, and its "leave" id is what
            // handleChoice treats as a no-op.
            options.add(leave());
            return new NpcDialogue("dialogue.megabic.healer.turn_in", options);
        }

        List<Offer> available = availableOffers(player);
        if (!available.isEmpty()) {
            List<NpcDialogue.Option> options = new ArrayList<>();
            for (Offer offer : available) {
                options.add(NpcDialogue.Option.quest(
                        offer.acceptChoiceId(),
                        "dialogue.megabic.option." + offer.acceptChoiceId(),
                        NpcDialogue.QuestAction.ACCEPT,
                        offer.questId(),
                        false));
            }
            options.add(leave());
            return new NpcDialogue("dialogue.megabic.healer.offer", options);
        }

        // Any quest still active shows the active text, even if the other quests are already done.
        if (OFFERS.stream().anyMatch(offer -> QuestProgress.status(player, offer.questId()) == QuestStatus.ACTIVE)) {
            return closeOnly("dialogue.megabic.healer.active");
        }
        // allMatch runs over the non-empty OFFERS list, so the complete text appears only once
        // each of the four quests has been completed at least once. Otherwise the locked text is
        // shown.
        if (OFFERS.stream().allMatch(offer -> QuestProgress.everCompleted(player, offer.questId()))) {
            return closeOnly("dialogue.megabic.healer.complete");
        }
        return closeOnly("dialogue.megabic.healer.locked");
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choiceId) {
        Offer turnIn = OFFERS.stream()
                .filter(offer -> offer.turnInChoiceId().equals(choiceId))
                .findFirst()
                .orElse(null);
        if (turnIn != null) {
            return QuestService.turnInQuestFromNpc(player, turnIn.questId(), ID)
                    ? NpcActionResult.success(NpcActionResult.Effect.COMPLETED, turnIn.questId())
                    : unavailable();
        }

        Offer accepted = OFFERS.stream()
                .filter(offer -> offer.acceptChoiceId().equals(choiceId))
                .findFirst()
                .orElse(null);
        if (accepted != null) {
            return QuestActivationAuthority.activate(player, new QuestActivationIntent.Npc(accepted.questId(), ID))
                    ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, accepted.questId())
                    : unavailable();
        }
        // "leave" ends the conversation with no effect, and any choice id that is not recognised
        // gets the unavailable failure.
        return "leave".equals(choiceId) ? NpcActionResult.none() : unavailable();
    }

    /**
     * The activation authority decides each offer's availability, checked as if the request came
     * from this NPC.
     */
    private static List<Offer> availableOffers(ServerPlayer player) {
        return OFFERS.stream().filter(offer -> QuestActivationAuthority.canActivate(
                player, new QuestActivationIntent.Npc(offer.questId(), ID))).toList();
    }

    /**
     * An offer is ready only when the quest service reports that it can be turned in to this NPC.
     */
    private static List<Offer> readyOffers(ServerPlayer player) {
        return OFFERS.stream().filter(offer -> QuestService.canTurnInQuestToNpc(player, offer.questId(), ID)).toList();
    }

    private static NpcActionResult unavailable() {
        return NpcActionResult.failure("screen.megacore.dialogue.failure_unavailable");
    }

    private static NpcDialogue closeOnly(String bodyKey) {
        return new NpcDialogue(bodyKey, List.of(leave()));
    }

    private static NpcDialogue.Option leave() {
        return new NpcDialogue.Option("leave", "dialogue.megabic.option.leave", true);
    }

    /**
     * Every quest is in the megabic namespace, and the action suffix builds both choice ids, so
     * "field_test" gives accept_field_test and turn_in_field_test.
     */
    private static Offer offer(String path, String action) {
        ResourceLocation questId = ResourceLocation.fromNamespaceAndPath("megabic", path);
        return new Offer(questId, "accept_" + action, "turn_in_" + action);
    }

    private record Offer(ResourceLocation questId, String acceptChoiceId, String turnInChoiceId) {
    }
}
