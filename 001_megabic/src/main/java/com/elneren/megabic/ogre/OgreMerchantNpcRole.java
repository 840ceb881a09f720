/*
 * Supplies the ogre merchant's NPC behaviour: a fixed identity and look, a quest marker worked out
 * from the player's quest states, dialogue offers, and handling of the player's choices. Dialogue
 * offers the outpost quest first, then the royal toll quest, and otherwise only trade. Choice and
 * quest-action handling both accept quests through OgreQuestContinuityService. Each conversation
 * start first promotes the quest merchant to ambient, then notifies the continuity service.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcQuestActions;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcRoleCapability;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestLifecycleState;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

final class OgreMerchantNpcRole implements NpcRole {
    /**
     * These ids link the dialogue options to handleChoice and handleQuestAction, so all three must
     * use the same strings.
     */
    private static final String ACCEPT_OUTPOST = "accept_ogre_outpost";
    private static final String ACCEPT_ROYAL_TOLL = "accept_ogre_royal_toll";

    @Override
    public ResourceLocation id() {
        return OgreRoadIntroIds.MERCHANT_ROLE;
    }

    @Override
    public boolean usesPlayerSkin() {
        return false;
    }

    @Override
    public String nameKey() {
        return "npc.megabic.ogre_merchant";
    }

    @Override
    public int accentColor() {
        return 0x8EA84B;
    }

    @Override
    public Set<NpcRoleCapability> capabilities() {
        return Set.of(NpcRoleCapability.MERCHANT);
    }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer player, Entity entity) {
        // Only the merchant bound to this player shows a marker; for any other merchant entity the
        // player sees none.
        if (!OgreRoadIntroService.isBoundMerchant(player, entity)) {
            return NpcQuestMarker.NONE;
        }
        // This check comes before the turn-in check, so while FIND_MERCHANT is active no marker
        // appears even if another quest is active or available.
        if (QuestProgress.status(player, OgreRoadIntroIds.FIND_MERCHANT) == QuestStatus.ACTIVE) {
            return NpcQuestMarker.NONE;
        }
        // A turn-in marker outranks an offer: with ROYAL_TOLL active and FIND_OUTPOST available,
        // SIDE_TURN_IN is shown.
        if (QuestProgress.status(player, OgreRoadIntroIds.RETURN_TO_MERCHANT) == QuestStatus.ACTIVE
                || QuestProgress.status(player, OgreRoadIntroIds.ROYAL_TOLL) == QuestStatus.ACTIVE) {
            return NpcQuestMarker.SIDE_TURN_IN;
        }
        // Availability is read from the lifecycle state, not the progress status; either quest
        // being AVAILABLE gives SIDE_AVAILABLE.
        return QuestService.lifecycleState(
                player,
                OgreRoadIntroIds.FIND_OUTPOST) == QuestLifecycleState.AVAILABLE
                || QuestService.lifecycleState(
                player,
                OgreRoadIntroIds.ROYAL_TOLL) == QuestLifecycleState.AVAILABLE
                ? NpcQuestMarker.SIDE_AVAILABLE
                : NpcQuestMarker.NONE;
    }

    @Override
    public boolean canInteract(ServerPlayer player, Entity entity) {
        return OgreRoadIntroService.canInteractWithMerchant(player, entity);
    }

    @Override
    public void onConversationStarted(ServerPlayer player) {
        OgreRoadIntroService.promoteQuestMerchantToAmbient(player);
        OgreQuestContinuityService.onMerchantConversationStarted(player);
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        // The outpost offer is tested first, so when both quests could be activated only the
        // outpost offer is shown in this conversation.
        if (QuestActivationAuthority.canActivate(player, new QuestActivationIntent.Npc(
                OgreRoadIntroIds.FIND_OUTPOST,
                id()))) {
            return new NpcDialogue(
                    "dialogue.megabic.ogre_merchant.offer_outpost",
                    List.of(
                            NpcDialogue.Option.quest(
                                    ACCEPT_OUTPOST,
                                    "dialogue.megabic.ogre_merchant.accept_outpost",
                                    NpcDialogue.QuestAction.ACCEPT,
                                    OgreRoadIntroIds.FIND_OUTPOST,
                                    true),
                            new NpcDialogue.Option(
                                    "leave",
                                    "dialogue.megabic.ogre.leave",
                                    true)));
        }
        if (QuestActivationAuthority.canActivate(player, new QuestActivationIntent.Npc(
                OgreRoadIntroIds.ROYAL_TOLL,
                id()))) {
            // Unlike the outpost option, this accept option carries an extra consequence text key.
            return new NpcDialogue(
                    "dialogue.megabic.ogre_merchant.offer_royal_toll",
                    List.of(
                            NpcDialogue.Option.quest(
                                    ACCEPT_ROYAL_TOLL,
                                    "dialogue.megabic.ogre_merchant.accept_royal_toll",
                                    "dialogue.megabic.ogre_merchant.royal_toll_consequence",
                                    NpcDialogue.QuestAction.ACCEPT,
                                    OgreRoadIntroIds.ROYAL_TOLL,
                                    true),
                            new NpcDialogue.Option(
                                    "leave",
                                    "dialogue.megabic.ogre.leave",
                                    true)));
        }
        // This is the fallback when neither quest can be activated through this NPC: only a leave
        // option is offered.
        return new NpcDialogue(
                "dialogue.megabic.ogre_merchant.trade_only",
                List.of(new NpcDialogue.Option(
                        "leave",
                        "dialogue.megabic.ogre.leave",
                        true)));
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choiceId) {
        // The choice succeeds only when the continuity service accepts. A refused accept falls
        // through to the failure result below, because its id is not "leave".
        if (ACCEPT_OUTPOST.equals(choiceId)
                && OgreQuestContinuityService.acceptFindOutpost(player)) {
            return NpcActionResult.success(
                    NpcActionResult.Effect.ACCEPTED,
                    OgreRoadIntroIds.FIND_OUTPOST);
        }
        if (ACCEPT_ROYAL_TOLL.equals(choiceId)
                && OgreQuestContinuityService.acceptRoyalToll(player)) {
            // Accepting the royal toll is reported as COMPLETED and names both ROYAL_TOLL and
            // ROAD_UNDER_SEAL, rather than ACCEPTED.
            return NpcActionResult.success(
                    NpcActionResult.Effect.COMPLETED,
                    OgreRoadIntroIds.ROYAL_TOLL,
                    OgreRoadIntroIds.ROAD_UNDER_SEAL);
        }
        if ("leave".equals(choiceId)) {
            return NpcActionResult.none();
        }
        // An unknown choice id, or an accept that the continuity service refused, ends here.
        return NpcActionResult.failure("screen.megacore.dialogue.failure_unavailable");
    }

    @Override
    public NpcActionResult handleQuestAction(
            ServerPlayer player,
            NpcDialogue.QuestAction action,
            ResourceLocation questId) {
        // An ACCEPT for either merchant quest reuses handleChoice, so both paths share the same
        // acceptance rules. Any other quest or action goes to the generic NpcQuestActions executor
        // under this role's id.
        if (action == NpcDialogue.QuestAction.ACCEPT) {
            if (questId.equals(OgreRoadIntroIds.FIND_OUTPOST)) {
                return handleChoice(player, ACCEPT_OUTPOST);
            }
            if (questId.equals(OgreRoadIntroIds.ROYAL_TOLL)) {
                return handleChoice(player, ACCEPT_ROYAL_TOLL);
            }
        }
        return NpcQuestActions.execute(player, id(), action, questId);
    }
}
