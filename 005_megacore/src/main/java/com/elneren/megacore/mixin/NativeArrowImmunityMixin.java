/*
 * Lets PlayerProjectileAccess.retainGuard rewrite the instanceof AbstractArrow test inside hurt on
 * each listed entity class. The original test result, the entity and the damage source go in, and
 * the returned boolean replaces the test result. Whatever hurt does on that test then follows the
 * new value. @Pseudo allows listed classes that are absent at load time to be skipped.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.elneren.megacore.combat.PlayerProjectileAccess;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * These entities check for AbstractArrow in hurt; PlayerProjectileAccess decides whether that
 * arrow check still applies to the damage source.
 */
@Pseudo
@Mixin(targets = {
    "net.mcreator.borninchaosv.entity.DarkVortexEntity",
    "net.mcreator.borninchaosv.entity.KrampusEntity",
    "net.mcreator.borninchaosv.entity.LifestealerEntity",
    "net.mcreator.borninchaosv.entity.LifestealerTrueFormEntity",
    "net.mcreator.borninchaosv.entity.LordPumpkinheadEntity",
    "net.mcreator.borninchaosv.entity.LordPumpkinheadWithoutaHorseEntity",
    "net.mcreator.borninchaosv.entity.LordsFelsteedEntity",
    "net.mcreator.borninchaosv.entity.LordTheHeadlessEntity",
    "net.mcreator.borninchaosv.entity.NightmareStalkerEntity",
    "net.mcreator.borninchaosv.entity.RidingLordsFelsteedEntity",
    "net.mcreator.borninchaosv.entity.SupremeBonescallerEntity",
    "net.mcreator.borninchaosv.entity.SupremeBonescallerNotDespawnEntity",
    "net.mcreator.desertsanddunes.entity.DustDevilEntity",
    "net.mcreator.desertsanddunes.entity.RedDustDevilEntity",
    "com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters.Ender_Guardian_Entity",
    "com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters.The_Harbinger_Entity",
    "com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.Ancient_Remnant.Ancient_Remnant_Entity"
}, remap = false)
public abstract class NativeArrowImmunityMixin {

    // The @Definition binds the name arrow in the @Expression to AbstractArrow. require = 1 makes
    // application fail where hurt has no such instanceof expression.
    @ModifyExpressionValue(
        method = "hurt",
        at = @At("MIXINEXTRAS:EXPRESSION"),
        require = 1
    )
    @Definition(id = "arrow", type = AbstractArrow.class)
    @Expression("? instanceof arrow")
    private boolean megacore$playerArrowAccess(
        boolean nativeImmunity, DamageSource source, float amount
    ) {
        // The cast goes through Object because the mixin class is not declared as an Entity, while
        // at runtime this is the target entity. For example, if the test was true and retainGuard
        // returns false, hurt continues as if the source were not an arrow.
        return PlayerProjectileAccess.retainGuard(
            nativeImmunity, (Entity) (Object) this, source);
    }
}
