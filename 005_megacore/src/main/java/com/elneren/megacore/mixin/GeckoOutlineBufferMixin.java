/*
 * Injects at the start of GeckoLib's GeoRenderer.checkAndRefreshBuffer so GeckoOutlineBuffers can
 * supply the vertex buffer instead of GeckoLib. @Pseudo with a string target lets this compile
 * without GeckoLib on the classpath.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.GeckoOutlineBuffers;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "software.bernie.geckolib.renderer.GeoRenderer", remap = false)
public interface GeckoOutlineBufferMixin {
    @Inject(method = "checkAndRefreshBuffer", at = @At("HEAD"), cancellable = true, remap = false)
    default void megacore$refreshCompleteOutlineBuffer(
            boolean shouldRefreshBuffer, VertexConsumer buffer, MultiBufferSource bufferSource,
            RenderType renderType, CallbackInfoReturnable<VertexConsumer> callback) {
        VertexConsumer completeBuffer = GeckoOutlineBuffers.refresh(shouldRefreshBuffer, bufferSource, renderType);
        // A null from refresh means no replacement, so the callback is left alone and GeckoLib's
        // own method runs. Any non-null buffer is returned at once and the original body is
        // skipped.
        if (completeBuffer != null) callback.setReturnValue(completeBuffer);
    }
}
