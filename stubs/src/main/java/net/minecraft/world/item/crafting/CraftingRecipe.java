// Stand-in for Minecraft's CraftingRecipe: a recipe made in a crafting grid from a list of ingredients.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    NonNullList<Ingredient> getIngredients();

    boolean canCraftInDimensions(int width, int height);

    @Override
    default RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }
}
