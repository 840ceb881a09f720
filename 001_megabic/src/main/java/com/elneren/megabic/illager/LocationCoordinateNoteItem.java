package com.elneren.megabic.illager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A landmark coordinate note. Its custom data names the landmark (`location`) and its dimension;
 * reading it tells the story and starts the landmark's discover quest.
 */
public final class LocationCoordinateNoteItem extends Item {
    public LocationCoordinateNoteItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The note is kept: reading it again only repeats the story.
        if (player instanceof ServerPlayer serverPlayer) IllagerExplorationQuests.read(serverPlayer, stack);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
