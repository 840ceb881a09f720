/*
 * Logs each request an entity makes to play a sound that AudioDiagnostics classes as a bird event,
 * on either side. Each line records the entity, its silence flag, the volume, pitch and sound
 * source, the distance to the nearest player and its position.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.audio.AudioDiagnostics;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class BirdSoundRequestMixin {
	@Inject(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V", at = @At("HEAD"))
	private void megacore$birdSoundRequest(SoundEvent sound, float volume, float pitch, CallbackInfo callback) {
		if (!AudioDiagnostics.birdEvent(sound.getLocation().toString())) return;
		Entity entity = (Entity) (Object) this;
		// The rate-limit key includes both the sound and the side. Each bird sound is throttled
		// separately on client and server, at a limit of 6.
		if (!AudioDiagnostics.allow("bird-call/" + sound.getLocation() + "/" + entity.level().isClientSide(), 6)) return;
		// The search radius is 128 blocks. If no player is that close, the log says so instead of
		// giving a distance.
		Player nearest = entity.level().getNearestPlayer(entity, 128.0D);
		AudioDiagnostics.log("entity-call", "sound=" + sound.getLocation()
			+ " entity=" + entity.getId()
			+ " side=" + (entity.level().isClientSide() ? "client" : "server")
			+ " silent=" + entity.isSilent()
			+ " volume=" + volume
			+ " pitch=" + pitch
			+ " source=" + entity.getSoundSource()
			+ " nearestDistance=" + (nearest == null ? "none-within-128" : entity.distanceTo(nearest))
			+ " pos=" + entity.position());
	}
}
