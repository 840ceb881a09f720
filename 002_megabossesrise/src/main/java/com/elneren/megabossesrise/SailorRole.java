/*
 * Implements the sailor NPC who runs the Kraken quest line. Every marker and dialogue state
 * requires that KrakenQuest.site finds the SHIP site. dialogue picks the first matching state: no
 * ship, finished, report pending, locked, intro pending, expedition taken, intro not done, then
 * the SAIL offer. Choices advance INTRO through an external trigger and activate SAIL through
 * QuestActivationAuthority with an NPC intent, then hand out a boat and cannonballs. Finishing
 * completes RETURN and consumes one journal. handleQuestAction sends an ACCEPT of SAIL through
 * handleChoice, so both routes give the same gear.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcQuestActions;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Sailor who gives the Kraken quest line, available only once the ship site exists. */
final class SailorRole implements NpcRole {
    @Override public ResourceLocation id() { return KrakenQuest.SAILOR; }
    @Override public String nameKey() { return "npc.megabossesrise.sailor"; }
    @Override public int visualVariant() { return 3; }
    @Override public int accentColor() { return 0xFF6FB8BA; }
    @Override public ItemStack heldItem() { return new ItemStack(Items.FISHING_ROD); }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer player) {
        // Without the ship site the sailor shows no marker at all, not even for a pending turn-in.
        if (KrakenQuest.site(player.getServer(), KrakenQuest.SHIP) == null) return NpcQuestMarker.NONE;
        // The RETURN turn-in outranks the INTRO marker, which outranks the SAIL offer.
        if (KrakenQuest.active(player, KrakenQuest.RETURN)) return NpcQuestMarker.SIDE_TURN_IN;
        if (KrakenQuest.active(player, KrakenQuest.INTRO)) return NpcQuestMarker.SIDE_AVAILABLE;
        // Uses the same Npc intent (SAIL from this role) as activate in handleChoice, so the
        // marker appears only when accepting can succeed.
        return QuestActivationAuthority.canActivate(player,
                new QuestActivationIntent.Npc(KrakenQuest.SAIL, id()))
                ? NpcQuestMarker.SIDE_AVAILABLE : NpcQuestMarker.NONE;
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        NpcDialogue.Option leave = new NpcDialogue.Option("leave",
                "dialogue.megabossesrise.leave", true);
        // The ship check comes first, so every other dialogue assumes the ship site exists.
        if (KrakenQuest.site(player.getServer(), KrakenQuest.SHIP) == null) {
            return new NpcDialogue("dialogue.megabossesrise.kraken.no_ship", List.of(leave));
        }
        // Completed is checked before active, so a finished player sees only thanks. Both come
        // before the unlock check, so a pending report is never hidden by the locked text.
        if (QuestService.isCompleted(player, KrakenQuest.RETURN)) {
            return new NpcDialogue("dialogue.megabossesrise.kraken.thanks", List.of(leave));
        }
        if (KrakenQuest.active(player, KrakenQuest.RETURN)) {
            return new NpcDialogue("dialogue.megabossesrise.kraken.report",
                    List.of(NpcDialogue.Option.quest("finish",
                            "dialogue.megabossesrise.kraken.finish",
                            NpcDialogue.QuestAction.CONTINUE, KrakenQuest.RETURN, false), leave));
        }
        if (!KrakenQuest.unlocked(player)) {
            return new NpcDialogue("dialogue.megabossesrise.kraken.locked", List.of(leave));
        }
        // The intro story offers "introduce", a CONTINUE on INTRO. It shares the story text key
        // with the final offer.
        if (KrakenQuest.active(player, KrakenQuest.INTRO)) {
            return new NpcDialogue("dialogue.megabossesrise.kraken.story",
                    List.of(NpcDialogue.Option.quest("introduce",
                            "dialogue.megabossesrise.introduce",
                            NpcDialogue.QuestAction.CONTINUE, KrakenQuest.INTRO, false), leave));
        }
        // A player already holding SAIL just gets the waiting line.
        if (QuestProgress.hasQuest(player, KrakenQuest.SAIL)) {
            return new NpcDialogue("dialogue.megabossesrise.kraken.wait", List.of(leave));
        }
        // An unlocked player who has neither an active nor a completed INTRO gets the meet_rada
        // line and no quest option.
        if (!QuestService.isCompleted(player, KrakenQuest.INTRO)) {
            return new NpcDialogue("dialogue.megabossesrise.kraken.meet_rada", List.of(leave));
        }
        return new NpcDialogue("dialogue.megabossesrise.kraken.story",
                List.of(NpcDialogue.Option.quest("accept",
                        "dialogue.megabossesrise.kraken.accept",
                        NpcDialogue.QuestAction.ACCEPT, KrakenQuest.SAIL, false), leave));
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choice) {
        if (choice.equals("leave")) return NpcActionResult.none();
        // If the INTRO trigger returns false, control falls through. "introduce" matches no later
        // branch, so the result is failure_stale.
        if (choice.equals("introduce")
                && QuestService.onExternalTrigger(player, KrakenQuest.INTRO)) {
            return NpcActionResult.success(NpcActionResult.Effect.UPDATED, KrakenQuest.INTRO);
        }
        // The ship site is checked again so a stale dialogue cannot activate SAIL after the site
        // is gone.
        if (choice.equals("accept") && KrakenQuest.site(player.getServer(), KrakenQuest.SHIP) != null
                && QuestActivationAuthority.activate(player,
                new QuestActivationIntent.Npc(KrakenQuest.SAIL, id()))) {
            // Only the main inventory list is checked for a boat. A spruce boat is given only when
            // none is found there.
            if (player.getInventory().items.stream().noneMatch(s -> s.getItem() instanceof BoatItem)) {
                KrakenContent.give(player, new ItemStack(Items.SPRUCE_BOAT));
            }
            // 64 cannonballs from the block_factorys_bosses namespace are given on every
            // successful accept, whatever the player already carries.
            KrakenContent.give(player, new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.parse("block_factorys_bosses:cannonball")), 64));
            return NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, KrakenQuest.SAIL);
        }
        // The journal is checked before the trigger, so RETURN cannot complete without one.
        if (choice.equals("finish") && KrakenContent.hasJournal(player)
                && QuestService.onExternalTrigger(player, KrakenQuest.RETURN)) {
            // Scans every slot the inventory exposes in order. The first journal stack loses one
            // item and the scan stops, so exactly one journal is used up even when several are
            // carried.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.is(KrakenContent.JOURNAL.get())) { stack.shrink(1); break; }
            }
            return NpcActionResult.success(NpcActionResult.Effect.COMPLETED, KrakenQuest.RETURN);
        }
        return NpcActionResult.failure("screen.megacore.dialogue.failure_stale");
    }

    @Override
    public NpcActionResult handleQuestAction(ServerPlayer player, NpcDialogue.QuestAction action,
                                             ResourceLocation questId) {
        // Accepting SAIL goes through handleChoice so the ship check and starting gear apply.
        if (action == NpcDialogue.QuestAction.ACCEPT && questId.equals(KrakenQuest.SAIL)) {
            // Routing through handleChoice applies the ship check, the activation and the starting
            // gear the same way as picking the dialogue option.
            return handleChoice(player, "accept");
        }
        // All other quest actions use the shared NpcQuestActions handler under this role's id.
        return NpcQuestActions.execute(player, id(), action, questId);
    }
}
