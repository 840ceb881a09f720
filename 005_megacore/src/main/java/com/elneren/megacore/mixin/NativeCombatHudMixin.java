/*
 * Cancels four BattleModeGui render methods at their head, so Epic Fight draws none of its stamina
 * bar, charging bar, normal skills or weapon-innate skill.
 */
package com.elneren.megacore.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.client.gui.BattleModeGui;

/** Cancels Epic Fight's own stamina, charging and skill HUD elements. */
@Mixin(value = BattleModeGui.class, remap = false)
public abstract class NativeCombatHudMixin {

	/**
	 * One handler covers all four targets, so each must take (GuiGraphics, DeltaTracker); the
	 * cancel has no condition.
	 */
	@Inject(method = { "renderStaminaBar", "renderChargingBar",
			"renderNormalSkills", "renderWeaponInnateSkill" }, at = @At("HEAD"),
			cancellable = true)
	private void megacore$ownedHud(GuiGraphics graphics, DeltaTracker partial,
			CallbackInfo callback) {
		callback.cancel();
	}
}
