/*
 * Removes every advancement definition whose id namespace is alexscaves from the map passed to the
 * server advancement manager's apply method, at its head, so those entries are gone before it
 * reads any of them.
 */
package com.elneren.megamining.mixin;

import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops every advancement in the Alex's Caves namespace before the server
 * advancement manager loads them.
 */
@Mixin(ServerAdvancementManager.class)
public abstract class AlexsCavesAdvancementIsolationMixin {
    @Inject(method = "apply", at = @At("HEAD"))
    private void megamining$removeAlexsCavesAdvancements(
            Map<ResourceLocation, JsonElement> advancements,
            ResourceManager resourceManager,
            ProfilerFiller profiler,
            CallbackInfo callback) {
        // Removing through keySet() deletes the entries from the backing map. Only the namespace
        // is compared, so alexscaves:foo is dropped while minecraft:foo stays.
        advancements.keySet().removeIf(id -> "alexscaves".equals(id.getNamespace()));
    }
}
