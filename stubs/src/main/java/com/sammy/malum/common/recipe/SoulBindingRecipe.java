// Stand-in for Malum's SoulBindingRecipe: a soulbinding brazier recipe that grants a geas.
package com.sammy.malum.common.recipe;

import java.util.List;

import com.sammy.malum.core.systems.geas.GeasEffectType;
import com.sammy.malum.core.systems.recipe.SpiritIngredient;
import com.sammy.malum.registry.common.recipe.MalumRecipeTypes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

public class SoulBindingRecipe implements Recipe<SingleRecipeInput> {
    public final SizedIngredient input;
    public final List<SizedIngredient> extraInputs;
    public final List<SpiritIngredient> spirits;
    public final GeasEffectType result;

    public SoulBindingRecipe(SizedIngredient input, List<SizedIngredient> extraInputs, List<SpiritIngredient> spirits, GeasEffectType result) {
        this.input = input;
        this.extraInputs = List.copyOf(extraInputs);
        this.spirits = List.copyOf(spirits);
        this.result = result;
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in, HolderLookup.Provider registries) {
        return result.createDefaultStack();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result.createDefaultStack();
    }

    @Override
    public RecipeType<?> getType() {
        return MalumRecipeTypes.SOUL_BINDING.get();
    }
}
