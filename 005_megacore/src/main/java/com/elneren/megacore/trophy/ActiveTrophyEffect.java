/*
 * Callback run at impact with the player, the trophy stack and the ground hit point.
 */
package com.elneren.megacore.trophy;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

@FunctionalInterface
public interface ActiveTrophyEffect {
    void execute(ServerPlayer player, ItemStack trophy, BlockHitResult impact);
}
