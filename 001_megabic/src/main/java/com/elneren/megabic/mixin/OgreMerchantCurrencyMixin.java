/*
 * Sets a gold price on every trade offer of the target merchant, looked up in MerchantCatalog by
 * the offer's result item. This happens after offers are generated and again after the entity's
 * save data is read.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.ccc.MerchantCatalog;
import com.elneren.megacore.currency.CurrencyOfferAccess;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.kingsandmonsters.entity.OgreMerchant", remap = false)
public abstract class OgreMerchantCurrencyMixin {
    /**
     * RETURN ensures the offer list is already filled when prices are assigned.
     */
    @Inject(method = "updateTrades", at = @At("RETURN"), require = 1)
    private void megabic$created(CallbackInfo callback) {
        megabic$currency();
    }

    /**
     * Repeating the pass after loading gives offers restored from save data prices from the
     * current catalog.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("RETURN"), require = 1)
    private void megabic$loaded(CompoundTag save, CallbackInfo callback) {
        megabic$currency();
    }

    @Unique
    private void megabic$currency() {
        // Every offer is overwritten, including ones already priced; the casts rely on the
        // merchant implementing Merchant and offers carrying CurrencyOfferAccess.
        for (final var offer : ((Merchant) this).getOffers()) {
            ((CurrencyOfferAccess) offer).megacore$setGoldPrice(MerchantCatalog.ogrePrice(offer.getResult()));
        }
    }
}
