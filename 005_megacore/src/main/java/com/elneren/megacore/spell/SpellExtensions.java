/*
 * Holds two static registries of spell handlers, custom actions and custom deliveries, keyed by
 * resource id. apply and deliver look a handler up and pass their arguments and result straight
 * through. A lookup with no handler throws instead of silently doing nothing.
 */
package com.elneren.megacore.spell;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Registry of custom spell actions and deliveries; duplicate registrations are rejected. */
public final class SpellExtensions {
    /**
     * LinkedHashMap keeps handlers in registration order.
     */
    private static final Map<ResourceLocation, Action> ACTIONS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Delivery> DELIVERIES = new LinkedHashMap<>();

    private SpellExtensions() {}

    public static void action(ResourceLocation id, Action handler) {
        // putIfAbsent returns the existing handler on a clash, so the first registration stays and
        // the duplicate throws.
        if (ACTIONS.putIfAbsent(id, handler) != null) throw new IllegalArgumentException("Duplicate spell action " + id);
    }

    public static void delivery(ResourceLocation id, Delivery handler) {
        if (DELIVERIES.putIfAbsent(id, handler) != null) throw new IllegalArgumentException("Duplicate spell delivery " + id);
    }

    public static boolean apply(SpellContext context, Entity target, SpellDefinition.Action action) {
        Action handler = ACTIONS.get(action.id());
        if (handler == null) throw new IllegalStateException("Unregistered spell action " + action.id());
        return handler.apply(context, target, action);
    }

    public static boolean deliver(SpellContext context, SpellTargets.Selection targets) {
        // The delivery id is the spell definition's custom delivery field, not a value passed by
        // the caller.
        Delivery handler = DELIVERIES.get(context.spell().delivery().custom());
        if (handler == null) throw new IllegalStateException("Unregistered spell delivery " + context.spell().delivery().custom());
        return handler.deliver(context, targets);
    }

    @FunctionalInterface public interface Action { boolean apply(SpellContext context, Entity target, SpellDefinition.Action action); }
    @FunctionalInterface public interface Delivery { boolean deliver(SpellContext context, SpellTargets.Selection targets); }
}
