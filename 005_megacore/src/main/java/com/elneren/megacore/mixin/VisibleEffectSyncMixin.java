/*
 * Reports every effect change on a living entity to VisibleEffectSync. Added and updated effects
 * both go to updated; removals go to removed. Each call is injected at TAIL, so it runs after the
 * vanilla handler's own work.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.skills.VisibleEffectSync;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class VisibleEffectSyncMixin {
	@Inject(method = "onEffectAdded", at = @At("TAIL"))
	private void megacore$effectAdded(MobEffectInstance effect, Entity source, CallbackInfo ci) {
		// A new effect is reported the same way as an update, so the sync side needs only one path
		// for current effect state.
		VisibleEffectSync.updated((LivingEntity) (Object) this, effect);
	}

	@Inject(method = "onEffectUpdated", at = @At("TAIL"))
	private void megacore$effectUpdated(MobEffectInstance effect, boolean refreshAttributes, Entity source, CallbackInfo ci) {
		VisibleEffectSync.updated((LivingEntity) (Object) this, effect);
	}

	@Inject(method = "onEffectRemoved", at = @At("TAIL"))
	private void megacore$effectRemoved(MobEffectInstance effect, CallbackInfo ci) {
		VisibleEffectSync.removed((LivingEntity) (Object) this, effect);
	}
}
