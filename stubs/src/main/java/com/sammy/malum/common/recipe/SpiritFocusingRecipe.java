// Stand-in for Malum's SpiritFocusingRecipe: a spirit crucible recipe (impetus input, spirits, time, output).
package com.sammy.malum.common.recipe;

import java.util.List;

import com.sammy.malum.core.systems.recipe.SpiritIngredient;
import com.sammy.malum.registry.common.recipe.MalumRecipeTypes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public class SpiritFocusingRecipe implements Recipe<SingleRecipeInput> {
    public final Ingredient input;
    public final ItemStack output;
    public final List<SpiritIngredient> spirits;
    /** Work ticks at speed 1. */
    public final int time;

    public SpiritFocusingRecipe(Ingredient input, ItemStack output, List<SpiritIngredient> spirits, int time) {
        this.input = input;
        this.output = output;
        this.spirits = List.copyOf(spirits);
        this.time = time;
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    @Override
    public RecipeType<?> getType() {
        return MalumRecipeTypes.SPIRIT_FOCUSING.get();
    }
}
