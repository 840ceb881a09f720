/*
 * Replaces the wandering trader's trade generation with offers drawn from MerchantCatalog, using
 * the trader's own random source.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.ccc.MerchantCatalog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WanderingTrader.class)
public abstract class WanderingMerchantStockMixin extends AbstractVillager {
    /**
     * This constructor exists only so the mixin can extend AbstractVillager and reach the
     * protected offers field and getRandom. Mixin constructors are not run.
     */
    protected WanderingMerchantStockMixin(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    @Inject(method = "updateTrades", at = @At("HEAD"), cancellable = true)
    private void megabic$rareStock(CallbackInfo callback) {
        // Assigns a whole new offer list instead of adding to the current one, so any earlier
        // offers are discarded.
        offers = MerchantCatalog.wanderingOffers(getRandom());
        // Cancelling skips vanilla updateTrades, so no vanilla trades are appended afterwards.
        callback.cancel();
    }
}
