/*
 * Swaps emeralds for a given currency item in trade costs and results, keeping the count and
 * leaving any other item untouched.
 */
package com.elneren.megacore.currency;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;

public final class CurrencyTradePolicy {
    private CurrencyTradePolicy() {}

    public static ItemCost cost(ItemCost original, Item currency) {
        return replaceCost(original, Items.EMERALD, currency);
    }

    public static ItemCost replaceCost(ItemCost original, Item source, Item replacement) {
        // A cost of 5 emeralds with gold coin as the currency becomes 5 gold coins; other costs
        // return the same object.
        return original.itemStack().is(source)
                ? new ItemCost(replacement, original.count())
                : original;
    }

    public static ItemStack result(ItemStack original, Item currency) {
        return original.is(Items.EMERALD)
                ? new ItemStack(currency, original.getCount())
                : original;
    }
}
