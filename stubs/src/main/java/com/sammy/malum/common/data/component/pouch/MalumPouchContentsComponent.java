// Stand-in for Malum's pouch contents component: the stacks a spirit pouch holds.
package com.sammy.malum.common.data.component.pouch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public abstract class MalumPouchContentsComponent {
    private final List<ItemStack> items;

    protected MalumPouchContentsComponent(List<ItemStack> items) {
        this.items = items.stream().map(ItemStack::copy).toList();
    }

    public Iterable<ItemStack> getItems() {
        return items;
    }

    /** Fresh copies that the caller may change. */
    public List<ItemStack> getItemsCopy() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : items) copy.add(stack.copy());
        return copy;
    }
}
