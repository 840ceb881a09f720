/*
 * Injects at the start of RecipeManager.apply and drops every recipe whose id has the jewelry
 * namespace from the parsed recipe map before the method handles it.
 */
package com.elneren.megarewards.mixin;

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

@Mixin(RecipeManager.class)
public abstract class JewelryRecipeIsolationMixin {
    @Inject(method = "apply", at = @At("HEAD"))
    private void megarewards$removeJewelryRecipes(
            Map<ResourceLocation, JsonElement> recipes,
            ResourceManager resourceManager,
            ProfilerFiller profiler,
            CallbackInfo callback
    ) {
        // Removing through keySet also removes each matching value. An id like jewelry:x goes,
        // while minecraft ids stay.
        recipes.keySet().removeIf(id -> "jewelry".equals(id.getNamespace()));
    }
}
