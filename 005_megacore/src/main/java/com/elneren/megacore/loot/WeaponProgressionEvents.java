/*
 * Keeps the crafted weapons and inventories of players with a selectable class tied to the weapon
 * progression service. Crafting binds the crafted stack. Login, respawn and a periodic tick each
 * resynchronize the whole inventory. Every handler acts only for server-side players, so
 * client-side firings do nothing. Nothing runs until register adds the four listeners to the
 * NeoForge game bus.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.classes.ClassService;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class WeaponProgressionEvents {
    private WeaponProgressionEvents() {
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(WeaponProgressionEvents::onItemCrafted);
        bus.addListener(WeaponProgressionEvents::onPlayerLogin);
        bus.addListener(WeaponProgressionEvents::onPlayerRespawn);
        bus.addListener(WeaponProgressionEvents::onPlayerTick);
    }

    private static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && ClassService.getPlayerClass(player).isSelectable()) {
            // event.getCrafting() is the crafted result stack, so binding happens as the item is
            // taken from the output.
            WeaponProgressService.bindCraftedWeapon(player, event.getCrafting());
        }
    }

    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && ClassService.getPlayerClass(player).isSelectable()) {
            WeaponProgressService.synchronizeInventory(player);
        }
    }

    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && ClassService.getPlayerClass(player).isSelectable()) {
            WeaponProgressService.synchronizeInventory(player);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // The modulo check runs a resync on every 20th tick of the player's own tick counter, for
        // example at ticks 0, 20 and 40. That is once a second at the normal 20 ticks per second.
        if (event.getEntity() instanceof ServerPlayer player
                && player.tickCount % 20 == 0
                && ClassService.getPlayerClass(player).isSelectable()) {
            WeaponProgressService.synchronizeInventory(player);
        }
    }
}
