/*
 * Defines the outpost leader NPC: a fixed id, name key and accent colour, and no player skin. The
 * quest turn-in marker shows only to a player bound to this leader while HEAR_TERMS is active, and
 * the interaction gate is left to the intro service. Every player gets the same two-option
 * dialogue. Accepting the terms succeeds, reporting HEAR_TERMS completed, only when the continuity
 * service completes the captain dialogue.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

final class OgreOutpostLeaderNpcRole implements NpcRole {
    private static final String ACCEPT_TERMS = "accept_ogre_terms";

    public boolean usesPlayerSkin() {
        return false;
    }

    @Override
    public ResourceLocation id() {
        return OgreRoadIntroIds.OUTPOST_LEADER_ROLE;
    }

    @Override
    public String nameKey() {
        return "npc.megabic.ogre_outpost_leader";
    }

    @Override
    public int accentColor() {
        return 0xA8633A;
    }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer player, Entity entity) {
        // Both conditions must hold; a bound leader with HEAR_TERMS in any other status shows no
        // marker.
        return OgreRoadIntroService.isBoundLeader(player, entity)
                && QuestProgress.status(player, OgreRoadIntroIds.HEAR_TERMS)
                == QuestStatus.ACTIVE
                        ? NpcQuestMarker.SIDE_TURN_IN
                        : NpcQuestMarker.NONE;
    }

    @Override
    public boolean canInteract(ServerPlayer player, Entity entity) {
        return OgreRoadIntroService.canInteractWithLeader(player, entity);
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        // The option ids must match handleChoice: ACCEPT_TERMS for the quest option and the
        // literal "leave" for the exit.
        return new NpcDialogue("dialogue.megabic.ogre_leader.offer_terms", List.of(
                NpcDialogue.Option.quest(ACCEPT_TERMS,
                        "dialogue.megabic.ogre_leader.accept_terms",
                        "dialogue.megabic.ogre_leader.terms_consequence",
                        NpcDialogue.QuestAction.PROGRESS,
                        OgreRoadIntroIds.HEAR_TERMS, true),
                new NpcDialogue.Option("leave",
                        "dialogue.megabic.ogre.leave", true)));
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choiceId) {
        // "leave" returns no effect, and any other unknown id returns the unavailable failure.
        if (!ACCEPT_TERMS.equals(choiceId)) {
            return "leave".equals(choiceId)
                    ? NpcActionResult.none()
                    : NpcActionResult.failure(
                            "screen.megacore.dialogue.failure_unavailable");
        }
        // A refusal from the continuity service returns the same unavailable failure as an unknown
        // choice.
        if (!OgreQuestContinuityService.completeCaptainDialogue(player)) {
            return NpcActionResult.failure(
                    "screen.megacore.dialogue.failure_unavailable");
        }
        return NpcActionResult.success(
                NpcActionResult.Effect.COMPLETED,
                OgreRoadIntroIds.HEAR_TERMS);
    }
}
