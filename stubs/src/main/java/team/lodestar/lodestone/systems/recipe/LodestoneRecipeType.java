// Stand-in for Lodestone's LodestoneRecipeType: only the members this project calls.
package team.lodestar.lodestone.systems.recipe;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public final class LodestoneRecipeType {
    private LodestoneRecipeType() {
    }

    /** The first recipe of the type that matches the input, or null. */
    public static <I extends RecipeInput, T extends Recipe<I>> T getRecipe(Level level, RecipeType<T> type, I input) {
        return level.getRecipeManager().getRecipeFor(type, input, level).map(RecipeHolder::value).orElse(null);
    }
}
