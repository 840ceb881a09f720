/*
 * Redirects the batch-size lookup in MapPlayerTask.initTask. Day and night map tasks take their
 * size from JourneyMapMappingPriority.surfaceBatchSize, and every other map type falls through to
 * JourneyMap's own getEffectiveBatchSize with the original arguments. The map type is read through
 * the JourneyMapTaskTypeAccessor interface mixed into BaseMapTask.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.JourneyMapMappingPriority;

import journeymap.client.model.map.MapType;
import journeymap.client.task.multi.MapPlayerTask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = MapPlayerTask.class, remap = false)
public abstract class JourneyMapSurfaceBatchMixin {

    /**
     * Shadow of the static helper. The real method stands in for this body, so the AssertionError
     * is never reached at runtime.
     */
    @Shadow
    private static int getEffectiveBatchSize(int maxBatch, int zoomDimScale) {
        throw new AssertionError();
    }

    /**
     * Day and night map tasks use the surface batch size; other map types keep JourneyMap's
     * effective batch size.
     */
    @Redirect(
        method = "initTask",
        at = @At(
            value = "INVOKE",
            target = "Ljourneymap/client/task/multi/MapPlayerTask;getEffectiveBatchSize(II)I"
        ),
        remap = false
    )
    private int megacore$surfaceBatch(int configured, int dimensionScale) {
        // this is cast to the accessor interface to read the task's mapType field.
        MapType mapType = ((JourneyMapTaskTypeAccessor) this).megacore$mapType();
        // The surface path ignores dimensionScale and passes only the configured value.
        return mapType.isDayOrNight()
            ? JourneyMapMappingPriority.surfaceBatchSize(configured)
            : getEffectiveBatchSize(configured, dimensionScale);
    }
}
