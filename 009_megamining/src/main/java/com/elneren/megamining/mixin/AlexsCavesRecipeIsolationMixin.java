/*
 * Strips every recipe whose id namespace is alexscaves from the map passed to the recipe manager's
 * apply method, at its head, so no recipe is built from those entries.
 */
package com.elneren.megamining.mixin;

import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.RecipeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops every recipe in the Alex's Caves namespace before the recipe manager
 * loads them.
 */
@Mixin(RecipeManager.class)
public abstract class AlexsCavesRecipeIsolationMixin {
    @Inject(method = "apply", at = @At("HEAD"))
    private void megamining$removeAlexsCavesRecipes(
            Map<ResourceLocation, JsonElement> recipes,
            ResourceManager resourceManager,
            ProfilerFiller profiler,
            CallbackInfo callback) {
        // Only the id namespace is tested, so a recipe in another namespace that uses Alex's Caves
        // items still loads.
        recipes.keySet().removeIf(id -> "alexscaves".equals(id.getNamespace()));
    }
}
