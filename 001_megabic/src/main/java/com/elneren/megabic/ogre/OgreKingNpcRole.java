/*
 * Defines the ogre king's dialogue role. The king is drawn without a player skin, interaction
 * permission is delegated to the quest service, and the dialogue offered depends on whether the
 * price-of-the-throne quest is active. Choosing treaty or challenge calls the matching quest
 * service method. A true result reports the quest as updated, a false result or unknown id
 * produces a failure message, and leave produces no action.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

final class OgreKingNpcRole implements NpcRole {
    /**
     * These ids tie the options built in dialogue to the cases in handleChoice, so the two must
     * change together.
     */
    private static final String TREATY = "choose_ogre_treaty";
    private static final String CHALLENGE = "choose_ogre_challenge";

    @Override
    public boolean usesPlayerSkin() {
        return false;
    }

    @Override
    public ResourceLocation id() {
        return OgreRoadIntroIds.KING_ROLE;
    }

    @Override
    public String nameKey() {
        return "npc.megabic.ogre_king";
    }

    @Override
    public int accentColor() {
        return 0xB98A3E;
    }

    @Override
    public boolean canInteract(ServerPlayer player, Entity entity) {
        return OgreKingQuestService.canInteractWithKing(player, entity);
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        // Any status other than ACTIVE yields only the leave option, so treaty and challenge
        // cannot be offered outside the active quest.
        if (QuestProgress.status(player, OgreRoadIntroIds.PRICE_OF_THRONE) != QuestStatus.ACTIVE) {
            return new NpcDialogue(
                    "dialogue.megabic.ogre_king.silent",
                    List.of(new NpcDialogue.Option(
                            "leave",
                            "dialogue.megabic.ogre.leave",
                            true
                    ))
            );
        }
        // Both choices carry a PROGRESS action on the same quest plus a consequence text key,
        // alongside a plain leave option.
        return new NpcDialogue(
                "dialogue.megabic.ogre_king.choice",
                List.of(
                        new NpcDialogue.Option(
                                TREATY,
                                "dialogue.megabic.ogre_king.treaty",
                                "dialogue.megabic.ogre_king.treaty_consequence",
                                true,
                                NpcDialogue.QuestAction.PROGRESS,
                                OgreRoadIntroIds.PRICE_OF_THRONE
                        ),
                        new NpcDialogue.Option(
                                CHALLENGE,
                                "dialogue.megabic.ogre_king.challenge",
                                "dialogue.megabic.ogre_king.challenge_consequence",
                                true,
                                NpcDialogue.QuestAction.PROGRESS,
                                OgreRoadIntroIds.PRICE_OF_THRONE
                        ),
                        new NpcDialogue.Option(
                                "leave",
                                "dialogue.megabic.ogre.leave",
                                true
                        )
                )
        );
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choiceId) {
        // A service method returning false means the choice was not accepted, and any other id is
        // treated the same way.
        boolean accepted = switch (choiceId) {
            case TREATY -> OgreKingQuestService.chooseTreaty(player);
            case CHALLENGE -> OgreKingQuestService.chooseChallenge(player);
            default -> false;
        };
        if (accepted) {
            return NpcActionResult.success(
                    NpcActionResult.Effect.UPDATED,
                    OgreRoadIntroIds.PRICE_OF_THRONE
            );
        }
        // Leave gets here because it is neither treaty nor challenge, and it returns no action
        // rather than the unavailable failure that a rejected or unknown choice gets.
        return "leave".equals(choiceId)
                ? NpcActionResult.none()
                : NpcActionResult.failure("screen.megacore.dialogue.failure_unavailable");
    }
}
