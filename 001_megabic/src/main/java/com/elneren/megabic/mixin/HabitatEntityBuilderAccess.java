/*
 * Exposes a setter for EntityType.Builder's category field, reached by casting a builder to this
 * interface.
 */
package com.elneren.megabic.mixin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityType.Builder.class)
public interface HabitatEntityBuilderAccess {
    @Mutable
    @Accessor("category")
    void megabic$category(MobCategory value);
}
