/*
 * Hooks JourneyMap's render specification so that the chunk coordinates it returns for a render
 * area pass through JourneyMapMappingPriority.order before any caller sees them. The shadowed map
 * type goes along, so the order can depend on the map type.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.JourneyMapMappingPriority;

import java.util.List;

import journeymap.client.model.map.MapType;
import journeymap.client.task.multi.RenderSpec;

import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RenderSpec.class, remap = false)
public abstract class JourneyMapRenderOrderMixin {

    /**
     * Shadowed from RenderSpec. This is the map type the spec was built for, and it is read only
     * as the first argument to the ordering call.
     */
    @Shadow
    @Final
    private MapType mapType;

    /**
     * Replaces the render area coordinates with the order chosen by JourneyMapMappingPriority.
     */
    @Inject(method = "getRenderAreaCoords", at = @At("RETURN"), cancellable = true, remap = false)
    private void megacore$prepareVisibleAndReserve(CallbackInfoReturnable<List<ChunkPos>> callback) {
        // The list JourneyMap built is handed over as is, and whatever order returns becomes the
        // method's result.
        callback.setReturnValue(JourneyMapMappingPriority.order(mapType, callback.getReturnValue()));
    }
}
