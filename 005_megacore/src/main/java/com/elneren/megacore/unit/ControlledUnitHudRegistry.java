/*
 * Collects HUD entries for a viewer from every registered provider, isolating each provider's
 * exceptions. It merges the results into at most eight unique, priority-sorted entries.
 * Registration and snapshotting share the class lock. A failure is logged once per provider and
 * viewer until that provider succeeds again.
 */
package com.elneren.megacore.unit;

import com.elneren.megacore.MegaCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ControlledUnitHudRegistry {
    /**
     * Upper bound on entries returned per viewer.
     */
    public static final int MAX_UNITS = 8;

    /**
     * Iterated in registration order, which decides which entry wins when ids collide. Access is
     * guarded by the class lock.
     */
    private static final Map<ResourceLocation, ControlledUnitHudProvider> PROVIDERS =
            new LinkedHashMap<>();
    /**
     * Provider and viewer pairs whose last call threw; a concurrent set, because it is touched
     * outside the lock.
     */
    private static final Set<FailureKey> FAILED_PROVIDERS = ConcurrentHashMap.newKeySet();

    private ControlledUnitHudRegistry() {}

    public static synchronized void register(ResourceLocation id,
                                             ControlledUnitHudProvider provider) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(provider, "provider");
        if (PROVIDERS.putIfAbsent(id, provider) != null) {
            throw new IllegalStateException(
                    "Duplicate controlled-unit HUD provider: " + id);
        }
    }

    public static List<ControlledUnitHudEntry> entriesFor(ServerPlayer viewer) {
        Objects.requireNonNull(viewer, "viewer");
        List<Map.Entry<ResourceLocation, ControlledUnitHudProvider>> providers;
        synchronized (ControlledUnitHudRegistry.class) {
            // The copy lets providers run without holding the lock, so a provider may register
            // another provider without blocking.
            providers = List.copyOf(PROVIDERS.entrySet());
        }
        List<ControlledUnitHudEntry> collected = new ArrayList<>();
        for (Map.Entry<ResourceLocation, ControlledUnitHudProvider> registered : providers) {
            FailureKey failureKey = new FailureKey(registered.getKey(), viewer.getUUID());
            try {
                List<ControlledUnitHudEntry> entries = registered.getValue().entriesFor(viewer);
                // A success clears the failure mark, so a later failure is logged again.
                FAILED_PROVIDERS.remove(failureKey);
                if (entries == null) continue;
                for (ControlledUnitHudEntry entry : entries) {
                    if (entry != null) collected.add(entry);
                }
            } catch (RuntimeException exception) {
                // add returns false for repeats, so the same provider and viewer log only their
                // first failure.
                if (FAILED_PROVIDERS.add(failureKey)) {
                    MegaCore.LOGGER.error("Controlled-unit HUD provider {} failed for {}; "
                            + "suppressing repeats until recovery",
                            registered.getKey(), viewer.getGameProfile().getName(), exception);
                }
            }
        }
        return normalizeEntries(collected);
    }

    static List<ControlledUnitHudEntry> normalizeEntries(
            Iterable<ControlledUnitHudEntry> entries) {
        // The first entry per stable id wins; equal priorities are ordered by id.
        Map<UUID, ControlledUnitHudEntry> unique = new LinkedHashMap<>();
        for (ControlledUnitHudEntry entry : entries) {
            if (entry != null) unique.putIfAbsent(entry.stableId(), entry);
        }
        // Sorted by ascending priority, then by id. With 10 unique entries only the 8 lowest
        // priorities survive.
        ArrayList<ControlledUnitHudEntry> sorted = new ArrayList<>(unique.values());
        sorted.sort(Comparator.comparingInt(ControlledUnitHudEntry::priority)
                .thenComparing(ControlledUnitHudEntry::stableId));
        return sorted.size() <= MAX_UNITS
                ? List.copyOf(sorted) : List.copyOf(sorted.subList(0, MAX_UNITS));
    }

    /**
     * Called when the server stops, so failure suppression does not carry into the next server.
     */
    static void clearFailures() { FAILED_PROVIDERS.clear(); }

    private record FailureKey(ResourceLocation providerId, UUID viewerId) {}
}
