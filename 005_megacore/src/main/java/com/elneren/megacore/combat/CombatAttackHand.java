/*
 * Runs an action with the off-hand stack acting as the main-hand weapon. Main-hand modifiers of
 * the held main item are removed, the off-hand item's main-hand modifiers are added as transient
 * ones, and a per-thread scope lets override report the off-hand stack for this actor. Nested
 * calls restore the outer scope, and the finally block puts back the original modifiers even when
 * the action throws.
 */
package com.elneren.megacore.combat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

/** Runs an action as if the off-hand stack were held in the main hand. */
public final class CombatAttackHand {
    /**
     * override returns the stack only for the same actor by reference; other entities get null.
     */
    private record Scope(LivingEntity actor, ItemStack stack) {}

    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private CombatAttackHand() {}

    public static ItemStack override(LivingEntity entity) {
        Scope scope = CURRENT.get();
        return scope != null && scope.actor == entity ? scope.stack : null;
    }

    public static void run(LivingEntity actor, boolean offhand, Runnable action) {
        // Main-hand attacks run unchanged, with no scope and no modifier swap.
        if (!offhand) {
            action.run();
            return;
        }
        ItemStack main = actor.getMainHandItem();
        ItemStack off = actor.getOffhandItem();
        // Keeps, per attribute instance and modifier id, the modifier present before it was first
        // touched; null marks an id that had none.
        LinkedHashMap<AttributeInstance, Map<ResourceLocation, AttributeModifier>> restore = new LinkedHashMap<>();
        Scope previous = CURRENT.get();
        try {
            // Main-hand modifiers are removed for the duration of the action.
            main.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                AttributeInstance instance = actor.getAttribute(attribute);
                if (instance == null) return;
                Map<ResourceLocation, AttributeModifier> entries =
                        restore.computeIfAbsent(instance, ignored -> new LinkedHashMap<>());
                // Only the first sighting is recorded, so an off-hand id already removed for the
                // main hand keeps the true original.
                if (!entries.containsKey(modifier.id())) {
                    entries.put(modifier.id(), instance.getModifier(modifier.id()));
                }
                instance.removeModifier(modifier.id());
            });
            off.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                AttributeInstance instance = actor.getAttribute(attribute);
                if (instance == null) return;
                Map<ResourceLocation, AttributeModifier> entries =
                        restore.computeIfAbsent(instance, ignored -> new LinkedHashMap<>());
                if (!entries.containsKey(modifier.id())) {
                    entries.put(modifier.id(), instance.getModifier(modifier.id()));
                }
                instance.removeModifier(modifier.id());
                // Off-hand modifiers apply as main-hand ones until restored below.
                instance.addTransientModifier(modifier);
            });
            // The scope is set only after the swap, right before the action.
            CURRENT.set(new Scope(actor, off));
            action.run();
        } finally {
            // The outer scope comes back first, then every touched id is removed and any original
            // modifier is re-added as a transient one.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
            restore.forEach((attribute, entries) -> entries.forEach((id, modifier) -> {
                attribute.removeModifier(id);
                if (modifier != null) attribute.addTransientModifier(modifier);
            }));
        }
    }
}
