/*
 * Loads the test stage files from megacore "quest_test_stages" resources into an act-and-stage
 * lookup and answers lookups against it. Every entry must name a quest already registered in
 * QuestRepository that has a location, and each address may be used once. The map is replaced in
 * one assignment at the end of load. authorizes walks a stage quest's prerequisite chain to decide
 * whether another quest belongs to that stage.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

/** Central map: act + stage -> quest id. */
public final class QuestTestStageRepository {
  /**
   * Empty until load succeeds; it is replaced only by an unmodifiable copy.
   */
  private static Map<ActStageKey, QuestTestStageDefinition> definitionsByAct = Map.of();

  private QuestTestStageRepository() {}

  /**
   * Any failing file throws before the assignment, so the previous map stays in place.
   */
  public static void load(MinecraftServer server) {
    Map<ActStageKey, QuestTestStageDefinition> loadedByAct = new LinkedHashMap<>();
    server.getResourceManager().listResources(
        "quest_test_stages",
        id -> id.getNamespace().equals("megacore") && id.getPath().endsWith(".json"))
      .entrySet()
      .stream()
      .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
      .forEach(entry -> loadOne(entry.getKey(), entry.getValue(), loadedByAct));
    definitionsByAct = Collections.unmodifiableMap(new LinkedHashMap<>(loadedByAct));
    MegaCore.LOGGER.info("Loaded {} MegaCore quest test stage(s)", definitionsByAct.size());
  }

  private static void loadOne(
    ResourceLocation resourceId, Resource resource,
    Map<ActStageKey, QuestTestStageDefinition> loadedByAct) {
    try (var reader = resource.openAsReader()) {
      JsonElement root = JsonParser.parseReader(reader);
      QuestTestStageDefinition definition = QuestTestStageDefinition.fromJson(root.getAsJsonObject());
      // Quest ids are resolved against QuestRepository as it stands now, so quests must be loaded
      // before this runs.
      QuestDefinition quest = QuestRepository.get(definition.questId())
        .orElseThrow(() -> new IllegalArgumentException("Unknown quest id: " + definition.questId()));
      if (quest.location() == null) {
        throw new IllegalArgumentException(
          "Quest test stage must point to a location quest: " + definition.questId());
      }
      ActStageKey key = new ActStageKey(definition.act(), definition.stage());
      // put returns the earlier entry at the same address; a non-null result means two files
      // claimed one act and stage.
      QuestTestStageDefinition previousByAct = loadedByAct.put(key, definition);
      if (previousByAct != null) {
        throw new IllegalArgumentException("Duplicate quest test act address: act "
          + definition.act() + ", stage " + definition.stage());
      }
    } catch (IOException | RuntimeException exception) {
      // Wraps every failure with the resource id, which ends the whole load.
      throw new IllegalArgumentException("Could not load quest test stage " + resourceId, exception);
    }
  }

  public static Optional<QuestTestStageDefinition> get(int act, int stage) {
    return Optional.ofNullable(definitionsByAct.get(new ActStageKey(act, stage)));
  }

  /**
   * Sorts by act and then by stage, so act 1 stage 10 comes before act 2 stage 1.
   */
  public static List<QuestTestStageDefinition> all() {
    return definitionsByAct.values().stream()
      .sorted(Comparator
        .comparingInt(QuestTestStageDefinition::act)
        .thenComparingInt(QuestTestStageDefinition::stage))
      .toList();
  }

  /** True if questId is the addressed stage's quest or one of its prerequisites. */
  static boolean authorizes(int act, int stage, ResourceLocation questId) {
    // An unknown address authorizes nothing.
    QuestTestStageDefinition stageDefinition = definitionsByAct.get(new ActStageKey(act, stage));
    if (stageDefinition == null) return false;
    QuestDefinition current = QuestRepository.get(stageDefinition.questId()).orElse(null);
    // The visited set stops the walk if prerequisites form a loop, such as a to b to a.
    Set<ResourceLocation> visited = new HashSet<>();
    while (current != null && visited.add(current.id())) {
      if (current.id().equals(questId)) return true;
      // For stage quest c whose prerequisite is b, and b whose prerequisite is a, the quests a, b
      // and c are authorized. A missing prerequisite ends the walk.
      current = current.prerequisite() == null ? null : QuestRepository.get(current.prerequisite()).orElse(null);
    }
    return false;
  }

  /**
   * The record gives value-based equals and hashCode, so a freshly built key finds the stored
   * entry.
   */
  private record ActStageKey(int act, int stage) {}
}
