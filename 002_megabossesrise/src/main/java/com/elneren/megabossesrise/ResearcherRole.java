/*
 * Implements the researcher NPC who opens the Sirok expedition through the SOUTH branch of
 * IslandExpeditionFlow and takes the report when the player returns. dialogue picks the first
 * state that matches, in a fixed order: report done, report pending, locked, expedition already
 * taken, no island, then the offer. The offer text changes when SirokWorldData says the boss is
 * already defeated. handleQuestAction sends an ACCEPT of SHORE through handleChoice, so both
 * routes run the same checks, boat grant and credit. The world-wide defeated and reported flags
 * live in SirokWorldData and are shared by every player.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.npc.NpcQuestActions;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megastart.api.OffshoreIsland;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Researcher who offers the Sirok expedition and takes the report on return. */
final class ResearcherRole implements NpcRole {
    @Override public ResourceLocation id() { return SirokQuest.RESEARCHER; }
    @Override public String nameKey() { return "npc.megabossesrise.researcher"; }
    @Override public int visualVariant() { return 1; }
    @Override public int accentColor() { return 0xFFD0A35C; }
    @Override public ItemStack heldItem() { return new ItemStack(Items.BRUSH); }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer p) {
        // A pending report outranks the offer, so the turn-in marker wins while RETURN is active.
        if (SirokQuest.active(p, SirokQuest.RETURN)) return NpcQuestMarker.SIDE_TURN_IN;
        return IslandExpeditionFlow.canOffer(p, IslandExpeditionFlow.SOUTH)
                ? NpcQuestMarker.SIDE_AVAILABLE : NpcQuestMarker.NONE;
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer p) {
        NpcDialogue.Option leave = new NpcDialogue.Option(
                "leave", "dialogue.megabossesrise.leave", true);
        // The completed check comes before the active check, so a finished player only ever sees
        // thanks. Both come before the unlock check, so a player mid-report is never shown the
        // locked text.
        if (QuestService.isCompleted(p, SirokQuest.RETURN)) {
            return new NpcDialogue("dialogue.megabossesrise.sirok.thanks", List.of(leave));
        }
        if (SirokQuest.active(p, SirokQuest.RETURN)) {
            return new NpcDialogue("dialogue.megabossesrise.sirok.report",
                    List.of(NpcDialogue.Option.quest("finish",
                            "dialogue.megabossesrise.sirok.finish",
                            NpcDialogue.QuestAction.CONTINUE, SirokQuest.RETURN, false), leave));
        }
        if (!SirokQuest.unlocked(p)) {
            return new NpcDialogue("dialogue.megabossesrise.sirok.locked", List.of(leave));
        }
        // Once SHORE appears in the player's quest progress, the offer is replaced by the waiting
        // line.
        if (QuestProgress.hasQuest(p, SirokQuest.SHORE)) {
            return new NpcDialogue("dialogue.megabossesrise.sirok.wait", List.of(leave));
        }
        // Without a Sirok island in the overworld there is nothing to send the player to, so no
        // accept option is shown.
        if (SirokQuest.island(p.getServer().overworld()) == null) {
            return new NpcDialogue("dialogue.megabossesrise.sirok.no_island", List.of(leave));
        }
        // defeated is a world flag. A player who accepts after anyone has beaten the boss sees the
        // "early" text, but gets the same accept option.
        boolean defeated = SirokWorldData.get(p.getServer().overworld()).defeated;
        return new NpcDialogue(defeated ? "dialogue.megabossesrise.sirok.early"
                        : "dialogue.megabossesrise.sirok.story",
                List.of(NpcDialogue.Option.quest("accept",
                        "dialogue.megabossesrise.sirok.accept",
                        NpcDialogue.QuestAction.ACCEPT, SirokQuest.SHORE, false), leave));
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer p, String choice) {
        if (choice.equals("leave")) return NpcActionResult.none();
        ServerLevel level = p.getServer().overworld();
        // site can be null. The accept branch requires it, and the finish branch passes it to
        // SirokQuest.home.
        OffshoreIsland site = SirokQuest.island(level);

        // Because of short-circuit evaluation, IslandExpeditionFlow.accept runs only when the
        // choice is "accept" and the island exists.
        if (choice.equals("accept") && site != null
                && IslandExpeditionFlow.accept(p, IslandExpeditionFlow.SOUTH)) {
            // If the INTRO stage is still open, it is closed here so it does not stay active next
            // to SHORE.
            if (SirokQuest.active(p, SirokQuest.INTRO)) {
                QuestService.onExternalTrigger(p, SirokQuest.INTRO);
            }
            // Fallback boat when there is no SIROK port, the boss is undefeated and the player has none.
            if (CardinalPorts.site(level, BossSeaDirections.SIROK) == null
                    && !SirokWorldData.get(level).defeated
                    && p.getInventory().items.stream()
                    .noneMatch(s -> s.getItem() instanceof BoatItem)) {
                KrakenContent.give(p, new ItemStack(Items.ACACIA_BOAT));
            }
            // Passes the world's defeated flag so an earlier kill can be credited to this player's
            // quest.
            SirokQuest.creditEarlierVictory(p, SirokWorldData.get(level).defeated);
            return NpcActionResult.success(
                    NpcActionResult.Effect.ACCEPTED, SirokQuest.SHORE);
        }

        // Finishing needs either a defeated boss or SirokQuest.test(p). The RETURN trigger is
        // attempted only after that check passes, and must itself succeed.
        if (choice.equals("finish")
                && (SirokWorldData.get(level).defeated || SirokQuest.test(p))
                && QuestService.onExternalTrigger(p, SirokQuest.RETURN)) {
            // When SirokQuest.test(p) is true, the world reported flag and the researcher's
            // remembered home stay unchanged.
            if (!SirokQuest.test(p)) {
                SirokWorldData data = SirokWorldData.get(level);
                data.reported = true;
                // Marking the data dirty makes the new reported flag get saved with the world.
                data.setDirty();
                BlockPos home = SirokQuest.home(level, site);
                // SirokQuest.home may return null, for example when site is null. In that case the
                // NPC's location memory is left as it was.
                if (home != null) {
                    NpcLocationData.get(level).remember(id(), level, home);
                }
            }
            return NpcActionResult.success(NpcActionResult.Effect.COMPLETED, SirokQuest.RETURN);
        }
        return NpcActionResult.failure("screen.megacore.dialogue.failure_stale");
    }

    @Override
    public NpcActionResult handleQuestAction(ServerPlayer p, NpcDialogue.QuestAction action, ResourceLocation questId) {
        // Accepting SHORE goes through handleChoice, so it closes the intro and gets the same
        // island check, boat and earlier-victory credit.
        if (action == NpcDialogue.QuestAction.ACCEPT && questId.equals(SirokQuest.SHORE))
            return handleChoice(p, "accept");
        // Every other quest action uses the shared NpcQuestActions handler for this role's id.
        return NpcQuestActions.execute(p, id(), action, questId);
    }
}
