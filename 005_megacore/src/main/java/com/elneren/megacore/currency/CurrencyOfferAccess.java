/*
 * Declares hooks to swap a payment item and set a gold price.
 */
package com.elneren.megacore.currency;

import net.minecraft.world.item.Item;

public interface CurrencyOfferAccess {
    void megacore$replacePayment(Item original, Item replacement);
    void megacore$setGoldPrice(int price);
}
