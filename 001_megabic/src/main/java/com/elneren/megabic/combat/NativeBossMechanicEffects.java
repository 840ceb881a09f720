/*
 * Routes chosen bosses' self-applied effects through MegaCore's `NativeMechanicEffects` and runs a
 * recovery window for lifestealer_true_form. `finish` stores a deadline 260 ticks ahead in the
 * boss's persistent data. A tick listener calls `recover` for any living entity carrying that key;
 * `recover` applies the block_break effect until the deadline and then drops the key. `apply` is
 * the shared entry point: cataloged self-effects go through MegaCore and everything else goes
 * through plain `addEffect`.
 */
package com.elneren.megabic.combat;

import com.elneren.megacore.combat.NativeMechanicEffects;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Routes self-applied effects on selected native bosses through MegaCore. */
public final class NativeBossMechanicEffects {
    /**
     * Holds the absolute game time in ticks at which recovery ends. Its presence alone marks the
     * entity as recovering.
     */
    private static final String RECOVERY_AT = "megabic_lifestealer_recovery_until";
    /**
     * Keys are entity type ids and values are effect ids; only these pairs, when self-applied, go
     * through MegaCore.
     */
    private static final Map<String, Set<String>> SELF_EFFECTS = Map.of(
            "born_in_chaos_v1:lifestealer_true_form", Set.of("born_in_chaos_v1:block_break", "minecraft:slowness", "minecraft:weakness"),
            "born_in_chaos_v1:nightmare_stalker", Set.of("minecraft:slowness"));

    private NativeBossMechanicEffects() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre event) -> {
            if (event.getEntity() instanceof LivingEntity boss && boss.getPersistentData().contains(RECOVERY_AT)) recover(boss);
        });
    }

    /**
     * Server side only, for a live true-form boss. A deadline already present is never
     * overwritten, so repeated calls don't extend the window. Example: at game time 1000 it stores
     * 1260.
     */
    public static void finish(Entity source) {
        if (source instanceof LivingEntity boss && !boss.level().isClientSide && boss.isAlive()
                && BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).toString().equals("born_in_chaos_v1:lifestealer_true_form")
                && !boss.getPersistentData().contains(RECOVERY_AT))
            boss.getPersistentData().putLong(RECOVERY_AT, boss.level().getGameTime() + 260L);
    }

    public static void recover(Entity source) {
        if (source instanceof LivingEntity boss && !boss.level().isClientSide && boss.getPersistentData().contains(RECOVERY_AT)) {
            // Other entity types that carry the key return here and keep it.
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).toString().equals("born_in_chaos_v1:lifestealer_true_form")) return;
            // Example: with deadline 1260 at time 1100, remaining is 160, so the effect lasts
            // min(260, 160) = 160 ticks. The cast to int is bounded by the 260 cap.
            long remaining = boss.getPersistentData().getLong(RECOVERY_AT) - boss.level().getGameTime();
            // `orElseThrow` raises if block_break is not registered.
            var cooldown = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse("born_in_chaos_v1:block_break")).orElseThrow();
            // The key is dropped once the deadline has passed, once the boss already has
            // block_break, or once `apply` reports success. If `apply` returns false, the key
            // stays and the next tick tries again.
            if (remaining <= 0L || boss.hasEffect(cooldown) || apply(boss, boss,
                    new MobEffectInstance(cooldown, (int) Math.min(260L, remaining), 0, false, false)))
                boss.getPersistentData().remove(RECOVERY_AT);
        }
    }

    /** Applies an effect, routing cataloged self-applied boss effects through MegaCore. */
    public static boolean apply(Entity source, LivingEntity receiver, MobEffectInstance effect) {
        // Self-application is tested by reference equality of source and receiver; the effect id
        // must also be listed for the source's entity type.
        if (source == receiver && SELF_EFFECTS.getOrDefault(BuiltInRegistries.ENTITY_TYPE.getKey(source.getType()).toString(), Set.of())
                .contains(BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).toString()))
            return NativeMechanicEffects.apply(receiver, effect);
        return receiver.addEffect(effect);
    }
}
