/*
 * Routes right-clicks on a soul worker station's controller block to its block entity. useItemOn
 * handles a held item: the client predicts success when either the seal or the upgrade slot
 * accepts the item, and the server either hands output-only players to the default interaction or
 * tries quickInsert. open refuses players who cannot collect output, showing a message that
 * depends on the station kind. Otherwise it lets a controlling player claim the station and run
 * its setup steps, then opens the menu with controllerPos, which fromNetwork reads back on the
 * client.
 */
package com.elneren.megacompanions.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class SoulWorkerStationInteraction {
    private SoulWorkerStationInteraction() {}

    public static ItemInteractionResult useItemOn(Level level, BlockPos controllerPos, Player player, ItemStack heldStack) {
        if (!(level.getBlockEntity(controllerPos) instanceof SoulWorkerStationBlockEntity station)) {
            return ItemInteractionResult.FAIL;
        }
        if (level.isClientSide()) {
            // This is only the client's guess, so the hand swing appears right away; the server's
            // quickInsert decides what actually happens.
            return station.canPlaceItem(station.sealSlot(), heldStack) || station.canPlaceItem(station.upgradeSlot(), heldStack)
                    ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return ItemInteractionResult.FAIL;
        }
        // A player who may collect output but not control the station never inserts; the default
        // block interaction runs instead.
        if (!station.canControl(player) && station.canCollectOutput(player)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return station.quickInsert(serverPlayer, heldStack)
                ? ItemInteractionResult.SUCCESS
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    public static InteractionResult open(Level level, BlockPos controllerPos, Player player) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(controllerPos) instanceof SoulWorkerStationBlockEntity station)) {
            return InteractionResult.FAIL;
        }
        if (!station.canCollectOutput(player)) {
            String key = station.stationKind() == 0
                    ? "message.megacompanions.quarry.foreign"
                    : "message.megacompanions.farm.foreign";
            player.displayClientMessage(Component.translatable(key), true);
            return InteractionResult.SUCCESS;
        }
        // Only a controlling player claims the station and triggers structure completion and
        // workpost migration; output-only players just get the menu.
        if (station.canControl(player)) {
            station.claim(player);
            station.tryCompleteStructure();
            station.tryMigrateLegacyWorkpost();
        }
        player.openMenu(station, controllerPos);
        return InteractionResult.SUCCESS;
    }
}
