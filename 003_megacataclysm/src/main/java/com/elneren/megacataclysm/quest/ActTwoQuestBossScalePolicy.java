/*
 * Sets a boss's size through the SCALE attribute. validate rejects a scale that isn't finite or
 * lies outside [0.5, 2.0], and apply calls it first. apply logs an error and returns false if the
 * entity has no SCALE attribute. It writes the base value and refreshes the hitbox only when the
 * value would actually change.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

final class ActTwoQuestBossScalePolicy {
    static final double NATIVE_SCALE = 1.0;
    static final double MALEDICTUS_SCALE = 1.6;
    static final double SCYLLA_SCALE = 1.65;
    private static final double MIN_AUTHORED_SCALE = 0.5;
    private static final double MAX_AUTHORED_SCALE = 2.0;
    private static final double EPSILON = 0.0001;

    private ActTwoQuestBossScalePolicy() {
    }

    /**
     * Both bounds are inclusive: 2.0 passes, while 2.01 throws, as do NaN and infinities.
     */
    static void validate(double authoredScale) {
        if (!Double.isFinite(authoredScale)
                || authoredScale < MIN_AUTHORED_SCALE
                || authoredScale > MAX_AUTHORED_SCALE) {
            throw new IllegalArgumentException("Native dungeon boss scale must be finite and within [0.5, 2.0]");
        }
    }

    static boolean apply(LivingEntity boss, double authoredScale) {
        validate(authoredScale);
        AttributeInstance scale = boss.getAttribute(Attributes.SCALE);
        if (scale == null) {
            MegaCataclysm.LOGGER.error(
                    "Cannot apply authored scale {} to {} {}: SCALE attribute is absent",
                    authoredScale, boss.getType(), boss.getUUID());
            return false;
        }
        // A difference below 0.0001 counts as equal; for example, a base of 1.6 against an
        // authored 1.60005 causes no write.
        if (Math.abs(scale.getBaseValue() - authoredScale) >= EPSILON) {
            scale.setBaseValue(authoredScale);
            // Refreshing dimensions makes the hitbox follow the new scale.
            boss.refreshDimensions();
        }
        return true;
    }
}
