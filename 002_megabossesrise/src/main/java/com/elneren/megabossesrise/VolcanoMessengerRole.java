/*
 * Volcano messenger NPC role that selects its quest marker and dialogue from the player's Ashlord
 * quest state and carries out the chosen options. An active RETURN quest always wins over the
 * story offer, and accepting or finishing re-checks world state, because the dialogue shown may be
 * out of date by the time the choice arrives.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcQuestActions;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class VolcanoMessengerRole implements NpcRole {
    @Override
    public ResourceLocation id() {
        return AshlordQuest.HOST;
    }

    @Override
    public String nameKey() {
        return "npc.megabossesrise.volcano_messenger";
    }

    @Override
    public ItemStack heldItem() {
        return new ItemStack(Items.COMPASS);
    }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer player) {
        // A pending RETURN shows the turn-in marker before any new offer is considered.
        if (AshlordQuest.active(player, AshlordQuest.RETURN)) return NpcQuestMarker.SIDE_TURN_IN;
        return IslandExpeditionFlow.canOffer(player, IslandExpeditionFlow.WEST)
                ? NpcQuestMarker.SIDE_AVAILABLE : NpcQuestMarker.NONE;
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        var leave = new NpcDialogue.Option("leave", "dialogue.megabossesrise.leave", true);
        if (AshlordQuest.active(player, AshlordQuest.RETURN))
            return new NpcDialogue("dialogue.megabossesrise.ashlord.report", List.of(
                    NpcDialogue.Option.quest("finish", "dialogue.megabossesrise.ashlord.finish",
                            NpcDialogue.QuestAction.CONTINUE, AshlordQuest.RETURN, false),
                    leave));
        // The story is offered only once the quest is unlocked, the island exists in the
        // overworld, and the player has not already taken SHORE.
        if (AshlordQuest.unlocked(player)
                && AshlordQuest.island(player.getServer().overworld()) != null
                && !QuestProgress.hasQuest(player, AshlordQuest.SHORE))
            return new NpcDialogue("dialogue.megabossesrise.ashlord.story", List.of(
                    NpcDialogue.Option.quest("accept", "dialogue.megabossesrise.ashlord.accept",
                            NpcDialogue.QuestAction.ACCEPT, AshlordQuest.SHORE, false),
                    leave));
        return new NpcDialogue("dialogue.megabossesrise.ashlord.wait", List.of(leave));
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choice) {
        if (choice.equals("leave")) return NpcActionResult.none();
        // The island check runs again because it may have disappeared after the dialogue opened;
        // the quest is granted only if the expedition accept succeeds.
        if (choice.equals("accept")
                && AshlordQuest.island(player.getServer().overworld()) != null
                && IslandExpeditionFlow.accept(player, IslandExpeditionFlow.WEST)) {
            // A boss already beaten in this world is credited to the newly accepted quest.
            AshlordQuest.creditEarlierVictory(player, AshlordWorldData.get(player.getServer().overworld()).defeated);
            return NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, AshlordQuest.SHORE);
        }
        if (choice.equals("finish")) {
            // Test mode counts as a victory here, so test players can turn in without a real kill.
            boolean earlierVictory = AshlordWorldData.get(player.getServer().overworld()).defeated
                    || AshlordQuest.test(player);
            // Both a victory and a successful RETURN trigger are needed; otherwise control falls
            // through to the stale failure.
            if (earlierVictory && QuestService.onExternalTrigger(player, AshlordQuest.RETURN)) {
                // Test turn-ins leave reported unset, so the world's report flag follows only real
                // completions.
                if (!AshlordQuest.test(player)) {
                    var data = AshlordWorldData.get(player.getServer().overworld());
                    data.reported = true;
                    data.setDirty();
                }
                return NpcActionResult.success(NpcActionResult.Effect.COMPLETED, AshlordQuest.RETURN);
            }
        }
        return NpcActionResult.failure("screen.megacore.dialogue.failure_stale");
    }

    @Override
    public NpcActionResult handleQuestAction(ServerPlayer player, NpcDialogue.QuestAction action, ResourceLocation questId) {
        // Accepting SHORE goes through handleChoice so that the island and expedition checks
        // apply; every other action goes to the shared executor.
        if (action == NpcDialogue.QuestAction.ACCEPT && questId.equals(AshlordQuest.SHORE))
            return handleChoice(player, "accept");
        return NpcQuestActions.execute(player, id(), action, questId);
    }
}
