/*
 * Implements the NPC role for two characters chosen by the partner flag: the non-partner accepts
 * SHORE and finishes RETURN, while the partner continues PARTNER_TALK and takes the FIGHT turn-in.
 * questMarker(), dialogue() and handleChoice() all branch first on partner and then on the
 * player's quest state from YetiQuest and QuestService. The marker, the offered options and the
 * accepted choices therefore follow the same checks. The option ids built in dialogue() are the
 * strings handleChoice() matches, and a choice that no longer applies falls through to a
 * stale-choice failure.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class HunterRole implements NpcRole {
    /**
     * Selects the id, name key, visual variant and held item below; the accent colour is shared.
     */
    private final boolean partner;

    HunterRole(boolean partner) {
        this.partner = partner;
    }

    @Override
    public ResourceLocation id() {
        return partner ? YetiQuest.PARTNER : YetiQuest.HUNTER;
    }

    @Override
    public String nameKey() {
        return partner ? "npc.megabossesrise.ilya" : "npc.megabossesrise.savva";
    }

    @Override
    public int visualVariant() {
        return partner ? 3 : 2;
    }

    @Override
    public int accentColor() {
        return 0xFF91BDCA;
    }

    @Override
    public ItemStack heldItem() {
        return new ItemStack(partner ? Items.STICK : Items.BOW);
    }

    @Override
    public boolean canInteract(ServerPlayer player, Entity npc) {
        // Both characters are gated only on YetiQuest.unlocked, not on the player's current step.
        return YetiQuest.unlocked(player);
    }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer player) {
        if (!YetiQuest.unlocked(player)) return NpcQuestMarker.NONE;
        // For the partner, a possible FIGHT turn-in outranks an active PARTNER_TALK; otherwise
        // there is no marker.
        if (partner) return QuestService.canTurnInQuestToNpc(player, YetiQuest.FIGHT, id()) ? NpcQuestMarker.SIDE_TURN_IN
                : YetiQuest.active(player, YetiQuest.PARTNER_TALK)
                ? NpcQuestMarker.SIDE_AVAILABLE : NpcQuestMarker.NONE;
        // For the non-partner, an active RETURN takes priority over offering the NORTH expedition.
        if (YetiQuest.active(player, YetiQuest.RETURN)) return NpcQuestMarker.SIDE_TURN_IN;
        return IslandExpeditionFlow.canOffer(player, IslandExpeditionFlow.NORTH)
                ? NpcQuestMarker.SIDE_AVAILABLE : NpcQuestMarker.NONE;
    }

    private NpcDialogue.Option leave() {
        return new NpcDialogue.Option("leave", "dialogue.megabossesrise.leave", true);
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        if (partner) {
            // The dialogue key depends on YetiRuntime.returned for the server overworld, read even
            // when the player is in another dimension.
            if (QuestService.canTurnInQuestToNpc(player, YetiQuest.FIGHT, id())) return new NpcDialogue(
                    "dialogue.megabossesrise." + (YetiRuntime.returned(player.getServer().overworld())
                            ? "partner_already_safe" : "partner_rescue"), List.of(NpcDialogue.Option.quest("rescue",
                        "dialogue.megabossesrise.rescue", NpcDialogue.QuestAction.TURN_IN, YetiQuest.FIGHT, true), leave()));
            if (YetiQuest.active(player, YetiQuest.PARTNER_TALK)) return new NpcDialogue(
                    "dialogue.megabossesrise." + (YetiRuntime.returned(player.getServer().overworld())
                            ? "partner_already_safe" : "partner_story"), List.of(NpcDialogue.Option.quest("help",
                        "dialogue.megabossesrise.help", NpcDialogue.QuestAction.CONTINUE, YetiQuest.PARTNER_TALK, false), leave()));
            // Partner fallback: once FIGHT is completed the key depends on YetiRuntime.returned;
            // before that partner_wait is used.
            return new NpcDialogue("dialogue.megabossesrise." + (QuestService.isCompleted(player, YetiQuest.FIGHT)
                    ? (YetiRuntime.returned(player.getServer().overworld()) ? "partner_safe"
                    : "partner_leaving") : "partner_wait"), List.of(leave()));
        }
        // Checked in this order: active RETURN, completed RETURN, SHORE held, then the offer. Only
        // a player matching none of the first three is offered SHORE.
        if (YetiQuest.active(player, YetiQuest.RETURN)) return new NpcDialogue("dialogue.megabossesrise.reunion",
                List.of(NpcDialogue.Option.quest("finish", "dialogue.megabossesrise.finish",
                        NpcDialogue.QuestAction.CONTINUE, YetiQuest.RETURN, false), leave()));
        if (QuestService.isCompleted(player, YetiQuest.RETURN))
            return new NpcDialogue("dialogue.megabossesrise.thanks", List.of(leave()));
        if (QuestProgress.hasQuest(player, YetiQuest.SHORE))
            return new NpcDialogue("dialogue.megabossesrise.hunter_wait", List.of(leave()));
        return new NpcDialogue("dialogue.megabossesrise.hunter_story", List.of(NpcDialogue.Option.quest(
                "accept", "dialogue.megabossesrise.accept", NpcDialogue.QuestAction.ACCEPT, YetiQuest.SHORE, false), leave()));
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choice) {
        // leave returns no effect for both characters.
        if (choice.equals("leave")) return NpcActionResult.none();
        // Each branch also checks partner, so a choice id sent to the other character falls
        // through to the stale failure instead of being acted on.
        if (!partner && choice.equals("accept") && IslandExpeditionFlow.accept(player, IslandExpeditionFlow.NORTH))
            return NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, YetiQuest.SHORE);
        if (partner && choice.equals("help") && IslandExpeditionFlow.talk(player, IslandExpeditionFlow.NORTH))
            return NpcActionResult.success(NpcActionResult.Effect.UPDATED, YetiQuest.PARTNER_TALK, YetiQuest.AWAKEN);
        // The turn-in runs first, and world data changes only after it succeeds.
        if (partner && choice.equals("rescue") && QuestService.turnInQuestFromNpc(player, YetiQuest.FIGHT, id())) {
            // When YetiQuest.test is false for the player, the rescue is also stored in the
            // overworld's YetiWorldData and marked dirty.
            if (!YetiQuest.test(player)) {
                YetiWorldData data = YetiWorldData.get(player.getServer().overworld());
                data.rescued = true;
                data.setDirty();
            }
            return NpcActionResult.success(NpcActionResult.Effect.COMPLETED, YetiQuest.FIGHT, YetiQuest.RETURN);
        }
        if (!partner && choice.equals("finish") && QuestService.onExternalTrigger(player, YetiQuest.RETURN))
            return NpcActionResult.success(NpcActionResult.Effect.COMPLETED, YetiQuest.RETURN);
        // Reached for an unknown choice, a choice sent to the other character, or a quest call
        // that returned false.
        return NpcActionResult.failure("screen.megacore.dialogue.failure_stale");
    }

    @Override
    public NpcActionResult handleQuestAction(ServerPlayer player, NpcDialogue.QuestAction action,
                                             ResourceLocation questId) {
        // A FIGHT turn-in goes through handleChoice so the rescue bookkeeping also runs; on the
        // non-partner it yields the stale failure. Other actions go to the shared NpcQuestActions
        // handler.
        if (action == NpcDialogue.QuestAction.TURN_IN && questId.equals(YetiQuest.FIGHT))
            return handleChoice(player, "rescue");
        return NpcQuestActions.execute(player, id(), action, questId);
    }
}
