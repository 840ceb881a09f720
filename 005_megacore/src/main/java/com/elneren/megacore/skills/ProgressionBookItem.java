package com.elneren.megacore.skills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A book that grants one technique or passive point when read on the server. */
public final class ProgressionBookItem extends Item {
    private final ProgressionBookType type;

    public ProgressionBookItem(Properties properties, ProgressionBookType type) {
        super(properties);
        this.type = type;
    }

    public ProgressionBookType type() {
        return type;
    }

    /** One copy is used up only when the point was granted; at the point limit the book stays. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer server && ProgressionBookService.consume(server, stack, type)) {
            stack.consume(1, player);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
