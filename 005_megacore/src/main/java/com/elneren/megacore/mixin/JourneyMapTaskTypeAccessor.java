/*
 * Generates a getter for BaseMapTask's mapType field. Other mixins read a task's map type by
 * casting the task to this interface.
 */
package com.elneren.megacore.mixin;

import journeymap.client.model.map.MapType;
import journeymap.client.task.multi.BaseMapTask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BaseMapTask.class, remap = false)
public interface JourneyMapTaskTypeAccessor {

    @Accessor(value = "mapType", remap = false)
    MapType megacore$mapType();
}
