/*
 * Records which player and skill are dealing the current damage on this thread, so damage handlers
 * can read it through current(). run() sets the hit and runs the action inside
 * WildHostileCombatPolicy.acting and ClassSkillDamageContext.run. It then restores the outer hit,
 * so nested runs unwind correctly.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.combat.WildHostileCombatPolicy;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Thread-local attribution of skill damage to its caster. */
public final class NativeSkillDamageContext {
    private static final ThreadLocal<Hit> ACTIVE = new ThreadLocal<>();

    private NativeSkillDamageContext() {
    }

    public record Hit(ServerPlayer caster, ResourceLocation skill) {
    }

    public static Hit current() {
        return ACTIVE.get();
    }

    public static <T> T run(ServerPlayer caster, ResourceLocation skill, Supplier<T> action) {
        Hit previous = ACTIVE.get();
        // A null caster or skill clears attribution for the action instead of storing a partial
        // hit.
        if (caster == null || skill == null) ACTIVE.remove();
        else ACTIVE.set(new Hit(caster, skill));
        try (var ignored = WildHostileCombatPolicy.acting(caster)) {
            return ClassSkillDamageContext.run(skill, action);
        } finally {
            // remove() rather than set(null) leaves the thread with no entry when no outer hit
            // existed.
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }
}
