/*
 * Holds the spell definitions read from "owned_spells" JSON files in data packs. register adds a
 * reload listener that parses every file in path order, checks that trigger spells exist and
 * passes the same problem list to SpellAssignments.load. Only when no problem was found is an
 * immutable map published and SpellModifiers notified; any problem throws and the previous map
 * stays. Server stop clears both definitions and assignments.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class SpellRepository {
    /**
     * volatile so other threads see each newly published map; the map is always replaced whole,
     * never changed in place.
     */
    private static volatile Map<ResourceLocation, SpellDefinition> definitions = Map.of();

    private SpellRepository() {
    }

    public static SpellDefinition get(ResourceLocation id) {
        return definitions.get(id);
    }

    public static Map<ResourceLocation, SpellDefinition> all() {
        return definitions;
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) ->
                event.addListener((ResourceManagerReloadListener) SpellRepository::load));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            definitions = Map.of();
            SpellAssignments.clear();
        });
    }

    private static void load(ResourceManager manager) {
        LinkedHashMap<ResourceLocation, SpellDefinition> loaded = new LinkedHashMap<>();
        ArrayList<String> problems = new ArrayList<>();
        // Sorting by location keeps load order deterministic; an id is the path without the folder
        // and extension, e.g. "ns:owned_spells/fire/bolt.json" becomes "ns:fire/bolt".
        manager.listResources("owned_spells", id -> id.getPath().endsWith(".json")).entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    try (BufferedReader reader = entry.getValue().openAsReader()) {
                        String path = entry.getKey().getPath();
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(),
                                path.substring("owned_spells/".length(), path.length() - ".json".length()));
                        loaded.put(id, SpellDefinition.parse(id, JsonParser.parseReader(reader)
                                .getAsJsonObject()));
                    } catch (Exception exception) {
                        problems.add(entry.getKey() + ": " + exception.getMessage());
                    }
                });
        for (SpellDefinition spell : loaded.values()) {
            for (SpellDefinition.Trigger trigger : spell.triggers()) {
                if (trigger.spell() != null && !loaded.containsKey(trigger.spell())) {
                    problems.add(spell.id() + " has missing trigger spell " + trigger.spell());
                }
            }
        }
        SpellAssignments.load(manager, loaded, problems);
        // Throwing here skips the assignment below, leaving the previously loaded definitions in
        // place.
        if (!problems.isEmpty()) throw new IllegalStateException("Owned spell definitions: "
                + String.join("; ", problems));
        definitions = Map.copyOf(loaded);
        SpellModifiers.reloaded();
        MegaCore.LOGGER.info("Loaded {} owned spell definitions", loaded.size());
    }
}
