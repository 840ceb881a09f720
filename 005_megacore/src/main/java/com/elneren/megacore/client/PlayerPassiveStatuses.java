/*
 * Keeps passive-status providers keyed by id, in registration order. snapshot asks each provider
 * for a player's statuses and rejects duplicate status ids across all providers. It then sorts the
 * statuses by id string and returns an unmodifiable list. Status copies its icon and tooltip list,
 * and it rejects a null id or a non-finite fraction.
 */
package com.elneren.megacore.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side registry of passive status providers; snapshots are sorted by status id.
 */
public final class PlayerPassiveStatuses {
    public record Status(ResourceLocation id, ItemStack icon, List<Component> tooltip,
            String badge, float fraction, int color) {
        public Status {
            Objects.requireNonNull(id);
            // Copying the icon keeps later changes to the caller's stack out of the status. A null
            // icon or null tooltip entry throws.
            icon = icon.copy();
            tooltip = List.copyOf(tooltip);
            if (!Float.isFinite(fraction)) {
                throw new IllegalArgumentException("Invalid passive progress");
            }
        }
    }

    /**
     * A plain LinkedHashMap with no locking. Provider order only affects which duplicate is
     * detected first, since snapshot sorts its output.
     */
    private static final Map<ResourceLocation, Function<Player, List<Status>>> PROVIDERS =
            new LinkedHashMap<>();

    private PlayerPassiveStatuses() {}

    public static void register(ResourceLocation id, Function<Player, List<Status>> provider) {
        // putIfAbsent keeps the first provider and reports an existing one, so a second
        // registration throws and changes nothing.
        if (PROVIDERS.putIfAbsent(id, provider) != null) {
            throw new IllegalStateException("Duplicate passive provider: " + id);
        }
    }

    public static List<Status> snapshot(Player player) {
        List<Status> statuses = new ArrayList<>();
        Set<ResourceLocation> ids = new HashSet<>();
        for (var provider : PROVIDERS.values()) {
            for (Status status : provider.apply(player)) {
                // A duplicate id from any provider aborts the whole snapshot. So does an exception
                // thrown by a provider.
                if (!ids.add(status.id())) {
                    throw new IllegalStateException("Duplicate passive: " + status.id());
                }
                statuses.add(status);
            }
        }
        // Sorting compares string forms, so order is plain lexicographic: "a:z" comes before
        // "b:a".
        statuses.sort(Comparator.comparing(status -> status.id().toString()));
        return List.copyOf(statuses);
    }
}
