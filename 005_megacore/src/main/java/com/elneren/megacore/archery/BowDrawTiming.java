/*
 * Turns the ranged-weapon pull-time attribute, given in seconds, into a full-draw tick count and a
 * clamped draw fraction.
 */
package com.elneren.megacore.archery;

import net.fabric_extras.ranged_weapon.api.EntityAttributes_RangedWeapon;
import net.minecraft.world.entity.LivingEntity;

public final class BowDrawTiming {
    private BowDrawTiming() {
    }

    public static int fullDrawTicks(LivingEntity entity) {
        double seconds = entity.getAttributeValue(EntityAttributes_RangedWeapon.PULL_TIME.entry);
        // At 20 ticks per second, 1.0 s gives 20 ticks. The floor of 1 keeps the division in
        // progress from hitting zero.
        return (int) Math.max(1L, Math.round(seconds * 20.0D));
    }

    public static float progress(LivingEntity entity, float elapsedTicks) {
        return Math.clamp(elapsedTicks / fullDrawTicks(entity), 0.0F, 1.0F);
    }
}
