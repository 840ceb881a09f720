/*
 * Overrides two EpicFightCameraAPI queries at their head: the focus pick range is always 15, and
 * ClientSkillTargeting.highlighted alone decides whether a target is outlined.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.ClientSkillTargeting;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.client.camera.EpicFightCameraAPI;

/** Gives cast targets the native Epic Fight outline and a fixed focus pick range. */
@Mixin(value = EpicFightCameraAPI.class, remap = false)
public abstract class NativeCombatTargetMixin {

	@Inject(method = "getFocusingEntityPickRange", at = @At("HEAD"), cancellable = true)
	private void megacore$range(CallbackInfoReturnable<Integer> callback) {
		// The native range calculation never runs; this constant alone sets how far focusing can
		// pick an entity.
		callback.setReturnValue(15);
	}

	@Inject(method = "shouldHighlightTarget", at = @At("HEAD"), cancellable = true)
	private void megacore$liveOutline(Entity target, CallbackInfoReturnable<Boolean> callback) {
		// A false result here also removes any outline the native logic would have drawn.
		callback.setReturnValue(ClientSkillTargeting.highlighted(target));
	}
}
