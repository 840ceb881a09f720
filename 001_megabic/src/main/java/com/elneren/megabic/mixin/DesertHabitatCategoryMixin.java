/*
 * Overrides the mob category of entities while the target mod registers them, using categories
 * looked up in HabitatCatalog.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.habitat.HabitatCatalog;

import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.desertsanddunes.init.DesertsanddunesModEntities", remap = false)
public abstract class DesertHabitatCategoryMixin {
    @Inject(method = "register", at = @At("HEAD"))
    private static void megabic$category(String id, EntityType.Builder<?> builder, CallbackInfoReturnable<?> value) {
        // The catalog key is the mod namespace plus the raw id, e.g. id "x" looks up
        // "desertsanddunes:x".
        final var mob = HabitatCatalog.MOBS.get("desertsanddunes:" + id);
        // Runs before register's body uses the builder, so the category written here is the one
        // built into the type; ids missing from the catalog keep their own.
        if (mob != null) ((HabitatEntityBuilderAccess) builder).megabic$category(mob.category());
    }
}
