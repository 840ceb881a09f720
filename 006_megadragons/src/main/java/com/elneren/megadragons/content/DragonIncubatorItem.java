/*
 * Gates placement of the incubator. A server-side player without creative building can place it
 * only after completing the egg recovery quest, while creative players and client-side calls go
 * straight to normal block placement.
 */
package com.elneren.megadragons.content;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megadragons.runtime.DragonCompanionService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class DragonIncubatorItem extends BlockItem {

    public DragonIncubatorItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // The ServerPlayer check confines the quest lookup to the server. A failed check shows an
        // overlay message and returns FAIL without placing the block.
        if (context.getPlayer() instanceof ServerPlayer player
                && !player.getAbilities().instabuild
                && QuestProgress.status(player, DragonCompanionService.RECOVER_EGG_QUEST)
                != QuestStatus.COMPLETED) {
            player.displayClientMessage(
                    Component.translatable("message.megadragons.incubator.rada_required"),
                    true);
            return InteractionResult.FAIL;
        }
        return super.place(context);
    }
}
