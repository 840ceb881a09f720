/*
 * Rewrites each merchant offer as it is built, once the gold coin is registered, passing both
 * costs and the result through CurrencyTradePolicy with the gold coin. Through CurrencyOfferAccess
 * it also lets other code change an offer later, either by swapping one payment item for another
 * or by setting a flat gold price. The final fields are shadowed as Mutable so these rewrites can
 * assign them.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.currency.CurrencyOfferAccess;
import com.elneren.megacore.currency.CurrencyTradePolicy;

import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantOffer.class)
public abstract class CoinMerchantOfferMixin implements CurrencyOfferAccess {

	@Shadow
	@Final
	@Mutable
	private ItemCost baseCostA;

	@Shadow
	@Final
	@Mutable
	private Optional<ItemCost> costB;

	@Shadow
	@Final
	@Mutable
	private ItemStack result;

	/**
	 * Together with demand and priceMultiplier, these are the price adjustments that setGoldPrice
	 * clears.
	 */
	@Shadow
	private int specialPriceDiff;

	@Shadow
	private int demand;

	@Shadow
	@Final
	@Mutable
	private float priceMultiplier;

	/**
	 * Injects at the return of the full constructor, after vanilla has assigned every field. If
	 * the gold coin is not bound, the offer is left as built.
	 */
	@Inject(method = "<init>(Lnet/minecraft/world/item/trading/ItemCost;Ljava/util/Optional;Lnet/minecraft/world/item/ItemStack;IIZIIFI)V", at = @At("RETURN"))
	private void megacore$goldPayment(ItemCost first, Optional<ItemCost> second, ItemStack output, int uses, int maxUses, boolean rewardExp, int priceDiff, int demand, float multiplier, int xp, CallbackInfo callback) {
		if (!CurrencyContent.GOLD_COIN.isBound()) {
			return;
		}
		this.baseCostA = megacore$cost(this.baseCostA);
		// An absent second cost stays absent, because map only runs on a present value.
		this.costB = this.costB.map(CoinMerchantOfferMixin::megacore$cost);
		this.result = CurrencyTradePolicy.result(this.result, CurrencyContent.GOLD_COIN.get());
	}

	@Unique
	private static ItemCost megacore$cost(ItemCost cost) {
		return CurrencyTradePolicy.cost(cost, CurrencyContent.GOLD_COIN.get());
	}

	/**
	 * Changes only the payment items, through replaceCost. The result stack and pricing fields are
	 * left alone.
	 */
	@Override
	public void megacore$replacePayment(Item from, Item to) {
		this.baseCostA = CurrencyTradePolicy.replaceCost(this.baseCostA, from, to);
		this.costB = this.costB.map(cost -> CurrencyTradePolicy.replaceCost(cost, from, to));
	}

	@Override
	public void megacore$setGoldPrice(int price) {
		// Accepts 1 to 64, the size of one payment stack. A price of 0 or 65 throws.
		if (price < 1 || price > 64) {
			throw new IllegalArgumentException("Gold price outside one payment stack: " + price);
		}
		// The offer then costs exactly the given number of gold coins with no second item. Zeroing
		// the special price, demand and multiplier leaves the price adjustments with nothing to
		// add, so a price of 5 stays 5.
		this.baseCostA = new ItemCost(CurrencyContent.GOLD_COIN.get(), price);
		this.costB = Optional.empty();
		this.specialPriceDiff = 0;
		this.demand = 0;
		this.priceMultiplier = 0.0F;
	}

}
