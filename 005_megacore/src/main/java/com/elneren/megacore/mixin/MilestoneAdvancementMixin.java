/*
 * Feeds generated milestone advancements into each advancement reload by handing the manager's
 * incoming JSON map to MilestoneAdvancements. The manager then parses those entries alongside the
 * ones loaded from data packs.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.notification.MilestoneAdvancements;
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

/** Adds the generated quest and boss milestone advancements before the manager builds the loaded ones. */
@Mixin(ServerAdvancementManager.class)
public abstract class MilestoneAdvancementMixin {
    /**
     * HEAD places the hook before apply reads the map, so anything added there is built with the
     * rest, while an injection after the build would be too late.
     */
    @Inject(method = "apply", at = @At("HEAD"))
    private void megacore$appendMilestones(Map<ResourceLocation, JsonElement> advancements,
            ResourceManager resourceManager, ProfilerFiller profiler, CallbackInfo callback) {
        // Both the map and the resource manager are passed through, and MilestoneAdvancements
        // decides what is added.
        MilestoneAdvancements.append(advancements, resourceManager);
    }
}
