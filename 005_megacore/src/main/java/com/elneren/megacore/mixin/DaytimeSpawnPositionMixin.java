/*
 * Routes the NeoForge spawn-position check through DaytimeHostilePolicy.check, using the mob's
 * type and its current block position.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.world.DaytimeHostilePolicy;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.EventHooks;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EventHooks.class)
public abstract class DaytimeSpawnPositionMixin {
	@WrapMethod(method = "checkSpawnPosition", remap = false)
	private static boolean megacore$nightLightForPosition(final Mob mob, final ServerLevelAccessor level, final MobSpawnType reason, final Operation<Boolean> original) {
		// The original check, including any event it fires, runs only when the policy calls the
		// supplier.
		return DaytimeHostilePolicy.check(mob.getType(), level, reason, mob.blockPosition(), () -> original.call(mob, level, reason));
	}
}
