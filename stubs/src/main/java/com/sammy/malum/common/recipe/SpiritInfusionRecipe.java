// Stand-in for Malum's SpiritInfusionRecipe: a spirit altar recipe (input, spirits, extra pedestal items, result).
package com.sammy.malum.common.recipe;

import java.util.List;

import com.sammy.malum.core.systems.recipe.SpiritIngredient;
import com.sammy.malum.registry.common.recipe.MalumRecipeTypes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

public class SpiritInfusionRecipe implements Recipe<SingleRecipeInput> {
    public final SizedIngredient input;
    public final ItemStack result;
    public final List<SpiritIngredient> spirits;
    public final List<SizedIngredient> extraInputs;

    public SpiritInfusionRecipe(SizedIngredient input, ItemStack result, List<SpiritIngredient> spirits, List<SizedIngredient> extraInputs) {
        this.input = input;
        this.result = result;
        this.spirits = List.copyOf(spirits);
        this.extraInputs = List.copyOf(extraInputs);
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeType<?> getType() {
        return MalumRecipeTypes.SPIRIT_INFUSION.get();
    }
}
