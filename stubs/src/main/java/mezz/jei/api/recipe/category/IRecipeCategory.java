// Stand-in for JEI's IRecipeCategory: how one recipe type is shown, here its title.
package mezz.jei.api.recipe.category;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.network.chat.Component;

public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();

    Component getTitle();
}
