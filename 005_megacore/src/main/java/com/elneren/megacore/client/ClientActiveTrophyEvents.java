/*
 * Routes main-hand use presses made during combat to the equipped active trophy, and hides the
 * first-person hand while the local player's trophy is active. The use handler checks the open
 * screen, the prioritized-use item and the battle flag before looking at the equipped trophy. The
 * hand handler reads ClientActiveTrophyState, which server sync keeps up to date.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.input.PrioritizedUseItem;
import com.elneren.megacore.network.UseActiveTrophyPayload;
import com.elneren.megacore.trophy.ActiveTrophyInventory;
import com.elneren.megacore.trophy.ActiveTrophyRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientActiveTrophyEvents {
    private ClientActiveTrophyEvents() {}

    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) return;
        Minecraft client = Minecraft.getInstance();
        // A held prioritized use item keeps the press for itself, and so does any open screen or
        // the time outside battle.
        if (client.player == null || client.screen != null || PrioritizedUseItem.isHeldBy(client.player) || !ClientCombatState.battle()) return;

        boolean supportedEquippedTrophy = ActiveTrophyInventory.findEquipped(client.player)
                .filter(ActiveTrophyRegistry::supports).isPresent();
        if (!supportedEquippedTrophy) return;

        // Cancelling stops the vanilla use and the hand swing. The payload carries no data, so the
        // server has to resolve the trophy itself.
        event.setSwingHand(false);
        event.setCanceled(true);
        PacketDistributor.sendToServer(new UseActiveTrophyPayload());
    }

    public static void onRenderHand(RenderHandEvent event) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || !ClientActiveTrophyState.isActive(client.player.getId())) return;

        // Hide the first-person hand while the trophy is active.
        event.setCanceled(true);
    }
}
