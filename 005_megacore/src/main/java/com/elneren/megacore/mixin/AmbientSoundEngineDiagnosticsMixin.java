/*
 * Reports each stream that the ambient sound engine is asked to stop, before the stop runs. The
 * report notes whether the stream's length had run out.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.AmbientAudioDiagnostics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import team.creative.ambientsounds.sound.AmbientSound;
import team.creative.ambientsounds.sound.AmbientSoundEngine;

@Mixin(value = AmbientSoundEngine.class, remap = false)
public abstract class AmbientSoundEngineDiagnosticsMixin {
	@Inject(method = "stop", at = @At("HEAD"))
	private void megacore$ambientStop(AmbientSound.SoundStream sound, CallbackInfo callback) {
		// lengthElapsed is true only when the duration is non-negative and no time remains. A
		// negative duration always gives false.
		AmbientAudioDiagnostics.nativeState(sound, "native-stop",
			"lengthElapsed=" + (sound.duration >= 0 && sound.remaining() <= 0));
	}
}
