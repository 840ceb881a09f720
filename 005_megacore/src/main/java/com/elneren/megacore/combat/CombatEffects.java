/*
 * Declares two custom mob effects in a deferred register under the megacore namespace: a
 * beneficial stun immunity and a harmful instability. register(bus) must be called during setup
 * for the holders to resolve.
 */
package com.elneren.megacore.combat;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the mod's combat status effects. */
public final class CombatEffects {
    private static final DeferredRegister<MobEffect> EFFECTS =
        DeferredRegister.create(Registries.MOB_EFFECT, "megacore");

    public static final DeferredHolder<MobEffect, MobEffect> STUN_IMMUNITY = EFFECTS.register(
        "combat_stun_immunity",
        () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xffb500) { });
    public static final DeferredHolder<MobEffect, MobEffect> INSTABILITY = EFFECTS.register(
        "combat_instability",
        () -> new MobEffect(MobEffectCategory.HARMFUL, 0x7651b4) { });

    private CombatEffects() {}

    public static void register(IEventBus bus) { EFFECTS.register(bus); }
}
