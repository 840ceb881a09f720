// Stand-in for Malum's codex CraftingPage: a page showing a 3x3 crafting grid and its output.
package com.sammy.malum.client.screen.codex.pages.recipe.vanilla;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class CraftingPage {
    private final ItemStack outputStack;
    private final List<ItemStack> inputStacks;

    public CraftingPage(ItemStack outputStack, List<ItemStack> inputStacks) {
        this.outputStack = outputStack;
        this.inputStacks = List.copyOf(inputStacks);
    }
}
