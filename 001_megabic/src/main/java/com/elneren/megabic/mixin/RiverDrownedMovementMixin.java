/*
 * Hooks Drowned.wantsToSwim on the logical server. It forces false for Overworld Drowned that
 * count as river residents and stand where the river habitat accepts the Drowned role. In every
 * other case the callback is untouched and vanilla logic decides.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.river.RiverHabitat;
import com.elneren.megabic.river.RiverMobSpawning;

import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Resident river Drowned in the Overworld walk over accepted river beds
 * instead of swimming.
 */
@Mixin(Drowned.class)
public abstract class RiverDrownedMovementMixin {
	@Inject(method = "wantsToSwim", at = @At("HEAD"), cancellable = true)
	private void megabic$walkOnShallowBed(CallbackInfoReturnable<Boolean> callback) {
		Drowned drowned = (Drowned) (Object) this;
		// The habitat test uses the mob's current block position, so the answer can change as it
		// moves. If any condition fails, nothing is set.
		if (!drowned.level().isClientSide && drowned.level().dimension().equals(Level.OVERWORLD)
				&& RiverMobSpawning.resident(drowned) && RiverHabitat.accepts(RiverHabitat.terrain(drowned.level()),
						RiverHabitat.Role.DROWNED, drowned.blockPosition()))
			callback.setReturnValue(false);
	}
}
