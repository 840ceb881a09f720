/*
 * Hooks both loading entry points of SoundBufferLibrary at return. When AudioDiagnostics selects
 * an asset, the pack that serves it is logged through a gated helper. The returned future is then
 * replaced by one that routes the loaded stream or buffer through PcmAudioDiagnostics and reports
 * any failure. Unselected assets keep the original future.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.audio.AudioDiagnostics;
import com.elneren.megacore.client.PcmAudioDiagnostics;
import com.mojang.blaze3d.audio.SoundBuffer;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Logs which resource pack serves a diagnosed sound asset and passes its stream or
 * complete buffer through the PCM diagnostics, reporting load failures.
 */
@Mixin(SoundBufferLibrary.class)
public abstract class SoundBufferLibraryDiagnosticsMixin {
    /**
     * The library's resource provider, used here only to find which pack supplies an asset.
     */
    @Shadow @Final private ResourceProvider resourceManager;

    @Inject(method = "getStream", at = @At("RETURN"), cancellable = true)
    private void megacore$streamPcm(final ResourceLocation asset, final boolean loop,
                                    final CallbackInfoReturnable<CompletableFuture<AudioStream>> cir) {
        // Unselected assets return before any lookup or wrapping, leaving the original future in
        // place.
        if (!AudioDiagnostics.asset(asset.toString())) return;
        megacore$resource(asset);
        // The stream is passed to PcmAudioDiagnostics.stream, and whatever it returns is the
        // stream the caller receives. whenComplete reports a failure but still passes it on to
        // whoever waits on the future.
        cir.setReturnValue(cir.getReturnValue().thenApply(stream ->
                        PcmAudioDiagnostics.stream(asset.toString(), stream))
                .whenComplete((loaded, failure) -> {
                    // Failures from the original load and from the diagnostic step both arrive
                    // here.
                    if (failure != null) {
                        PcmAudioDiagnostics.failure(asset.toString(), failure);
                    }
                }));
    }

    @Inject(method = "getCompleteBuffer", at = @At("RETURN"), cancellable = true)
    private void megacore$bufferPcm(
            final ResourceLocation asset,
            final CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cir) {
        if (!AudioDiagnostics.asset(asset.toString())) return;
        megacore$resource(asset);
        // Unlike the stream path, the buffer is inspected and then returned unchanged.
        cir.setReturnValue(cir.getReturnValue().thenApply(buffer -> {
            PcmAudioDiagnostics.buffer(asset.toString(), buffer);
            return buffer;
        }).whenComplete((loaded, failure) -> {
            if (failure != null) {
                PcmAudioDiagnostics.failure(asset.toString(), failure);
            }
        }));
    }

    @Unique
    private void megacore$resource(final ResourceLocation asset) {
        // The log is gated by AudioDiagnostics.allow under the key resource/ plus the asset, so
        // each asset is limited separately.
        if (AudioDiagnostics.allow("resource/" + asset, 2)) {
            // getResource yields an Optional, and an asset that no pack provides is logged with
            // pack=MISSING.
            AudioDiagnostics.log("resource", "asset=" + asset
                    + " pack=" + resourceManager.getResource(asset)
                    .map(resource -> resource.sourcePackId()).orElse("MISSING"));
        }
    }
}
