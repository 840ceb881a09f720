/*
 * Routes coin stacks that a container menu would shift into a player's inventory into the player's
 * wallet, kept by CurrencyService, and sweeps the inventory into that wallet after each
 * server-side click. The deposit hook runs before vanilla moveItemStackTo and claims the move only
 * when the wallet took some coins. Otherwise vanilla placement carries on with the stack as it
 * stands.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.currency.CurrencyService;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerMenu.class)
public abstract class CoinContainerMenuMixin {

	/**
	 * The menu's slot list, read so the deposit hook can check every slot in the target range.
	 */
	@Shadow
	@Final
	public NonNullList<Slot> slots;

	/**
	 * The early return turns away non-coin stacks and any empty or out-of-range span (start below
	 * 0, end past the list, start not below end) before the wallet is touched.
	 */
	@Inject(method = "moveItemStackTo", at = @At("HEAD"), cancellable = true)
	private void megacore$deposit(ItemStack stack, int start, int end, boolean reverse, CallbackInfoReturnable<Boolean> callback) {
		if (!CurrencyContent.isCoin(stack) || start < 0 || end > this.slots.size() || start >= end) {
			return;
		}

		// 目标范围必须全部属于同一个玩家背包
		Inventory target = null;
		for (int index = start; index < end; index++) {
			Slot slot = this.slots.get(index);
			// Each slot in the range must belong to one and the same Inventory and accept the
			// stack, so a span that mixes a chest with player slots falls back to vanilla.
			if (!(slot.container instanceof Inventory inventory) || !slot.mayPlace(stack) || target != null && target != inventory) {
				return;
			}
			target = inventory;
		}
		// Only a server player has a wallet here, so client-side moves stay with vanilla.
		if (target == null || !(target.player instanceof ServerPlayer player)) {
			return;
		}

		int inserted = CurrencyService.insert(player, stack, stack.getCount());
		if (inserted <= 0) {
			return;
		}
		// At least one coin was deposited, so vanilla placement is skipped and the move reports
		// success.
		callback.setReturnValue(true);
	}

	/**
	 * Runs when every click returns, on server players only, and collects any coins now in the
	 * inventory into the wallet.
	 */
	@Inject(method = "clicked", at = @At("RETURN"))
	private void megacore$commit(int slot, int button, ClickType type, Player player, CallbackInfo callback) {
		if (player instanceof ServerPlayer serverPlayer) {
			CurrencyService.collectInventory(serverPlayer);
		}
	}

}
