// Stand-in for JEI's IRecipeSlotView: one slot of a laid-out recipe and the stacks it cycles through.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ItemStack> getItemStacks();

    Optional<ItemStack> getDisplayedItemStack();

    RecipeIngredientRole getRole();
}
