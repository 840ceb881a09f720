/*
 * Defines a quest series: an ordered, non-empty list of distinct quest ids with a title, a HUD
 * title and a description. The compact constructor checks and normalizes every instance, whether
 * it is built directly or through fromJson. fromJson reads the JSON fields, turns each id string
 * into a ResourceLocation, and reports the field at fault when a string will not parse.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/** Ordered runtime chain exposed to players as one page item. */
public record QuestSeriesDefinition(
  ResourceLocation id, String title, String hudTitle, String description, List<ResourceLocation> stages) {
  public QuestSeriesDefinition {
    if (title == null || title.isBlank()) {
      throw new IllegalArgumentException("quest series title must not be blank");
    }
    // The HUD title is passed to QuestHudTextPolicy.sanitizeForRuntime with the title as the
    // fallback, so every instance gets it, including ones built without fromJson.
    hudTitle = QuestHudTextPolicy.sanitizeForRuntime(hudTitle, title, "quest series hud_title");
    description = description == null ? "" : description;
    // The list is copied before the emptiness and uniqueness checks, so both checks run on the
    // stored immutable list; a null list or a null element fails here.
    stages = List.copyOf(stages);
    if (stages.isEmpty()) {
      throw new IllegalArgumentException("quest series must contain at least one stage");
    }
    // distinct() compares ids with equals, so [a, b, a] gives 2 distinct against size 3 and the
    // series is rejected.
    if (stages.stream().distinct().count() != stages.size()) {
      throw new IllegalArgumentException("quest series stages must be unique");
    }
  }

  /** Build one series without applying the definition-set/NPC boundary rule. */
  public static QuestSeriesDefinition fromJson(JsonObject json) {
    ResourceLocation id = requireId(GsonHelper.getAsString(json, "id"), "id");
    String title = GsonHelper.getAsString(json, "title");
    List<ResourceLocation> stages = new ArrayList<>();
    int index = 0;
    // The index is used only to label errors, so a bad third entry is reported as "stages[2]".
    for (JsonElement element : GsonHelper.getAsJsonArray(json, "stages")) {
      stages.add(requireId(
        GsonHelper.convertToString(element, "stages[" + index + "]"), "stages[" + index + "]"));
      index += 1;
    }
    return new QuestSeriesDefinition(
      id, title,
      QuestHudTextPolicy.sanitizeForRuntime(GsonHelper.getAsString(json, "hud_title", title), title, id + ".hud_title"),
      GsonHelper.getAsString(json, "description", ""), stages);
  }

  /**
   * Returns the zero-based position in the series, or -1 when the quest is not one of its stages.
   */
  public int stageIndex(ResourceLocation questId) {
    return this.stages.indexOf(questId);
  }

  private static ResourceLocation requireId(String raw, String field) {
    ResourceLocation id = ResourceLocation.tryParse(raw);
    if (id == null) {
      throw new IllegalArgumentException("Invalid resource location in " + field + ": " + raw);
    }
    return id;
  }
}
