/*
 * Reads one active skill from JSON, clamping rank and layout numbers into range and rejecting bad
 * ids, undefined classes and inconsistent rank or starting settings. fromJson builds the lists and
 * hands them to the compact constructor, which copies them and checks the cross-field rules. The
 * quest and the casting settings are optional and null when their keys are absent.
 */
package com.elneren.megacore.skills;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elneren.megacore.classes.PlayerClass;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable active skill definition, read from JSON.
 */
public record ClassSkillDefinition(
    ResourceLocation id,
    PlayerClass playerClass,
    String titleKey,
    String descriptionKey,
    ResourceLocation icon,
    ResourceLocation behavior,
    ClassSkillInputType inputType,
    String branchId,
    int treeX,
    int treeY,
    int activeOrder,
    boolean starting,
    int maxRank,
    List<String> rankDescriptionKeys,
    @Nullable ResourceLocation requiredQuest,
    List<ResourceLocation> prerequisites,
    @Nullable ClassSkillCasting casting
) {
    public ClassSkillDefinition {
        // List.copyOf makes unmodifiable copies, so later changes to the caller's lists do not
        // show here. It also throws on null elements.
        rankDescriptionKeys = List.copyOf(rankDescriptionKeys);
        prerequisites = List.copyOf(prerequisites);
        // Each rank needs exactly one description. For example, max_rank 3 with two keys fails.
        if (rankDescriptionKeys.size() != maxRank) {
            throw new IllegalArgumentException(
                "Active skill " + id + " must define exactly " + maxRank + " rank descriptions"
            );
        }
        // A starting skill must be available without any unlock, so a quest or a prerequisite
        // makes it invalid.
        if (starting && (requiredQuest != null || !prerequisites.isEmpty())) {
            throw new IllegalArgumentException("Starting active skill cannot require a quest or another skill: " + id);
        }
    }

    public static ClassSkillDefinition fromJson(JsonObject json) {
        ResourceLocation id = requireId(GsonHelper.getAsString(json, "id"), "id");
        PlayerClass playerClass = PlayerClass.fromId(GsonHelper.getAsString(json, "class"));
        if (!playerClass.isDefined()) {
            throw new IllegalArgumentException("Unsupported class for skill " + id + ": " + playerClass.id());
        }
        JsonArray rawPrerequisites = GsonHelper.getAsJsonArray(json, "prerequisites", new JsonArray());
        List<ResourceLocation> prerequisites = new ArrayList<>(rawPrerequisites.size());
        for (JsonElement element : rawPrerequisites) {
            prerequisites.add(requireId(element.getAsString(), "prerequisites"));
        }
        // Values outside 1 to 5 are pulled in; 8 becomes 5 and 0 becomes 1.
        int maxRank = Math.clamp(GsonHelper.getAsInt(json, "max_rank", 1), 1, 5);
        JsonArray rawRankDescriptions = GsonHelper.getAsJsonArray(json, "rank_description_keys", new JsonArray());
        List<String> rankDescriptionKeys = new ArrayList<>(rawRankDescriptions.size());
        for (JsonElement element : rawRankDescriptions) {
            rankDescriptionKeys.add(element.getAsString());
        }
        // A single-rank skill with no rank keys reuses description_key as its one rank
        // description. A multi-rank skill with none still fails in the constructor.
        if (rankDescriptionKeys.isEmpty() && maxRank == 1) {
            rankDescriptionKeys.add(GsonHelper.getAsString(json, "description_key"));
        }
        return new ClassSkillDefinition(
            id,
            playerClass,
            GsonHelper.getAsString(json, "title_key"),
            GsonHelper.getAsString(json, "description_key"),
            requireId(GsonHelper.getAsString(json, "icon"), "icon"),
            requireId(GsonHelper.getAsString(json, "behavior"), "behavior"),
            ClassSkillInputType.fromId(GsonHelper.getAsString(json, "input_type", "tap")),
            ClassTalentRepository.normalizeBranchId(GsonHelper.getAsString(json, "branch", "primary")),
            clampCoordinate(GsonHelper.getAsInt(json, "tree_x", 500)),
            clampCoordinate(GsonHelper.getAsInt(json, "tree_y", 500)),
            Math.clamp(GsonHelper.getAsInt(json, "active_order", 100), 0, 1000),
            GsonHelper.getAsBoolean(json, "starting", false),
            maxRank,
            rankDescriptionKeys,
            json.has("required_quest")
                ? requireId(GsonHelper.getAsString(json, "required_quest"), "required_quest")
                : null,
            prerequisites,
            json.has("casting") ? ClassSkillCasting.fromJson(GsonHelper.getAsJsonObject(json, "casting")) : null
        );
    }

    private static int clampCoordinate(int value) {
        return Math.max(0, Math.min(1000, value));
    }

    /**
     * tryParse returns null for a malformed location, and that is turned into an error naming the
     * JSON field.
     */
    private static ResourceLocation requireId(String raw, String field) {
        ResourceLocation id = ResourceLocation.tryParse(raw);
        if (id == null) {
            throw new IllegalArgumentException("Invalid resource location in " + field + ": " + raw);
        }
        return id;
    }

    @Override
    public @Nullable ResourceLocation requiredQuest() {
        return requiredQuest;
    }

    @Override
    public @Nullable ClassSkillCasting casting() {
        return casting;
    }
}
