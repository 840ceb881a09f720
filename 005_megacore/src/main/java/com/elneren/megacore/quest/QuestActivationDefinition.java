/*
 * Holds a quest's activation settings parsed from the optional activation object of its JSON:
 * lists of world trigger, internal predecessor and migration operation ids, plus the
 * prerequisite-objective-only and retired flags. A quest without an activation object gets NONE,
 * with empty lists and both flags false, and the shorter constructors default the missing flags to
 * false. Lists are stored unmodifiable, and parsing rejects unparseable or repeated ids.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

public record QuestActivationDefinition(
        List<ResourceLocation> worldTriggers,
        List<ResourceLocation> internalPredecessors,
        List<ResourceLocation> migrationOperations,
        boolean prerequisiteObjectiveOnly,
        boolean retired) {

    public static final QuestActivationDefinition NONE = new QuestActivationDefinition(
            List.of(),
            List.of(),
            List.of()
    );

    public QuestActivationDefinition(
            List<ResourceLocation> worldTriggers,
            List<ResourceLocation> internalPredecessors,
            List<ResourceLocation> migrationOperations) {
        this(worldTriggers, internalPredecessors, migrationOperations, false, false);
    }

    public QuestActivationDefinition(
            List<ResourceLocation> worldTriggers,
            List<ResourceLocation> internalPredecessors,
            List<ResourceLocation> migrationOperations,
            boolean prerequisiteObjectiveOnly) {
        this(worldTriggers, internalPredecessors, migrationOperations, prerequisiteObjectiveOnly, false);
    }

    public QuestActivationDefinition {
        // List.copyOf makes each list unmodifiable and throws on a null list or a null element.
        worldTriggers = List.copyOf(worldTriggers);
        internalPredecessors = List.copyOf(internalPredecessors);
        migrationOperations = List.copyOf(migrationOperations);
    }

    static QuestActivationDefinition fromQuestJson(JsonObject questJson) {
        if (!questJson.has("activation")) {
            return NONE;
        }
        JsonObject activation = GsonHelper.getAsJsonObject(questJson, "activation");
        return new QuestActivationDefinition(
                readIds(activation, "world_triggers"),
                readIds(activation, "internal_predecessors"),
                readIds(activation, "migration_operations"),
                GsonHelper.getAsBoolean(activation, "prerequisite_objective_only", false),
                GsonHelper.getAsBoolean(activation, "retired", false)
        );
    }

    private static List<ResourceLocation> readIds(JsonObject json, String field) {
        // An absent field gives an empty list, so each of the three id fields is optional.
        if (!json.has(field)) {
            return List.of();
        }
        JsonArray array = GsonHelper.getAsJsonArray(json, field);
        List<ResourceLocation> result = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            String raw = GsonHelper.convertToString(
                    array.get(index),
                    "activation." + field + "[" + index + "]");
            ResourceLocation id = ResourceLocation.tryParse(raw);
            // tryParse returns null for an id it cannot parse, and contains rejects a repeat, e.g.
            // ["a:b", "a:b"] fails at index 1; on an ArrayList add returns true, so it only
            // performs the insert.
            if (id == null || result.contains(id) || !result.add(id)) {
                throw new IllegalArgumentException(
                        "Invalid or duplicate activation." + field + " entry: " + raw);
            }
        }
        return List.copyOf(result);
    }
}
