/*
 * Routes each SpawnPlacements.checkSpawnRules call through DaytimeHostilePolicy.check, handing it
 * the type, level, reason and position along with a supplier that runs the vanilla rule.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.world.DaytimeHostilePolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(SpawnPlacements.class)
public abstract class DaytimeSpawnPlacementMixin {
	@WrapMethod(method = "checkSpawnRules")
	private static boolean megacore$nightLightForNaturalPredicates(final EntityType<?> type, final ServerLevelAccessor level, final MobSpawnType reason, final BlockPos position, final RandomSource random, final Operation<Boolean> original) {
		// The vanilla check runs only if the policy invokes the supplier. The random source is
		// captured by the lambda and is not given to the policy directly.
		return DaytimeHostilePolicy.check(type, level, reason, position, () -> original.call(type, level, reason, position, random));
	}
}
