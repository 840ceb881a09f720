/*
 * Wraps a vanilla merchant trade as a one-time quest purchase. It is available only while it has
 * not been bought, is not out of stock and the caller's eligibility check passes. take runs the
 * activation callback before charging, so a false activation leaves the payment untouched.
 */
package com.elneren.megacore.npc;

import java.util.function.BooleanSupplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Single-use quest trade that is only offered while the player is eligible.
 */
final class NpcQuestMerchantOffer extends MerchantOffer {
    private final BooleanSupplier eligible;
    private final BooleanSupplier activate;
    private boolean purchased;

    NpcQuestMerchantOffer(
            ItemCost price,
            ItemStack result,
            BooleanSupplier eligible,
            BooleanSupplier activate
    ) {
        // Max uses is 1, so the base offer is out of stock after one trade. The result is copied
        // so later changes to the caller's stack do not alter the offer.
        super(price, result.copy(), 1, 0, 0.0F);
        this.eligible = eligible;
        this.activate = activate;
    }

    boolean available() {
        return !this.purchased && !this.isOutOfStock() && this.eligible.getAsBoolean();
    }

    boolean canTake(ItemStack always, ItemStack maybe) {
        return this.available() && this.satisfiedBy(always, maybe);
    }

    @Override
    public boolean take(ItemStack always, ItemStack maybe) {
        // Activation is attempted only after eligibility and the payment check pass. If it returns
        // false, the method returns before anything is deducted.
        if (!this.canTake(always, maybe) || !this.activate.getAsBoolean()) {
            return false;
        }

        boolean paid = super.take(always, maybe);
        if (!paid) {
            throw new IllegalStateException("Validated quest trade payment changed during activation");
        }

        this.purchased = true;
        return true;
    }
}
