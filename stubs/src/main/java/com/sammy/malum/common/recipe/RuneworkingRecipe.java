// Stand-in for Malum's RuneworkingRecipe: a runic workbench recipe (primary and secondary input, output).
package com.sammy.malum.common.recipe;

import com.sammy.malum.registry.common.recipe.MalumRecipeTypes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class RuneworkingRecipe implements Recipe<RuneworkingRecipe.RunicWorkbenchRecipeInput> {
    public final Ingredient primaryInput;
    public final Ingredient secondaryInput;
    public final ItemStack output;

    public RuneworkingRecipe(Ingredient primaryInput, Ingredient secondaryInput, ItemStack output) {
        this.primaryInput = primaryInput;
        this.secondaryInput = secondaryInput;
        this.output = output;
    }

    @Override
    public boolean matches(RunicWorkbenchRecipeInput in, Level level) {
        return primaryInput.test(in.primary()) && secondaryInput.test(in.secondary());
    }

    @Override
    public ItemStack assemble(RunicWorkbenchRecipeInput in, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    @Override
    public RecipeType<?> getType() {
        return MalumRecipeTypes.RUNEWORKING.get();
    }

    /** The workbench's two stacks. */
    public record RunicWorkbenchRecipeInput(ItemStack primary, ItemStack secondary) implements RecipeInput {
        @Override
        public ItemStack getItem(int index) {
            return index == 0 ? primary : secondary;
        }

        @Override
        public int size() {
            return 2;
        }
    }
}
