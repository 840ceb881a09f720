/*
 * Implements the NPC role for a traveler met on the southern expedition before the fight. The
 * marker, the dialogue and the choice handling all depend on whether the player's
 * SirokQuest.TRAVELER_TALK stage is active. While it is active, the traveler shows a
 * side-available marker and offers "continue" next to "leave"; otherwise the player sees only a
 * waiting line with "leave". Picking "continue" hands the actual progress to
 * IslandExpeditionFlow.talk for the SOUTH branch.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Traveler the player talks to during the southern expedition, before the fight. */
final class LostTravelerRole implements NpcRole {
    @Override public ResourceLocation id() { return SirokQuest.TRAVELER; }
    @Override public String nameKey() { return "npc.megabossesrise.lost_traveler"; }
    @Override public ItemStack heldItem() { return new ItemStack(Items.SPYGLASS); }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer player) {
        return SirokQuest.active(player, SirokQuest.TRAVELER_TALK)
                ? NpcQuestMarker.SIDE_AVAILABLE : NpcQuestMarker.NONE;
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        // The same leave option ends both dialogue variants, so "leave" is always a valid choice
        // id.
        NpcDialogue.Option leave = new NpcDialogue.Option("leave", "dialogue.megabossesrise.leave", true);
        return SirokQuest.active(player, SirokQuest.TRAVELER_TALK)
                ? new NpcDialogue("dialogue.megabossesrise.traveler.story",
                    List.of(NpcDialogue.Option.quest("continue",
                            "dialogue.megabossesrise.traveler.continue",
                            NpcDialogue.QuestAction.CONTINUE, SirokQuest.TRAVELER_TALK, false), leave))
                : new NpcDialogue("dialogue.megabossesrise.traveler.wait", List.of(leave));
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choice) {
        // "leave" returns before any quest check, so it can never fail as stale.
        if (choice.equals("leave")) return NpcActionResult.none();
        // Any other choice id, or a talk that IslandExpeditionFlow.talk refuses, reports
        // failure_stale. The talk call runs only when the choice really is "continue", because the
        // || short-circuits.
        if (!choice.equals("continue")
                || !IslandExpeditionFlow.talk(player, IslandExpeditionFlow.SOUTH)) {
            return NpcActionResult.failure("screen.megacore.dialogue.failure_stale");
        }
        // The success result names both the finished TRAVELER_TALK stage and the following FIGHT
        // stage.
        return NpcActionResult.success(NpcActionResult.Effect.UPDATED,
                SirokQuest.TRAVELER_TALK, SirokQuest.FIGHT);
    }
}
