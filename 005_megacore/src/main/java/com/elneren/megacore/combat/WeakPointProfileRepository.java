/*
 * Holds the loaded weak-point profiles keyed by entity type id and rebuilds them from the
 * weak_points resource folder on each reload. load builds a fresh map and swaps it in whole, find
 * looks up the target's registry key, and clear empties the map when the server stops.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.LivingEntity;

final class WeakPointProfileRepository {
    private static Map<ResourceLocation, WeakPointProfile> profilesByEntityType = Map.of();

    private WeakPointProfileRepository() { }

    static void load(ResourceManager resourceManager) {
        var loaded = new LinkedHashMap<ResourceLocation, WeakPointProfile>();
        // Files are sorted by id so that load order is stable; when two profiles claim one entity
        // type, the earlier id keeps it.
        resourceManager.listResources("weak_points", id -> id.getPath().endsWith(".json"))
                .entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> loadOne(entry.getKey(), entry.getValue(), loaded));
        profilesByEntityType = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
        MegaCore.LOGGER.info("Loaded weak-point profiles for {} entity type(s)", profilesByEntityType.size());
    }

    static Optional<WeakPointProfile> find(LivingEntity target) {
        return Optional.ofNullable(profilesByEntityType.get(
                BuiltInRegistries.ENTITY_TYPE.getKey(target.getType())));
    }

    static void clear() { profilesByEntityType = Map.of(); }

    private static void loadOne(ResourceLocation resourceId, Resource resource,
                                Map<ResourceLocation, WeakPointProfile> loaded) {
        try (var reader = resource.openAsReader()) {
            JsonElement root = JsonParser.parseReader(reader);
            // The resource path is the profile id.
            WeakPointProfile profile = WeakPointProfile.fromJson(resourceId, root.getAsJsonObject());
            for (ResourceLocation entityType : profile.entityTypes()) {
                WeakPointProfile previous = loaded.putIfAbsent(entityType, profile);
                if (previous != null) {
                    // Before throwing, rolls back every type this profile had already added,
                    // matched by identity, so a conflicting profile is dropped whole. Example:
                    // a.json lists zombie and husk, and b.json lists skeleton and zombie; skeleton
                    // is removed again, and only a's entries remain.
                    loaded.values().removeIf(value -> value == profile);
                    throw new IllegalArgumentException("Duplicate weak-point profile for " + entityType
                            + ": " + previous.id() + " and " + profile.id());
                }
            }
            MegaCore.LOGGER.debug("Loaded weak-point profile {}", resourceId);
        } catch (Exception exception) {
            MegaCore.LOGGER.error("Could not load weak-point profile {}", resourceId, exception);
        }
    }
}
