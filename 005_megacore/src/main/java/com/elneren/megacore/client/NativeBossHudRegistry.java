/*
 * Process-wide ledger of owners that claim boss bars, through a UUID predicate, and entity types,
 * through a fixed set; each query reports whether any owner claims a given bar or type. Every
 * method locks on the class, so threads can register and query at the same time.
 */
package com.elneren.megacore.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * Explicit ownership ledger for native boss presentations (boss bars and
 * entity types), keyed by the registering owner.
 */
public final class NativeBossHudRegistry {
    private record Provider(Predicate<UUID> bars, Set<ResourceLocation> entityTypes) {
    }

    private static final Map<ResourceLocation, Provider> PROVIDERS = new LinkedHashMap<>();

    private NativeBossHudRegistry() {
    }

    public static synchronized void register(ResourceLocation owner, Predicate<UUID> bars, Set<ResourceLocation> entityTypes) {
        // putIfAbsent keeps the first provider, so reusing an owner id throws instead of replacing
        // it. Set.copyOf takes a snapshot of the types as they were at registration.
        if (PROVIDERS.putIfAbsent(owner, new Provider(bars, Set.copyOf(entityTypes))) != null) {
            throw new IllegalStateException("Duplicate native boss presentation: " + owner);
        }
    }

    public static synchronized boolean ownsBar(UUID bar) {
        return PROVIDERS.values().stream().anyMatch(provider -> provider.bars().test(bar));
    }

    public static synchronized boolean ownsEntity(ResourceLocation type) {
        return PROVIDERS.values().stream().anyMatch(provider -> provider.entityTypes().contains(type));
    }
}
