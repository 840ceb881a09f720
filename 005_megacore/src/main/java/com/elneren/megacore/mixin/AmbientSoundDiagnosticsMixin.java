/*
 * Diagnoses ambient sound groups. After each tick it works out why a group is or is not playing,
 * then logs that state with the volume settings and environment values behind it. Logging is
 * throttled in two stages: an unchanged state is suppressed for 15 seconds, and the shared
 * "ambient-schedule" rate limiter must also allow each line. The last state worked out is kept so
 * that deactivation can report it next to both streams. The play and playTransition hooks report
 * the stream each one returns.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.audio.AudioDiagnostics;
import com.elneren.megacore.client.AmbientAudioDiagnostics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import team.creative.ambientsounds.AmbientSounds;
import team.creative.ambientsounds.condition.AmbientSelection;
import team.creative.ambientsounds.engine.AmbientEngine;
import team.creative.ambientsounds.environment.AmbientEnvironment;
import team.creative.ambientsounds.region.AmbientRegion;
import team.creative.ambientsounds.sound.AmbientSound;

@Mixin(value = AmbientSound.class, remap = false)
public abstract class AmbientSoundDiagnosticsMixin {
	@Shadow public String fullName;
	@Shadow public AmbientSound.SoundStream stream1;
	@Shadow public AmbientSound.SoundStream stream2;
	@Shadow protected float cachedAimedConditionVolume;
	@Shadow protected float cachedAimedOutputVolume;
	@Shadow protected float currentOutputVolume;
	@Shadow protected int pauseTimer;
	@Shadow protected AmbientEngine engine;

	/**
	 * An empty string means this group has never logged. Together with no selection and no
	 * streams, this lets an idle group that never logged return without classifying.
	 */
	@Unique private String megacore$lastSchedule = "";
	/**
	 * Holds the most recent state worked out for this group, which the deactivate hook reads. It
	 * stays "not-evaluated" until a tick gets past the early returns.
	 */
	@Unique private String megacore$decision = "not-evaluated";
	@Unique private long megacore$lastScheduleAt;

	@Inject(method = "tick", at = @At("RETURN"))
	private void megacore$ambientSchedule(AmbientEnvironment env, AmbientSelection selection, CallbackInfoReturnable<Boolean> cir) {
		if (this.fullName == null) return;
		if (selection == null && this.stream1 == null && this.stream2 == null && megacore$lastSchedule.isEmpty()) return;
		// The checks run in priority order, so the first one that fails names the state. For
		// example, a selection with condition volume 0.5, output volume 0 and an assigned stream
		// reports output-muted, not stream-assigned.
		String state = selection == null ? "region-selection-rejected"
			: this.cachedAimedConditionVolume <= 0.0F ? "sound-condition-rejected"
			: this.cachedAimedOutputVolume <= 0.0F ? "output-muted"
			: this.stream1 != null ? "stream-assigned"
			: this.pauseTimer > 0 ? "waiting-pause" : "ready";
		this.megacore$decision = state;
		long now = System.nanoTime();
		// The same state seen within 15 s (15_000_000_000 ns) of the last logged one is skipped. A
		// changed state goes straight on to the rate limiter.
		if (state.equals(megacore$lastSchedule) && now - megacore$lastScheduleAt < 15_000_000_000L) return;
		// The limiter is checked before the state and time are recorded. A change that the limiter
		// blocks is therefore not marked as logged, and is tried again on the next tick.
		if (!AudioDiagnostics.allow("ambient-schedule", 48)) return;
		megacore$lastSchedule = state;
		megacore$lastScheduleAt = now;
		AmbientSound self = (AmbientSound) (Object) this;
		// The region name is fullName up to its last dot, e.g. "forest.birds" gives "forest". A
		// name with no dot is used whole.
		int separator = this.fullName.lastIndexOf('.');
		String regionName = separator < 0 ? this.fullName : this.fullName.substring(0, separator);
		AmbientRegion region = this.engine.getRegion(regionName);
		AudioDiagnostics.log("ambient-schedule",
			"group=" + this.fullName
				+ " state=" + state
				+ " pauseTicks=" + this.pauseTimer
				+ " targetCondition=" + this.cachedAimedConditionVolume
				+ " targetVolume=" + this.cachedAimedOutputVolume
				+ " currentVolume=" + this.currentOutputVolume
				+ " groupSetting=" + self.volumeSetting
				+ " modSetting=" + AmbientSounds.CONFIG.volume
				+ " dimensionSetting=" + (env.dimension == null ? "none" : env.dimension.volumeSetting)
				+ " regionSetting=" + (region == null ? "unknown" : region.volumeSetting)
				+ " engine=" + this.engine.name
				+ " regionFeatureVolume=" + (region == null || region.features == null ? "unused"
					: env.terrain.airPocket == null ? "not-scanned" : env.terrain.airPocket.volume(region.features))
				+ " nativeMuted=" + env.muted
				+ " night=" + env.night
				+ " hour=" + env.dayTimeHour
				+ " soundTimeFactor=" + (self.time == null ? "any" : self.time.value(env))
				+ " rainSurface=" + env.rainSurfaceVolume
				+ " requiresRain=" + self.overallRaining
				+ " underwater=" + env.underwater
				+ (this.stream1 == null ? "" : " " + AmbientAudioDiagnostics.identity(this.stream1)));
	}

	@Inject(method = { "play", "playTransition" }, at = @At("RETURN"))
	private void megacore$ambientSelected(int index, AmbientEnvironment env, CallbackInfoReturnable<AmbientSound.SoundStream> cir) {
		AmbientAudioDiagnostics.nativeState(cir.getReturnValue(), "selected", "group=" + this.fullName + " index=" + index);
	}

	@Inject(method = "deactivate", at = @At("HEAD"))
	private void megacore$ambientDeactivate(CallbackInfo callback) {
		// This runs before the original deactivate body, so both streams are reported while still
		// held, along with the last state worked out for the group.
		String detail = "group=" + this.fullName
			+ " lastSelection=" + this.megacore$decision
			+ " targetCondition=" + this.cachedAimedConditionVolume;
		AmbientAudioDiagnostics.nativeState(this.stream1, "owner-deactivate", detail);
		AmbientAudioDiagnostics.nativeState(this.stream2, "owner-deactivate", detail);
	}
}
