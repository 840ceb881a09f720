/*
 * Loads quest page definitions from JSON files under "quest_pages" in the megacore namespace,
 * checks them as a set, and serves them through static lookups. load reads the matching files in
 * resource-id string order and passes each to loadOne, which fills one shared LinkedHashMap. It
 * then checks journal parents across the whole set and publishes a read-only copy with a single
 * assignment. A file that fails to parse, repeats a page id, or needs a mod that is not loaded is
 * logged and skipped, and the other files still load. An invalid journal parent throws out of
 * load, and the map published earlier stays in place.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.classes.PlayerClass;

import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.fml.ModList;

/** Loads quest page definitions from the megacore quest_pages resources. */
public final class QuestPageRepository {
    /**
     * Replaced as a whole by load and never changed in place. It is empty until the first load
     * finishes, so before then get returns empty and all returns an empty list.
     */
    private static Map<ResourceLocation, QuestPageDefinition> definitions = Map.of();

    private QuestPageRepository() {}

    public static void load(MinecraftServer server) {
        Map<ResourceLocation, QuestPageDefinition> loaded = new LinkedHashMap<>();
        // Sorting by the full id string makes the load order fixed, so when two files declare the
        // same page id, the file whose resource id sorts first is the one kept.
        server.getResourceManager().listResources("quest_pages",
                        id -> id.getNamespace().equals("megacore") && id.getPath().endsWith(".json"))
                .entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> loadOne(entry.getKey(), entry.getValue(), loaded));
        // Runs on the complete set so that a parent may live in any file. If it throws, the
        // exception leaves load before the assignment below, and definitions keeps its old value.
        validateJournalParents(loaded);
        definitions = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
        MegaCore.LOGGER.info("Loaded {} MegaCore quest page definition(s)", definitions.size());
    }

    private static void loadOne(ResourceLocation resourceId, Resource resource,
                                Map<ResourceLocation, QuestPageDefinition> loaded) {
        try (Reader reader = resource.openAsReader()) {
            JsonElement root = JsonParser.parseReader(reader);
            QuestPageDefinition definition = QuestPageDefinition.fromJson(root.getAsJsonObject());
            // A blank requiredMod means the page has no mod dependency. This check runs before the
            // duplicate check, so a page that is skipped never takes an id slot.
            if (!definition.requiredMod().isBlank()
                    && !ModList.get().isLoaded(definition.requiredMod())) {
                MegaCore.LOGGER.info("Skipping quest page {} because required mod {} is not loaded",
                        definition.id(), definition.requiredMod());
                return;
            }
            // putIfAbsent keeps the first definition seen. The exception below is caught by this
            // method's own catch, so a duplicate is only logged as an error and loading goes on.
            QuestPageDefinition previous = loaded.putIfAbsent(definition.id(), definition);
            if (previous != null) {
                throw new IllegalArgumentException("Duplicate quest page id: " + definition.id());
            }
            MegaCore.LOGGER.debug("Loaded quest page {} from {}", definition.id(), resourceId);
        } catch (Exception exception) {
            MegaCore.LOGGER.error("Could not load quest page definition {}", resourceId, exception);
        }
    }

    /**
     * A parent must be another page in the same map, must have no parent of its own, and must have
     * requiredClass NONE, so journal nesting is one level deep. Pages with a null parent are not
     * checked. The first bad page throws and stops the check.
     */
    public static void validateJournalParents(Map<ResourceLocation, QuestPageDefinition> pages) {
        for (QuestPageDefinition page : pages.values()) {
            if (page.journalParent() == null) {
                continue;
            }
            QuestPageDefinition parent = pages.get(page.journalParent());
            if (parent == null
                    || parent.id().equals(page.id())
                    || parent.journalParent() != null
                    || parent.requiredClass() != PlayerClass.NONE) {
                throw new IllegalArgumentException("Invalid journal parent for " + page.id()
                        + ": " + page.journalParent());
            }
        }
    }

    public static Optional<QuestPageDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(definitions.get(id));
    }

    /**
     * Sorts again on every call and returns an unmodifiable list. Equal sortOrder values fall back
     * to the id string, so "megacore:a" comes before "megacore:b" at the same order, while a lower
     * sortOrder always comes first.
     */
    public static List<QuestPageDefinition> all() {
        return definitions.values().stream()
                .sorted(Comparator.comparingInt(QuestPageDefinition::sortOrder)
                        .thenComparing(definition -> definition.id().toString()))
                .toList();
    }
}
