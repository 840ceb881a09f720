/*
 * Wraps one skill hit in a per-thread scope so the knockback listener scales knockback only for
 * the entity being struck. The target's invulnerability frames can also be cleared while the
 * action runs.
 */
package com.elneren.megacore.skills;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public final class SkillImpactScope {
    private record Hit(LivingEntity target, float knockback) {}
    private static final ThreadLocal<Hit> ACTIVE = new ThreadLocal<>();
    private SkillImpactScope() {}

    public static boolean run(LivingEntity target, float knockback, boolean bypassIframes, Supplier<Boolean> action) {
        // The outer hit and the original invulnerable time are saved so the finally block can
        // restore both. This also works for nested runs or a throwing action.
        Hit previous = ACTIVE.get(); int invulnerability = target.invulnerableTime; ACTIVE.set(new Hit(target, knockback));
        if (bypassIframes) target.invulnerableTime = 0;
        try { return action.get(); }
        finally { if (bypassIframes) target.invulnerableTime = invulnerability; if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous); }
    }

    public static void knockback(LivingKnockBackEvent event) {
        // A knockback factor of 0.5 halves the event's strength; knockback on other entities is
        // left untouched.
        Hit hit = ACTIVE.get(); if (hit != null && hit.target() == event.getEntity()) event.setStrength(event.getStrength() * hit.knockback());
    }
}
