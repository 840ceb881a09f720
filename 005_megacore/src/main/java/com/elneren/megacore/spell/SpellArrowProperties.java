/*
 * Adjusts arrows shot by a spell using the spell's "arrow" JSON block, and runs their hits inside
 * skill impact and damage scopes. apply scales the arrow and stores knockback and iframe flags in
 * its persistent data. hit reads those flags back and loads a spell context from the
 * "megacore:spell_arrow" compound, which owns tests for. validate bounds the JSON values.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonObject;
import com.elneren.megacore.skills.ClassSkillDamageContext;
import com.elneren.megacore.skills.SkillImpactScope;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;

public final class SpellArrowProperties {
    private SpellArrowProperties() {
    }

    /**
     * Multiplies the arrow's current damage and velocity, so it must run after the arrow has been
     * launched. For example, a velocity multiplier of 1.5 turns speed 3 into 4.5. Missing keys
     * leave values unchanged, with knockback defaulting to 1.
     */
    public static void apply(AbstractArrow arrow, SpellContext context) {
        JsonObject properties = GsonHelper.getAsJsonObject(context.spell().source(), "arrow", new JsonObject());
        arrow.setBaseDamage(arrow.getBaseDamage() * GsonHelper.getAsDouble(properties, "damage_multiplier", 1D));
        arrow.setDeltaMovement(arrow.getDeltaMovement().scale(GsonHelper.getAsDouble(properties, "velocity_multiplier", 1D)));
        arrow.getPersistentData().putFloat("megacore:spell_arrow_knockback", GsonHelper.getAsFloat(properties, "knockback", 1F));
        arrow.getPersistentData().putBoolean("megacore:spell_arrow_iframes", GsonHelper.getAsBoolean(properties, "bypass_iframes", false));
    }

    public static boolean owns(AbstractArrow arrow) {
        return arrow.getPersistentData().contains("megacore:spell_arrow", Tag.TAG_COMPOUND);
    }

    /**
     * The context is loaded only on a server level. Without one, the action runs plainly within
     * the impact scope; with one, it runs under the spell's damage context. Missing flags read as
     * 0 knockback and false.
     */
    public static void hit(AbstractArrow arrow, LivingEntity target, Runnable action) {
        CompoundTag data = arrow.getPersistentData();
        SpellContext context = arrow.level() instanceof ServerLevel level
                ? SpellContext.load(level, data.getCompound("megacore:spell_arrow"))
                : null;
        SkillImpactScope.run(target, data.getFloat("megacore:spell_arrow_knockback"),
                data.getBoolean("megacore:spell_arrow_iframes"),
                () -> {
                    if (context == null) {
                        action.run();
                        return true;
                    }
                    return ClassSkillDamageContext.run(context.spell().id(), () -> {
                        action.run();
                        return true;
                    });
                });
    }

    /**
     * Each of the three numeric keys defaults to 1 and must be finite and between 0 and 32, so 40
     * or NaN throws. bypass_iframes is not checked.
     */
    public static void validate(JsonObject root) {
        JsonObject properties = GsonHelper.getAsJsonObject(root, "arrow", new JsonObject());
        for (String key : List.of("damage_multiplier", "velocity_multiplier", "knockback")) {
            float value = GsonHelper.getAsFloat(properties, key, 1F);
            if (!Float.isFinite(value) || value < 0F || value > 32F) {
                throw new IllegalArgumentException("Invalid arrow " + key);
            }
        }
    }
}
