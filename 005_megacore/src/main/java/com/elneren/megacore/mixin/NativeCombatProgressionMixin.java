/*
 * Cancels the static handleChangeSkill handler at its head, so every CPChangeSkill packet from a
 * client is dropped before Epic Fight changes any skill.
 */
package com.elneren.megacore.mixin;

import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.network.EpicFightServerBoundPayloadHandler;
import yesman.epicfight.network.client.CPChangeSkill;

/** Ignores Epic Fight's client skill-change packet on the server. */
@Mixin(value = EpicFightServerBoundPayloadHandler.class, remap = false)
public interface NativeCombatProgressionMixin {

	/**
	 * The mixin is an interface to match its target, and the handler is private static to match
	 * the static target method.
	 */
	@Inject(method = "handleChangeSkill", at = @At("HEAD"), cancellable = true)
	private static void megacore$ownedProgression(CPChangeSkill payload, IPayloadContext context,
			CallbackInfo callback) {
		callback.cancel();
	}
}
