/*
 * Mirrors a stash or pending-arrow NBT tag as a mob effect on the caster. attach copies the
 * delivery's status_effect id into the tag, and refresh turns Remaining and Expires into the
 * effect's amplifier and duration.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** Visible stash feedback is derived from the stored NBT. */
public final class SpellStashEffects {
    private SpellStashEffects() {
    }

    public static void attach(LivingEntity caster, SpellContext resolved, CompoundTag data) {
        JsonObject delivery = resolved.spell().source().getAsJsonObject("delivery");
        if (delivery.has("status_effect")) {
            data.putString("VisibleEffect", delivery.get("status_effect").getAsString());
        }
        refresh(caster, data);
    }

    /**
     * If the id can't be parsed or isn't registered, nothing happens. The effect is removed first
     * so that a shorter duration or lower amplifier replaces the old one. For example, Remaining 3
     * with 200 ticks left gives amplifier 2 for 200 ticks, and duration is capped at 72000. When
     * charges or time run out, the effect is only removed.
     */
    public static void refresh(LivingEntity caster, CompoundTag data) {
        ResourceLocation id = ResourceLocation.tryParse(data.getString("VisibleEffect"));
        if (id == null) return;
        BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(effect -> {
            int remaining = data.getInt("Remaining");
            long ticks = data.getLong("Expires") - caster.level().getGameTime();
            if (remaining > 0 && ticks > 0) {
                caster.removeEffect(effect);
                caster.addEffect(new MobEffectInstance(effect, Math.clamp(ticks, 1, 72_000),
                        Math.clamp(remaining - 1, 0, 255), false, false, true));
            } else {
                caster.removeEffect(effect);
            }
        });
    }
}
