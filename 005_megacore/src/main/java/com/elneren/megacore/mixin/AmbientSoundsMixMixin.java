/*
 * Gives each ambient sound stream an episode number from AmbientAudioDiagnostics.nextEpisode(). It
 * also decides once whether that stream is traced, and the AmbientEpisodeAccess methods expose
 * both values. For a traced stream, loading its audio logs the stream identity, asset and
 * category. The returned future is then wrapped so the decoded PCM passes through
 * PcmAudioDiagnostics and any load failure is reported.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.audio.AudioDiagnostics;
import com.elneren.megacore.client.AmbientAudioDiagnostics;
import com.elneren.megacore.client.AmbientEpisodeAccess;
import com.elneren.megacore.client.PcmAudioDiagnostics;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "team.creative.ambientsounds.sound.AmbientSound$SoundStream", remap = false)
public abstract class AmbientSoundsMixMixin implements AmbientEpisodeAccess {
	@Unique private final long megacore$episode = AmbientAudioDiagnostics.nextEpisode();
	/**
	 * Sampling happens once per stream at construction, under the "ambient-episodes" limit of 16.
	 * A stream is therefore traced on every load or on none.
	 */
	@Unique private final boolean megacore$traceEpisode = AudioDiagnostics.allow("ambient-episodes", 16);

	@Override
	public long megacore$ambientEpisode() {
		return megacore$episode;
	}

	@Override
	public boolean megacore$traceAmbientEpisode() {
		return megacore$traceEpisode;
	}

	@Inject(method = "getAudioStream", at = @At("RETURN"), cancellable = true)
	private void megacore$ambientPcm(SoundBufferLibrary loader, ResourceLocation asset, boolean loop, CallbackInfoReturnable<CompletableFuture<AudioStream>> callback) {
		SoundInstance self = (SoundInstance) (Object) this;
		if (!megacore$traceEpisode) return;
		String identity = AmbientAudioDiagnostics.identity(self);
		AudioDiagnostics.log("ambient-stream", identity + " asset=" + asset + " category=" + self.getSource());
		// thenApply swaps in the diagnostic stream for the loaded one. whenComplete only observes
		// errors and passes a failure on to the caller unchanged.
		callback.setReturnValue(callback.getReturnValue()
			.thenApply(stream -> PcmAudioDiagnostics.stream(asset.toString(), stream, identity))
			.whenComplete((value, error) -> {
				if (error != null) PcmAudioDiagnostics.failure(asset.toString(), error);
			}));
	}
}
