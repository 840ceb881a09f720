/*
 * Before the targeted registry registers each entity, looks up its id in HabitatCatalog and, when
 * the id is listed, sets the builder's mob category from the catalog entry.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.habitat.HabitatCatalog;

import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.pinguin.init.WinterUpdateModEntities", remap = false)
public abstract class WinterHabitatCategoryMixin {
	@Inject(method = "register", at = @At("HEAD"))
	private static void megabic$category(String name, EntityType.Builder<?> builder, CallbackInfoReturnable<?> callback) {
		// The name is prefixed to match catalog keys, so register("x") looks up winter_update:x.
		// Unlisted names leave the builder untouched.
		HabitatCatalog.Mob mob = HabitatCatalog.MOBS.get("winter_update:" + name);
		if (mob != null)
			((HabitatEntityBuilderAccess) builder).megabic$category(mob.category());
	}
}
