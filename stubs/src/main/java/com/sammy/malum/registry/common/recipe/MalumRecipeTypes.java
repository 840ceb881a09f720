// Stand-in for Malum's MalumRecipeTypes: the recipe kinds of its workshop devices.
package com.sammy.malum.registry.common.recipe;

import java.util.function.Supplier;

import com.sammy.malum.common.recipe.RuneworkingRecipe;
import com.sammy.malum.common.recipe.SoulBindingRecipe;
import com.sammy.malum.common.recipe.SpiritFocusingRecipe;
import com.sammy.malum.common.recipe.SpiritInfusionRecipe;
import com.sammy.malum.common.recipe.VoidFavorRecipe;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public final class MalumRecipeTypes {
    public static final Supplier<RecipeType<SpiritInfusionRecipe>> SPIRIT_INFUSION = type("malum:spirit_infusion");
    public static final Supplier<RecipeType<SpiritFocusingRecipe>> SPIRIT_FOCUSING = type("malum:spirit_focusing");
    public static final Supplier<RecipeType<SoulBindingRecipe>> SOUL_BINDING = type("malum:soul_binding");
    public static final Supplier<RecipeType<RuneworkingRecipe>> RUNEWORKING = type("malum:runeworking");
    public static final Supplier<RecipeType<VoidFavorRecipe>> VOID_FAVOR = type("malum:void_favor");

    private MalumRecipeTypes() {
    }

    private static <T extends Recipe<?>> Supplier<RecipeType<T>> type(String id) {
        // The type is only created and never entered in the recipe-type registry in this stub,
        // unlike Malum, which registers each of its recipe types.
        RecipeType<T> type = RecipeType.simple(id);
        return () -> type;
    }
}
