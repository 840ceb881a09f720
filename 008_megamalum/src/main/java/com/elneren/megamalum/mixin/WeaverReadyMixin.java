/*
 * On the server side, and before onCraft's own body runs, reports the weaver's workbench's current
 * output to WorkshopProgress as completed, skipping it when the output is empty.
 */
package com.elneren.megamalum.mixin;

import com.elneren.megamalum.WorkshopProgress;
import com.sammy.malum.common.block.curiosities.weavers_workbench.WeaversWorkbenchBlockEntity;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WeaversWorkbenchBlockEntity.class, remap = false)
public abstract class WeaverReadyMixin {
    /**
     * HEAD means the output is read before anything in onCraft runs.
     */
    @Inject(method = "onCraft", at = @At("HEAD"))
    private void ready(CallbackInfo callback) {
        var bench = (WeaversWorkbenchBlockEntity) (Object) this;
        if (bench.getLevel() instanceof ServerLevel level) {
            var output = bench.getOutput();
            if (!output.isEmpty()) WorkshopProgress.complete(level, bench, output, bench.getItemPos());
        }
    }
}
