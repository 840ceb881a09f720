/*
 * Loads class skill definitions from megacore JSON files under class_skills and publishes them as
 * an unmodifiable map that replaces the previous one. Files are read in resource-id string order.
 * A file that fails to parse, names an unregistered behavior or repeats an id is logged and
 * skipped while the rest still load. The prerequisite graph is then validated, and a failure
 * throws before the new map is assigned, leaving the previous definitions in place. Lookups read
 * that published map, and forClass returns a class's skills ordered by activeOrder, then by id.
 */
package com.elneren.megacore.skills;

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

public final class ClassSkillRepository {
    /**
     * Starts empty, so lookups before the first load return an empty Optional.
     */
    private static Map<ResourceLocation, ClassSkillDefinition> definitions = Map.of();
    private ClassSkillRepository() {}

    public static void load(MinecraftServer server) {
        Map<ResourceLocation, ClassSkillDefinition> loaded = new LinkedHashMap<>();
        // Sorting by id string makes duplicate handling deterministic: the file that comes first
        // in string order keeps the id.
        server.getResourceManager().listResources("class_skills",
                id -> id.getNamespace().equals("megacore") && id.getPath().endsWith(".json"))
            .entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
            .forEach(entry -> loadOne(entry.getKey(), entry.getValue(), loaded));
        validateGraph(loaded);
        definitions = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
        MegaCore.LOGGER.info("Loaded {} MegaCore class skill definition(s)", definitions.size());
    }

    private static void loadOne(ResourceLocation resourceId, Resource resource,
            Map<ResourceLocation, ClassSkillDefinition> loaded) {
        try (Reader reader = resource.openAsReader()) {
            JsonElement root = JsonParser.parseReader(reader);
            ClassSkillDefinition definition = ClassSkillDefinition.fromJson(root.getAsJsonObject());
            if (!ClassSkillBehaviors.isRegistered(definition.behavior()))
                throw new IllegalArgumentException("Unknown behavior " + definition.behavior());
            // putIfAbsent keeps the earlier definition. The exception is caught below, so the
            // later duplicate is only logged.
            ClassSkillDefinition previous = loaded.putIfAbsent(definition.id(), definition);
            if (previous != null) throw new IllegalArgumentException("Duplicate class skill id: " + definition.id());
            MegaCore.LOGGER.debug("Loaded class skill {} from {}", definition.id(), resourceId);
        } catch (Exception exception) {
            MegaCore.LOGGER.error("Could not load class skill definition {}", resourceId, exception);
        }
    }

    /** Checks that every prerequisite exists and belongs to the same class. */
    private static void validateGraph(Map<ResourceLocation, ClassSkillDefinition> loaded) {
        // Checks only that each prerequisite exists and shares the dependent skill's class. The
        // first violation throws and aborts the whole load.
        loaded.values().forEach(definition -> definition.prerequisites().forEach(prerequisite -> {
            ClassSkillDefinition required = loaded.get(prerequisite);
            if (required == null) throw new IllegalStateException("Skill " + definition.id()
                + " requires missing skill " + prerequisite);
            if (required.playerClass() != definition.playerClass())
                throw new IllegalStateException("Skill prerequisites cannot cross classes: " + definition.id());
        }));
    }

    public static Optional<ClassSkillDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(definitions.get(id));
    }

    public static List<ClassSkillDefinition> forClass(PlayerClass playerClass) {
        // ADVENTURER also receives every skill whose class is a weapon school. Skills with the
        // same activeOrder are ordered by their id string.
        return definitions.values().stream()
            .filter(definition -> definition.playerClass() == playerClass
                || playerClass == PlayerClass.ADVENTURER && definition.playerClass().isWeaponSchool())
            .sorted(Comparator.comparingInt(ClassSkillDefinition::activeOrder)
                .thenComparing(definition -> definition.id().toString())).toList();
    }
}
