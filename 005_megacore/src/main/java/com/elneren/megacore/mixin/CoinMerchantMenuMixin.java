/*
 * Links the villager trade screen to the coin wallet, always through the trading player and only
 * when that player is a ServerPlayer. Shift-moving coins into the player inventory deposits them
 * into the wallet first. Filling a payment slot for a coin-priced offer tops it up from the
 * wallet. Coins left in either payment slot go back to the wallet when another offer is selected
 * or the menu closes.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.currency.CurrencyService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantMenu.class)
public abstract class CoinMerchantMenuMixin extends AbstractContainerMenu {

	@Shadow
	@Final
	private Merchant trader;

	/**
	 * Holds the two payment slots (0 and 1) and the result slot that the wallet hooks read and
	 * write.
	 */
	@Shadow
	@Final
	private MerchantContainer tradeContainer;

	/**
	 * Needed only because the mixin extends AbstractContainerMenu, which gives it access to the
	 * protected moveItemStackTo it overrides.
	 */
	protected CoinMerchantMenuMixin(MenuType<?> menuType, int containerId) {
		super(menuType, containerId);
	}

	@Override
	protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
		// 移入玩家背包（槽位 3..39）时先把货币收入钱包
		if (start == 3 && end == 39 && this.trader.getTradingPlayer() instanceof ServerPlayer player) {
			// If the wallet took the whole stack, the move is done. Otherwise vanilla places what
			// is left, and the move still counts as success when the wallet took part. For
			// example, 70 coins with 64 taken leaves 6 for vanilla, and the result is true even if
			// they find no room.
			int inserted = CurrencyService.insert(player, stack, stack.getCount());
			if (inserted > 0 && stack.isEmpty()) {
				return true;
			}
			return super.moveItemStackTo(stack, start, end, reverse) || inserted > 0;
		}
		return super.moveItemStackTo(stack, start, end, reverse);
	}

	/**
	 * Runs after vanilla has moved matching items from the inventory into the payment slot, so the
	 * wallet only adds to what is already there.
	 */
	@Inject(method = "moveFromInventoryToPaymentSlot", at = @At("TAIL"))
	private void megacore$fund(int slot, ItemCost cost, CallbackInfo callback) {
		if (!(this.trader.getTradingPlayer() instanceof ServerPlayer player) || !CurrencyContent.isCoin(cost.itemStack())) {
			return;
		}

		ItemStack current = this.tradeContainer.getItem(slot);
		// A non-coin item already in the slot blocks the top-up, so coins are never merged into a
		// foreign stack.
		if (!current.isEmpty() && !CurrencyContent.isCoin(current)) {
			return;
		}

		// 从钱包取出货币补足付款槽，最多一组
		ItemStack moved = CurrencyService.extract(player, 64 - current.getCount());
		if (moved.isEmpty()) {
			return;
		}
		// The extracted stack gets the existing count added before it replaces the slot. With 20
		// coins present, 44 are requested, and the slot ends with at most 64.
		moved.grow(current.getCount());
		this.tradeContainer.setItem(slot, moved);
	}

	/**
	 * Refunds before vanilla refills the payment slots for the newly chosen offer, so the old
	 * coins are not pushed into the inventory instead.
	 */
	@Inject(method = "tryMoveItems", at = @At("HEAD"))
	private void megacore$refundSelection(int selectedRecipe, CallbackInfo callback) {
		this.megacore$refund();
	}

	/**
	 * Runs before vanilla hands the slot contents back on close, so coins go to the wallet rather
	 * than the inventory.
	 */
	@Inject(method = "removed", at = @At("HEAD"))
	private void megacore$refundClose(Player player, CallbackInfo callback) {
		this.megacore$refund();
	}

	@Unique
	private void megacore$refund() {
		// 把两个付款槽中的货币退回钱包
		if (!(this.trader.getTradingPlayer() instanceof ServerPlayer player)) {
			return;
		}
		for (int slot = 0; slot < 2; slot++) {
			ItemStack stack = this.tradeContainer.getItem(slot);
			// After a deposit, the same stack object is set back into the slot so the container
			// records its changed contents.
			if (CurrencyService.insert(player, stack, stack.getCount()) > 0) {
				this.tradeContainer.setItem(slot, stack);
			}
		}
	}

}
