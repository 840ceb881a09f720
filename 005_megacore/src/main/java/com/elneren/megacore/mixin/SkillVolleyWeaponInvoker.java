/*
 * Invoker interface: casting a ProjectileWeaponItem to it and calling megacore$shootVolley
 * forwards the arguments to the item's protected shoot method.
 */
package com.elneren.megacore.mixin;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes ProjectileWeaponItem's protected {@code shoot} method for skill volleys.
 */
@Mixin(ProjectileWeaponItem.class)
public interface SkillVolleyWeaponInvoker {
    /**
     * Parameter types and order must match the target shoot signature exactly, or the invoker
     * fails when the mixin is applied.
     */
    @Invoker("shoot")
    void megacore$shootVolley(ServerLevel level, LivingEntity shooter,
                              InteractionHand hand, ItemStack weapon,
                              List<ItemStack> projectiles, float velocity, float inaccuracy,
                              boolean creative, LivingEntity target);
}
