// Stand-in for JEI's IRecipeManager: recipe categories, lookups, layouts and recipe types by id.
package mezz.jei.api.recipe;

import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.ingredients.IIngredientSupplier;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.resources.ResourceLocation;

/**
 * Declares only the lookups this project uses; JEI's interface has many more members.
 */
public interface IRecipeManager {
    <T> IRecipeCategory<T> getRecipeCategory(RecipeType<T> recipeType);

    <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType);

    <T> IIngredientSupplier getRecipeIngredients(IRecipeCategory<T> category, T recipe);

    <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> category, T recipe,
                                                                      IFocusGroup focusGroup);

    Optional<RecipeType<?>> getRecipeType(ResourceLocation recipeUid);
}
