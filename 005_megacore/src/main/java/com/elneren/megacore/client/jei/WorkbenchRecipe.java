/*
 * One recipe as the Workbench shows it: the station label, its drawable view with ingredient
 * availability, and the crafting recipe holder, which may be null.
 */
package com.elneren.megacore.client.jei;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

public record WorkbenchRecipe(
        Component station,
        WorkbenchRecipeView view,
        @Nullable RecipeHolder<CraftingRecipe> crafting
) {
}
