// Stand-in for JEI's IJeiRuntime: JEI's live managers once it has started.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IIngredientManager getIngredientManager();

    IIngredientVisibility getIngredientVisibility();

    IJeiHelpers getJeiHelpers();

    IRecipesGui getRecipesGui();
}
