/*
 * Supplies the Workbench's item list and the recipes that make a given output.
 */
package com.elneren.megacore.client.jei;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface WorkbenchCatalog {
    List<ItemStack> items();

    List<WorkbenchRecipe> recipes(ItemStack output);
}
