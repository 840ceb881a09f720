package com.elneren.megacore.trophy;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;

/** Finds the stack worn in the player's Curios "active_trophy" slot. */
public final class ActiveTrophyInventory {
    public static final String SLOT = "active_trophy";

    private ActiveTrophyInventory() {
    }

    /** The first non-empty stack of the trophy slot, or empty when none is worn. */
    public static Optional<ItemStack> findEquipped(Player player) {
        return CuriosApi.getCuriosInventory(player)
                .flatMap(handler -> handler.getStacksHandler(SLOT))
                .flatMap(handler -> {
                    for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                        ItemStack stack = handler.getStacks().getStackInSlot(i);
                        if (!stack.isEmpty()) return Optional.of(stack);
                    }
                    return Optional.empty();
                });
    }
}
