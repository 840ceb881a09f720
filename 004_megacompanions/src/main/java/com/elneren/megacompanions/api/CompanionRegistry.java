/*
 * Global table of companion definitions keyed by id, kept in registration order by a
 * LinkedHashMap. Every method synchronizes on the class, so registration and lookups from
 * different threads see a consistent map.
 */
package com.elneren.megacompanions.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class CompanionRegistry {
    private static final Map<ResourceLocation, CompanionDefinition> DEFINITIONS =
            new LinkedHashMap<>();

    private CompanionRegistry() {
    }

    /**
     * putIfAbsent never overwrites, so a duplicate id throws and the first definition stays
     * registered.
     */
    public static synchronized CompanionDefinition register(CompanionDefinition definition) {
        CompanionDefinition previous = DEFINITIONS.putIfAbsent(definition.id(), definition);
        if (previous != null) {
            throw new IllegalStateException("Duplicate companion definition: " + definition.id());
        }
        return definition;
    }

    public static synchronized CompanionDefinition byId(ResourceLocation id) {
        return DEFINITIONS.get(id);
    }

    /**
     * Linear scan in registration order that calls each seal supplier; if two definitions share a
     * seal item, the earlier registered one wins.
     */
    public static synchronized CompanionDefinition findBySeal(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        for (CompanionDefinition definition : DEFINITIONS.values()) {
            if (stack.is(definition.sealItem().get())) {
                return definition;
            }
        }
        return null;
    }

    /**
     * Returns a copied list, so definitions registered later do not appear in a collection already
     * handed out.
     */
    public static synchronized Collection<CompanionDefinition> all() {
        return Collections.unmodifiableList(DEFINITIONS.values().stream().toList());
    }
}
