// Stand-in for JEI's IIngredientSupplier: a recipe's ingredients by role.
package mezz.jei.api.ingredients;

import java.util.Collection;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IIngredientSupplier {
    Collection<ITypedIngredient<?>> getIngredients(RecipeIngredientRole role);
}
