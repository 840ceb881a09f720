/*
 * Passes every value returned by Level.getSkyDarken, together with the level, through
 * DaytimeHostilePolicy.skyDarken, which may keep that value or substitute another.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.world.DaytimeHostilePolicy;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class DaytimeSpawnLightMixin {
	@Inject(method = "getSkyDarken", at = @At("RETURN"), cancellable = true)
	private void megacore$scopedSpawnSkylight(final CallbackInfoReturnable<Integer> callback) {
		callback.setReturnValue(DaytimeHostilePolicy.skyDarken((Level) (Object) this, callback.getReturnValue()));
	}
}
