/*
 * Maps item ids to active trophy definitions and looks them up from item stacks; every method is
 * synchronized on the class.
 */
package com.elneren.megacore.trophy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ActiveTrophyRegistry {
    private static final Map<ResourceLocation, ActiveTrophyDefinition> DEFINITIONS = new LinkedHashMap<>();

    private ActiveTrophyRegistry() {
    }

    public static synchronized void register(ActiveTrophyDefinition definition) {
        // putIfAbsent keeps the first definition, and a second one for the same item id throws
        // instead of replacing it.
        ActiveTrophyDefinition previous = DEFINITIONS.putIfAbsent(definition.itemId(), definition);
        if (previous != null) {
            throw new IllegalStateException("Duplicate active trophy definition: " + definition.itemId());
        }
    }

    public static synchronized Optional<ActiveTrophyDefinition> find(ItemStack stack) {
        // Null or empty stacks have no definition; otherwise the stack's item is turned into its
        // registry key for the lookup.
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return Optional.ofNullable(DEFINITIONS.get(itemId));
    }

    public static synchronized boolean supports(ItemStack stack) {
        return find(stack).isPresent();
    }
}
