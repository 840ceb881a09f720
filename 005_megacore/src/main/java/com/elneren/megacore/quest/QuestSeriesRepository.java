/*
 * Loads quest series JSON from the megacore "quest_series" resources, checks each series against
 * the already-parsed quest definitions, and keeps two indexes: series by id and series by member
 * quest. Loading happens in two steps. build parses and validates into a Snapshot without touching
 * live state, and publish swaps both maps in together. Each stage may belong to only one series.
 * After the first stage, every stage must be an auto-start quest that requires the stage before
 * it. logicalCountForPage reads the published maps and QuestRepository, and counts each series as
 * one entry.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.classes.PlayerClass;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

/** Logical page/series metadata; QuestRepository remains the only mechanical quest registry. */
public final class QuestSeriesRepository {
  /**
   * Both fields are replaced only by publish, each with an unmodifiable map; readers see empty
   * maps until the first publish.
   */
  private static Map<ResourceLocation, QuestSeriesDefinition> definitions = Map.of();
  private static Map<ResourceLocation, QuestSeriesDefinition> seriesByQuest = Map.of();

  private QuestSeriesRepository() {}

  /** Build and validate without publishing; a failed build leaves the previous snapshot active. */
  static Snapshot build(
    MinecraftServer server,
    Map<ResourceLocation, QuestDefinition> questDefinitions) {
    // Lists only .json files in the megacore namespace under quest_series and passes them to the
    // map-based build.
    return build(
      server.getResourceManager().listResources(
        "quest_series", id -> id.getNamespace().equals("megacore") && id.getPath().endsWith(".json")),
      questDefinitions);
  }

  static Snapshot build(
    Map<ResourceLocation, Resource> resources, Map<ResourceLocation, QuestDefinition> questDefinitions) {
    Map<ResourceLocation, QuestSeriesDefinition> loaded = new LinkedHashMap<>();
    Map<ResourceLocation, QuestSeriesDefinition> membership = new LinkedHashMap<>();
    // Files are processed in the string order of their ids, so which file triggers a duplicate id
    // or shared-stage error does not vary between runs.
    resources.entrySet().stream()
      .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
      .forEach(entry -> loadOne(
        entry.getKey(), entry.getValue(), questDefinitions, loaded, membership));
    // The working maps are copied into unmodifiable insertion-ordered maps, so the Snapshot cannot
    // be changed by later loads.
    return new Snapshot(
      Collections.unmodifiableMap(new LinkedHashMap<>(loaded)),
      Collections.unmodifiableMap(new LinkedHashMap<>(membership)));
  }

  /**
   * Both maps come from one snapshot, so ids and membership always match; publish does no
   * validation itself.
   */
  static void publish(Snapshot snapshot) {
    definitions = snapshot.definitions();
    seriesByQuest = snapshot.seriesByQuest();
    MegaCore.LOGGER.info("Loaded {} MegaCore quest series definition(s)", definitions.size());
  }

  private static void loadOne(
    ResourceLocation resourceId,
    Resource resource,
    Map<ResourceLocation, QuestDefinition> questDefinitions,
    Map<ResourceLocation, QuestSeriesDefinition> loaded,
    Map<ResourceLocation, QuestSeriesDefinition> membership) {
    try (var reader = resource.openAsReader()) {
      JsonElement root = JsonParser.parseReader(reader);
      QuestSeriesDefinition series = QuestSeriesDefinition.fromJson(root.getAsJsonObject());
      // Stage validation runs before the duplicate-id check, and membership is filled in only
      // after both pass, so a rejected series leaves no stages claimed.
      validateStages(series, questDefinitions, membership);
      if (loaded.containsKey(series.id())) {
        throw new IllegalArgumentException("Duplicate quest series id: " + series.id());
      }
      loaded.put(series.id(), series);
      for (ResourceLocation questId : series.stages()) membership.put(questId, series);
      MegaCore.LOGGER.debug("Loaded quest series {} from {}", series.id(), resourceId);
    } catch (IOException | RuntimeException exception) {
      // Any parse, validation or I/O failure is rethrown with the resource id, which ends the
      // whole build for this load.
      throw new IllegalArgumentException("Could not load quest series definition " + resourceId, exception);
    }
  }

  private static void validateStages(
    QuestSeriesDefinition series, Map<ResourceLocation, QuestDefinition> questDefinitions,
    Map<ResourceLocation, QuestSeriesDefinition> membership) {
    // first fixes the page and class scope for the rest of the chain; previous supports the link
    // check for each later stage.
    QuestDefinition first = null;
    QuestDefinition previous = null;
    for (ResourceLocation questId : series.stages()) {
      QuestDefinition current = questDefinitions.get(questId);
      if (current == null) throw new IllegalArgumentException("Unknown quest series stage: " + questId);
      // Membership holds only series accepted earlier, so this catches stages shared between
      // files; duplicates inside one series are already rejected by the record.
      if (membership.containsKey(questId)) {
        throw new IllegalArgumentException("Quest stage belongs to multiple series: " + questId);
      }
      if (first == null) {
        first = current;
        // Only the first stage may join on to quests outside the series, so only it is checked
        // against its predecessor's turn-in.
        validateSeriesOfferBoundary(series, first, questDefinitions);
      } else {
        if (!current.pageId().equals(first.pageId())) {
          throw new IllegalArgumentException("Quest series stages must use one page: " + series.id());
        }
        if (current.requiredClass() != first.requiredClass()) {
          throw new IllegalArgumentException("Quest series stages must use one class scope: " + series.id());
        }
        // Every later stage must follow directly from the one before: for stages [a, b, c], b must
        // auto-start with no offer NPC and have prerequisite a, and c the same with prerequisite
        // b.
        if (!current.autoStart() || current.offerNpc() != null
          || !previous.id().equals(current.prerequisite())) {
          throw new IllegalArgumentException(
            "Quest series must be a contiguous auto-start chain at " + current.id());
        }
      }
      previous = current;
    }
  }

  /**
   * After an NPC turn-in, the series must start as an explicit NPC offer, made by that same NPC
   * when both quests share a page.
   */
  private static void validateSeriesOfferBoundary(
    QuestSeriesDefinition series,
    QuestDefinition first,
    Map<ResourceLocation, QuestDefinition> questDefinitions) {
    ResourceLocation prerequisiteId = first.prerequisite();
    // The rule applies only when the first stage has a prerequisite that exists and has a turn-in
    // NPC; otherwise any start is accepted.
    if (prerequisiteId == null) return;
    QuestDefinition predecessor = questDefinitions.get(prerequisiteId);
    if (predecessor == null || predecessor.turnInNpc() == null) return;
    if (first.autoStart() || first.offerNpc() == null) {
      throw new IllegalArgumentException(
        "Quest series after an NPC report must begin as an explicit NPC offer: " + series.id());
    }
    // Different pages allow any offering NPC; on the same page the offering NPC must be the
    // predecessor's turn-in NPC.
    if (first.pageId().equals(predecessor.pageId())
      && !predecessor.turnInNpc().equals(first.offerNpc())) {
      throw new IllegalArgumentException(
        "Quest series on the same page after an NPC report must be offered by "
          + predecessor.turnInNpc() + ": " + series.id());
    }
  }

  /**
   * Empty when the quest belongs to no published series.
   */
  public static Optional<QuestSeriesDefinition> forQuest(ResourceLocation questId) {
    return Optional.ofNullable(seriesByQuest.get(questId));
  }

  public static List<QuestSeriesDefinition> all() {
    // Returns a copy in load order, so callers cannot change the published map through it.
    return List.copyOf(definitions.values());
  }

  /** Counts visible standalone entries plus one root entry per applicable logical series. */
  public static long logicalCountForPage(ResourceLocation pageId, PlayerClass playerClass) {
    // Quests are visible when they have no class, match the player's class, or are weapon-school
    // quests and the player is an ADVENTURER (&& binds before ||). Series members are left out
    // here.
    long standalone = QuestRepository.all().stream()
      .filter(definition -> definition.pageId().equals(pageId))
      .filter(definition -> definition.requiredClass() == PlayerClass.NONE
        || definition.requiredClass() == playerClass
        || playerClass == PlayerClass.ADVENTURER && definition.requiredClass().isWeaponSchool())
      .filter(definition -> !seriesByQuest.containsKey(definition.id()))
      .count();
    // Each series counts once, judged only by its first stage's page and class; a first stage
    // missing from QuestRepository drops the series from the count.
    long grouped = definitions.values().stream()
      .filter(series -> {
        QuestDefinition first = QuestRepository.get(series.stages().getFirst()).orElse(null);
        return first != null && first.pageId().equals(pageId)
          && (first.requiredClass() == PlayerClass.NONE || first.requiredClass() == playerClass
            || playerClass == PlayerClass.ADVENTURER && first.requiredClass().isWeaponSchool());
      })
      .count();
    return standalone + grouped;
  }

  /**
   * Holds a validated load result so that publishing is a single swap of both maps.
   */
  record Snapshot(
    Map<ResourceLocation, QuestSeriesDefinition> definitions,
    Map<ResourceLocation, QuestSeriesDefinition> seriesByQuest) {}
}
