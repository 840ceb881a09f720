/*
 * Wraps onHitEntity for each arrow so that hits on living entities by tagged arrows run inside
 * extra skill handling. Spell arrows are checked first and pass the original hit to
 * SpellArrowProperties.hit as a callback. Barrage arrows run the original inside an impact scope
 * and a barrage damage context. Every other hit calls the original directly.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.BarrageDelivery;
import com.elneren.megacore.skills.ClassSkillDamageContext;
import com.elneren.megacore.skills.SkillImpactScope;
import com.elneren.megacore.spell.SpellArrowProperties;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbstractArrow.class)
public abstract class OwnedBarrageArrowMixin {
    @WrapMethod(method = "onHitEntity")
    private void megacore$barrageImpact(
            EntityHitResult hit,
            Operation<Void> original
    ) {
        // Spell ownership wins: an arrow owned by both spell and barrage logic never reaches the
        // barrage path when it hits a living entity.
        if (hit.getEntity() instanceof LivingEntity living
                && SpellArrowProperties.owns((AbstractArrow) (Object) this)) {
            SpellArrowProperties.hit((AbstractArrow) (Object) this, living,
                    () -> original.call(hit));
            return;
        }
        if (!BarrageDelivery.owns((AbstractArrow) (Object) this)
                || !(hit.getEntity() instanceof LivingEntity target)) {
            original.call(hit);
            return;
        }
        // The original hit is nested inside both wrappers, so it runs only if SkillImpactScope.run
        // and then ClassSkillDamageContext.run invoke their callbacks; the inner callback returns
        // true after calling it.
        SkillImpactScope.run(target, 0.5F, true, () -> ClassSkillDamageContext.run(
                ArchersCampaignService.BARRAGE,
                () -> {
                    original.call(hit);
                    return true;
                }
        ));
    }
}
