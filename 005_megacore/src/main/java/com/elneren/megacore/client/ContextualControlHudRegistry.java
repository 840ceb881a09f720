/*
 * Holds client-side providers under unique ids. Each provider may offer a context of one to
 * MAX_ACTIONS key-bound actions. current asks every provider in registration order and returns the
 * context with the lowest priority value, breaking ties by provider id string. Context, Action and
 * ResolvedContext check their fields when they are constructed.
 */
package com.elneren.megacore.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Shared Client-side contract for controlled actions on a nearby context object.
 */
public final class ContextualControlHudRegistry {
    public static final int MAX_ACTIONS = 6;
    /**
     * The LinkedHashMap keeps registration order. It is guarded by the class monitor, which
     * register and the provider loop in current both use.
     */
    private static final Map<ResourceLocation, Provider> PROVIDERS =
            new LinkedHashMap<>();

    private ContextualControlHudRegistry() {
    }

    public static synchronized void register(ResourceLocation id, Provider provider) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(provider, "provider");
        // putIfAbsent makes a duplicate id throw and leaves the first provider in place.
        if (PROVIDERS.putIfAbsent(id, provider) != null) {
            throw new IllegalStateException(
                    "Contextual-control HUD provider already registered: " + id);
        }
    }

    public static Optional<ResolvedContext> current(Minecraft minecraft) {
        List<ResolvedContext> candidates = new ArrayList<>();
        // The lock is held only while the providers are called. The winner is chosen afterwards,
        // from the local list.
        synchronized (ContextualControlHudRegistry.class) {
            for (Map.Entry<ResourceLocation, Provider> entry : PROVIDERS.entrySet()) {
                entry.getValue().current(minecraft)
                        .ifPresent(context -> candidates.add(
                                new ResolvedContext(entry.getKey(), context)));
            }
        }
        // For example, priorities 5 and 2 choose 2. Two contexts at priority 2 go to the provider
        // whose id string sorts first. The result is empty when no provider offered a context.
        return candidates.stream()
                .min(Comparator.<ResolvedContext>comparingInt(
                                candidate -> candidate.context().priority())
                        .thenComparing(candidate -> candidate.providerId().toString()));
    }

    @FunctionalInterface
    public interface Provider {
        Optional<Context> current(Minecraft minecraft);
    }

    public record Context(int priority, List<Action> actions) {
        public Context {
            // The list is copied before its size is checked, so later changes to the caller's list
            // cannot break the 1 to MAX_ACTIONS bound. List.copyOf also rejects null elements.
            actions = List.copyOf(actions);
            if (actions.isEmpty() || actions.size() > MAX_ACTIONS) {
                throw new IllegalArgumentException(
                        "Contextual-control action count must be 1-" + MAX_ACTIONS);
            }
        }
    }

    public record Action(String labelKey, KeyMapping keyMapping,
            Optional<ItemStack> icon) {
        public Action {
            if (labelKey == null || labelKey.isBlank()) {
                throw new IllegalArgumentException(
                        "Contextual-control labelKey must be non-blank");
            }
            keyMapping = Objects.requireNonNull(keyMapping, "keyMapping");
            // The icon stack is copied, so changes to the caller's stack do not reach the action.
            icon = Objects.requireNonNull(icon, "icon")
                    .map(ItemStack::copy);
        }

        public Action(String labelKey, KeyMapping keyMapping, ItemStack icon) {
            // A null icon becomes an empty Optional.
            this(labelKey, keyMapping, Optional.ofNullable(icon));
        }

        public Action(String labelKey, KeyMapping keyMapping) {
            this(labelKey, keyMapping, Optional.empty());
        }
    }

    public record ResolvedContext(ResourceLocation providerId, Context context) {
        public ResolvedContext {
            Objects.requireNonNull(providerId, "providerId");
            Objects.requireNonNull(context, "context");
        }
    }
}
