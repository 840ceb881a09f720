/*
 * Records on the current thread which target and effect instance an addEffect call is applying, so
 * code reached inside that call can use isCurrentApplication to ask whether this exact pair is in
 * progress.
 */
package com.elneren.megacore.combat;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** Exact application context for summon lifecycle effects applied as mechanic side effects. */
public final class NativeMechanicEffects {
    private record Application(LivingEntity target, MobEffectInstance effect) {
    }

    private static final ThreadLocal<Application> CURRENT = new ThreadLocal<>();

    private NativeMechanicEffects() {
    }

    public static boolean apply(LivingEntity target, MobEffectInstance effect) {
        // Nested calls save the outer context and restore it in finally, even if addEffect throws,
        // so an inner apply never erases the outer one.
        Application previous = CURRENT.get();
        CURRENT.set(new Application(target, effect));
        try {
            return target.addEffect(effect);
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    public static boolean isCurrentApplication(LivingEntity target, MobEffectInstance effect) {
        Application application = CURRENT.get();
        // Identity comparison: an equal but distinct effect instance does not match.
        return application != null
                && application.target() == target
                && application.effect() == effect;
    }
}
