/*
 * Maps a namespace to a provider that opens help for a ResourceLocation from a parent screen. Both
 * the availability check and open look only at the target's namespace, so a single provider serves
 * every path under it.
 */
package com.elneren.megacore.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class QuestJournalHelp {
    /**
     * Insertion order is kept in registration order.
     */
    private static final Map<String, BiConsumer<ResourceLocation, Screen>> PROVIDERS =
            new LinkedHashMap<>();

    private QuestJournalHelp() {}

    public static void register(
            String namespace,
            BiConsumer<ResourceLocation, Screen> provider
    ) {
        // A second provider for the same namespace throws, and the first stays registered.
        if (PROVIDERS.putIfAbsent(namespace, provider) != null) {
            throw new IllegalStateException("Duplicate help provider: " + namespace);
        }
    }

    public static boolean available(ResourceLocation target) {
        return PROVIDERS.containsKey(target.getNamespace());
    }

    public static boolean open(
            ResourceLocation target,
            Screen parent
    ) {
        // Returns false, without calling anything, when no provider covers the namespace.
        var provider = PROVIDERS.get(target.getNamespace());
        if (provider == null) {
            return false;
        }
        provider.accept(target, parent);
        return true;
    }
}
