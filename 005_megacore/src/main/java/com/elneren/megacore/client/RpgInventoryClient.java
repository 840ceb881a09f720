/*
 * Handles screen openings on the client. A Curios screen that is not already an RpgInventoryScreen
 * is swapped for an RpgInventoryScreen built over the same CuriosContainer and the player's
 * inventory. When the game mode lacks infinite items, the vanilla InventoryScreen is cancelled and
 * the server is asked to open the Curios menu instead.
 */
package com.elneren.megacore.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.client.gui.CuriosScreen;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;
import top.theillusivec4.curios.common.network.client.CPacketOpenCurios;

/**
 * Replaces the Curios screen with Megacore's screen, and redirects the vanilla inventory
 * (outside creative) to the Curios menu.
 */
public final class RpgInventoryClient {
	private RpgInventoryClient() { }

	public static void onOpening(ScreenEvent.Opening event) {
		var minecraft = Minecraft.getInstance();
		// Both branches below dereference the player and the game mode, so nothing happens until
		// both exist.
		if (minecraft.player == null || minecraft.gameMode == null) return;
		// The check for RpgInventoryScreen leaves an already-replaced screen alone, so it is not
		// wrapped a second time.
		if (event.getNewScreen() instanceof CuriosScreen curios && !(curios instanceof RpgInventoryScreen)) {
			event.setNewScreen(new RpgInventoryScreen((CuriosContainer) curios.getMenu(), minecraft.player.getInventory()));
		} else if (event.getNewScreen() instanceof InventoryScreen && !minecraft.gameMode.hasInfiniteItems()) {
			event.setCanceled(true);
			// The request carries a copy of the stack held on the cursor, not the live stack from
			// the open menu.
			PacketDistributor.sendToServer(new CPacketOpenCurios(minecraft.player.containerMenu.getCarried().copy()));
		}
	}
}
