/*
 * Gates bird bait placement on the server. The encounter is asked before placement; a refusal
 * shows on the action bar and fails the use. Only a placement that actually went through is
 * reported back to the encounter.
 */
package com.elneren.megadragons.content;

import com.elneren.megadragons.runtime.StymphalianEncounters;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class BirdBaitItem extends BlockItem {

    public BirdBaitItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Bait goes down only where the encounter allows it (overworld, open sky, one bait a world);
     * once placed it calls or redirects the bird.
     */
    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // Without a server player (client side or no player), vanilla placement runs unchecked.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return super.place(context);
        }
        if (!StymphalianEncounters.canPlaceBait(player, context.getClickedPos())) {
            player.displayClientMessage(Component.translatable("message.megadragons.bird_bait.refused"), true);
            return InteractionResult.FAIL;
        }
        var pos = context.getClickedPos();
        InteractionResult result = super.place(context);
        // Only a placement that consumed the action registers the bait at the checked position.
        if (result.consumesAction()) {
            StymphalianEncounters.placeBait(player, pos);
        }
        return result;
    }
}
