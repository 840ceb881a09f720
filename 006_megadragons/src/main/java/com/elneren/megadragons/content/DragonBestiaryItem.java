/*
 * Using the item asks the bestiary service to open its screen for the server player, and the held
 * stack is returned unchanged on both sides.
 */
package com.elneren.megadragons.content;

import com.elneren.megadragons.runtime.DragonBestiaryService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Opens the dragon bestiary screen with the world's current records. */
public final class DragonBestiaryItem extends Item {

    public DragonBestiaryItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            DragonBestiaryService.requestOpen(serverPlayer);
        }
        // sidedSuccess yields SUCCESS on the client and CONSUME on the server, and the stack is
        // never used up here.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
