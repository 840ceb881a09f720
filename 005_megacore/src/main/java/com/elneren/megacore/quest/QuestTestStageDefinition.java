/*
 * Reads one JSON mapping from a numbered act and stage to a quest id with a display name. Both
 * numbers must be at least 1, and the quest id must parse as a resource location. Missing or
 * wrongly typed fields fail through GsonHelper.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/** Datapack mapping from one test act/stage address to one quest. */
public record QuestTestStageDefinition(int act, int stage, String name, ResourceLocation questId) {
  public static QuestTestStageDefinition fromJson(JsonObject json) {
    int act = GsonHelper.getAsInt(json, "act");
    int stage = GsonHelper.getAsInt(json, "stage");
    // Zero or negative values are rejected, so addresses start at act 1, stage 1.
    if (act < 1 || stage < 1) {
      throw new IllegalArgumentException(
        "Quest test act address must be positive: act " + act + ", stage " + stage);
    }
    ResourceLocation questId =
      ResourceLocation.tryParse(GsonHelper.getAsString(json, "quest"));
    // tryParse gives null for a malformed id, which is turned into an error here.
    if (questId == null) throw new IllegalArgumentException("Invalid quest test stage quest id");
    return new QuestTestStageDefinition(act, stage, GsonHelper.getAsString(json, "name"), questId);
  }
}
