package com.elneren.megadragons.content;

import com.elneren.megadragons.runtime.DragonCompanionService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class DragonRoostItem extends BlockItem {

    public DragonRoostItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * A roost needs a hatched dragon (creative players skip that) and each player keeps one. The
     * check is made on the server.
     */
    @Override
    public InteractionResult place(BlockPlaceContext context) {
        if (context.getPlayer() instanceof ServerPlayer player
                && !DragonCompanionService.canPlaceRoost(player, context.getClickedPos())) {
            player.displayClientMessage(Component.translatable("message.megadragons.roost.place_refused"), true);
            return InteractionResult.FAIL;
        }
        return super.place(context);
    }
}
