// Stand-in for JEI's RecipeTypes: the vanilla recipe categories, here crafting.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeTypes {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final RecipeType<RecipeHolder<CraftingRecipe>> CRAFTING =
        (RecipeType) RecipeType.create("minecraft", "crafting", RecipeHolder.class);

    private RecipeTypes() {
    }
}
