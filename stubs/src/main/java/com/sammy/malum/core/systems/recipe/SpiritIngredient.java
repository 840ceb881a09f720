// Stand-in for Malum's SpiritIngredient: a count of one spirit item a recipe needs.
package com.sammy.malum.core.systems.recipe;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SpiritIngredient {
    private final Item spirit;
    private final int count;

    public SpiritIngredient(Item spirit, int count) {
        this.spirit = spirit;
        this.count = count;
    }

    public boolean test(ItemStack stack) {
        return stack.is(spirit);
    }

    public int count() {
        return count;
    }

    public ItemStack asItemStack() {
        return new ItemStack(spirit, count);
    }
}
