/*
 * Supplies the royal defence quest's objective rows: one row per trial kind, in enum order, each
 * counting 0 or 1 out of 1.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.api.QuestObjectiveRow;
import com.elneren.megacore.quest.api.QuestObjectiveRowProvider;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

final class OgreRoyalTrialObjectiveRowProvider implements QuestObjectiveRowProvider {
    @Override
    public ResourceLocation questId() {
        return OgreRoadIntroIds.ROYAL_DEFENCE;
    }

    @Override
    public List<QuestObjectiveRow> rows(ServerPlayer player, QuestDefinition definition) {
        Entity king = player.serverLevel() == player.getServer().overworld()
                ? OgreKingQuestService.findKing(player.serverLevel()) : null;
        // Reading through state() also merges a live mask into the saved one; without a readable
        // king, the remembered mask is shown instead. For example, mask 0b101 marks mage and
        // captain done and leaves brute open.
        OgreRoyalTrialState state = OgreRoyalTrialGuidanceService.state(player, king);
        int completedMask = state != null ? state.completedMask()
                : OgreRoyalTrialGuidanceService.rememberedMask(player);
        return Arrays.stream(OgreRoyalTrialState.Kind.values())
                .map(kind -> new QuestObjectiveRow(
                        kind.id(),
                        kind.translationKey(),
                        (completedMask & 1 << kind.ordinal()) != 0 ? 1 : 0,
                        1))
                .toList();
    }
}
