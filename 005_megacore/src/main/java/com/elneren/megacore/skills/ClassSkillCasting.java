/*
 * Holds the per-skill casting settings, checks their ranges and reads them from JSON, filling in a
 * default for each absent key. The timing fields are checked by building a ClassSkillCastTiming,
 * so they follow the same rules as a session's timing.
 */
package com.elneren.megacore.skills;

import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;

/** Cast, cooldown, range, movement and exhaustion settings of an active skill. */
public record ClassSkillCasting(
    ClassSkillCastTiming.Mode mode,
    int ticks,
    int pulses,
    float minimumCharge,
    boolean castHaste,
    int cooldownTicks,
    boolean cooldownHaste,
    boolean proportionalCooldown,
    double range,
    double chargeRange,
    boolean sticky,
    float movementSpeed,
    float exhaustion
) {
    public ClassSkillCasting {
        // Cast and cooldown ticks are capped at 72000, both ranges at 128, and movement speed at
        // 4. Exhaustion only has to be finite and not negative, and NaN or infinite values fail
        // every check.
        if (ticks < 0 || ticks > 72_000
            || cooldownTicks < 0 || cooldownTicks > 72_000
            || !Double.isFinite(range) || range < 0d || range > 128d
            || !Double.isFinite(chargeRange) || chargeRange < 0d || chargeRange > 128d
            || !Float.isFinite(movementSpeed) || movementSpeed < 0f || movementSpeed > 4f
            || !Float.isFinite(exhaustion) || exhaustion < 0f) {
            throw new IllegalArgumentException("Invalid skill casting settings");
        }
        // Validates the timing part; the instance itself is not kept.
        new ClassSkillCastTiming(mode, ticks, pulses, minimumCharge);
    }

    /**
     * Mode.valueOf matches the exact upper-case constant name, such as CHANNEL, and throws for any
     * other text. Because ticks defaults to 0, a channel or charge without ticks is rejected. The
     * haste flags default to true and movement speed to 1.
     */
    public static ClassSkillCasting fromJson(JsonObject json) {
        return new ClassSkillCasting(
            ClassSkillCastTiming.Mode.valueOf(GsonHelper.getAsString(json, "mode", "STANDARD")),
            GsonHelper.getAsInt(json, "ticks", 0),
            GsonHelper.getAsInt(json, "pulses", 0),
            GsonHelper.getAsFloat(json, "minimum_charge", 0f),
            GsonHelper.getAsBoolean(json, "cast_haste", true),
            GsonHelper.getAsInt(json, "cooldown_ticks", 0),
            GsonHelper.getAsBoolean(json, "cooldown_haste", true),
            GsonHelper.getAsBoolean(json, "proportional_cooldown", false),
            GsonHelper.getAsDouble(json, "range", 0d),
            GsonHelper.getAsDouble(json, "charge_range", 0d),
            GsonHelper.getAsBoolean(json, "sticky", false),
            GsonHelper.getAsFloat(json, "movement_speed", 1f),
            GsonHelper.getAsFloat(json, "exhaustion", 0F)
        );
    }
}
