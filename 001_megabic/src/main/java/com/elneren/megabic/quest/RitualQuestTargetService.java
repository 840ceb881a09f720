/*
 * Publishes or clears a ritual quest's block marker through QuestBlockTargetService. While the
 * quest's bound entity is alive in the level, the marker is cleared; otherwise the marker points
 * at the anchor and shows the block expected there.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestTarget;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class RitualQuestTargetService {
    private RitualQuestTargetService() {
    }

    static void publish(
            ServerPlayer player,
            ServerLevel level,
            ResourceLocation questId,
            BlockPos anchor,
            List<ResourceLocation> acceptedBlocks,
            ResourceLocation icon,
            int color,
            String label,
            String prompt
    ) {
        // The bound entity is looked up in this level only, so one that is in another level, dead
        // or not living leaves the block marker shown.
        UUID boundId = QuestProgress.targetEntityUuid(player, questId).orElse(null);
        Entity bound = boundId == null ? null : level.getEntity(boundId);
        if (bound instanceof LivingEntity living && living.isAlive()) {
            QuestBlockTargetService.clear(player, questId);
            return;
        }

        ResourceLocation actual = BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(anchor).getBlock()
        );
        // An accepted block already at the anchor is shown as it is; otherwise the first accepted
        // id is shown. acceptedBlocks must not be empty, since getFirst throws on an empty list.
        // With only the infernal pumpkin accepted and air at the anchor, the pumpkin id is shown.
        ResourceLocation expected = acceptedBlocks.contains(actual)
                ? actual
                : acceptedBlocks.getFirst();
        QuestBlockTargetService.showExpectedBlock(
                player,
                questId,
                new QuestTarget(
                        level.dimension().location(),
                        anchor.getX(),
                        anchor.getY(),
                        anchor.getZ()
                ),
                expected,
                1,
                1,
                icon,
                color,
                label,
                prompt
        );
    }

    /**
     * Removes the quest's block marker whatever the quest state, as the encounter service does on
     * completion or when the quest is inactive.
     */
    static void clear(ServerPlayer player, ResourceLocation questId) {
        QuestBlockTargetService.clear(player, questId);
    }
}
