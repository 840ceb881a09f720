/*
 * Gathers Magic Arrow impact hooks: a replaceable damage multiplier, plus knockback and iframe
 * handling that forward to SkillImpactScope.
 */
package com.elneren.megacore.skills;

import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/** Impact hooks for Magic Arrow: damage multiplier and knockback scope. */
public final class MagicArrowImpact {
    /**
     * Static multiplier for every Magic Arrow target, 1.0 unless setVulnerability replaces it for
     * all arrows.
     */
    private static ToDoubleFunction<LivingEntity> vulnerability = target -> 1.0D;
    private MagicArrowImpact() { }

    public static void setVulnerability(ToDoubleFunction<LivingEntity> provider) {
        vulnerability = provider;
    }

    public static float multiplier(LivingEntity target) {
        return (float) vulnerability.applyAsDouble(target);
    }

    /**
     * Returns whatever SkillImpactScope.run returns; MagicArrowEntity plays hit effects only when
     * it is true.
     */
    public static boolean run(LivingEntity target, float knockback, boolean bypassConfiguredIframes,
            Supplier<Boolean> action) {
        return SkillImpactScope.run(target, knockback, bypassConfiguredIframes, action);
    }
    public static void knockback(LivingKnockBackEvent event) { SkillImpactScope.knockback(event); }
}
