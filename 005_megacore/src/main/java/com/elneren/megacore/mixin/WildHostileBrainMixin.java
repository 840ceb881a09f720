/*
 * Gives each Brain a link to the living entity that owns it and filters its memories through
 * WildHostileCombatPolicy.forbiddenMemory. The owner arrives through the BrainOwner interface;
 * WildHostileLivingMixin sets it on every getBrain call. When a write carries a forbidden value,
 * that value is swapped for an empty Optional before the brain stores it. When a read finds a
 * forbidden stored value, the memory is erased and the read returns empty.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.elneren.megacore.combat.WildHostileCombatPolicy;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.ExpirableValue;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Brain.class)
public abstract class WildHostileBrainMixin implements WildHostileCombatPolicy.BrainOwner {
    /**
     * Null until the setter is first called; whatever it holds is passed unchanged to
     * forbiddenMemory on every write and read.
     */
    @Unique
    private LivingEntity megacore$owner;

    @Override
    public void megacore$combatOwner(LivingEntity owner) {
        this.megacore$owner = owner;
    }

    @Override
    public LivingEntity megacore$combatOwner() {
        return this.megacore$owner;
    }

    /**
     * The memory type is captured from the target's arguments so the policy can judge by memory
     * kind. An empty value is never checked and passes straight through. A forbidden value is
     * replaced at HEAD, so setMemoryInternal runs on an empty Optional instead of the forbidden
     * one.
     */
    @ModifyVariable(method = "setMemoryInternal", at = @At("HEAD"), argsOnly = true)
    private Optional<? extends ExpirableValue<?>> megacore$writeMemory(Optional<? extends ExpirableValue<?>> value, MemoryModuleType<?> type, Optional<? extends ExpirableValue<?>> argument) {
        return value.isPresent() && WildHostileCombatPolicy.forbiddenMemory(this.megacore$owner, type, value.get().getValue())
                ? Optional.empty()
                : value;
    }

    // Forbidden memories that are already stored are dropped when read.
    @ModifyReturnValue(method = {"getMemory", "getMemoryInternal"}, at = @At("RETURN"))
    private Optional<?> megacore$readMemory(Optional<?> value, MemoryModuleType<?> type) {
        // Erasing the entry, not just hiding it, keeps the forbidden value from staying stored and
        // being checked again on each later read.
        if (value != null && value.isPresent() && WildHostileCombatPolicy.forbiddenMemory(this.megacore$owner, type, value.get())) {
            ((Brain<?>) (Object) this).eraseMemory(type);
            return Optional.empty();
        }
        return value;
    }
}
