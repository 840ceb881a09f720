/*
 * Each addEffect call inside execute of the listed procedures goes to
 * NativeSummonService.applyInternalEffect instead. The service receives three things: the entity
 * that was to get the effect, the effect, and the source entity execute was given. Its boolean
 * result replaces addEffect's, so each procedure continues as if the service's answer were the
 * real outcome of adding the effect.
 */
package com.elneren.megabic.mixin;

import com.elneren.megacore.combat.NativeSummonService;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = {
        "net.mcreator.borninchaosv.procedures.MissionerPriRanieniiSushchnostiProcedure",
        "net.mcreator.borninchaosv.procedures.MissionaryRaiderHitProcedure",
        "net.mcreator.borninchaosv.procedures.SwarmerPriRanieniiSushchnostiProcedure",
        "net.mcreator.borninchaosv.procedures.SpiritGudSproProcedure",
        "net.mcreator.borninchaosv.procedures.SerPumpkinheadWTelProcedure",
        "net.mcreator.borninchaosv.procedures.SerPumpkinheadPiProcedure",
        "net.mcreator.borninchaosv.procedures.LordPumpkinheadPriRanieniiSushchnostiProcedure",
        "net.mcreator.borninchaosv.procedures.LordPumpkinheadhitProcedure",
        "net.mcreator.borninchaosv.procedures.LordPumpkinheadHeadhitProcedure",
        "net.mcreator.borninchaosv.procedures.BonecallProcedure",
        "net.mcreator.borninchaosv.procedures.BonecallerSupRanProcedure",
        "net.mcreator.borninchaosv.procedures.BonescallerKoghdaSushchnostRanienaProcedure"
}, remap = false)
public abstract class NativeSummonCooldownMixin {
    // The leading parameters are the call's receiver and effect. The trailing ones capture
    // execute's level, x, y, z and entity in that order, so every target's execute must start with
    // that list or require = 1 fails loading.
    @Redirect(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z"), require = 1)
    private static boolean megabic$nativeSummonCooldown(LivingEntity entity, MobEffectInstance effect,
            LevelAccessor level, double x, double y, double z, Entity source) {
        // entity is who the procedure was adding the effect to, while source is the entity execute
        // received; the two can be the same entity when a procedure targets itself.
        return NativeSummonService.applyInternalEffect(source, entity, effect);
    }
}
