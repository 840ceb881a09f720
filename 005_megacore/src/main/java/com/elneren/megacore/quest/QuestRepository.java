/*
 * Loads every MegaCore quest definition from the server's data resources, validates it against
 * pages, NPC roles, target providers, structures and fast-travel locations, and publishes the
 * result as the catalog other quest code reads. load builds the map, runs the checks and only then
 * replaces the stored map and configures fast travel, quest series and the activation graph. A
 * check that throws therefore leaves the previously published definitions map in place. Reads go
 * through get, all, autoStartQuests and the page counts.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.quest.api.QuestHuntAnchorProviderRegistry;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;
import com.elneren.megacore.travel.FastTravelPolicy;
import com.elneren.megacore.travel.FastTravelService;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public final class QuestRepository {
    /**
     * Empty until the first load, then replaced wholesale by an unmodifiable copy.
     */
    private static Map<ResourceLocation, QuestDefinition> definitions = Map.of();

    private QuestRepository() {}

    public static void load(MinecraftServer server) {
        // Pages are loaded first because every quest must name an existing page.
        QuestPageRepository.load(server);
        var pages = new LinkedHashMap<ResourceLocation, QuestPageDefinition>();
        QuestPageRepository.all().forEach(page -> pages.put(page.id(), page));

        // Only JSON files under "quests" in the megacore namespace are read.
        var loaded = build(server.getResourceManager().listResources("quests",
                id -> id.getNamespace().equals("megacore") && id.getPath().endsWith(".json")),
                pages);
        validateActivationLocationReferences(loaded);
        var series = QuestSeriesRepository.build(server, loaded);
        var activationGraph = QuestActivationGraph.build(loaded.values());
        validateNpcWorldTargets(loaded.values());
        QuestWorldTargetProviderRegistry.validateDefinitions(loaded.values());
        QuestHuntAnchorProviderRegistry.validateDefinitions(loaded.values());
        validateLocationWorldTargets(server, loaded.values());
        var travelPolicy = FastTravelPolicy.fromQuests(loaded.values());
        travelPolicy.requireCatalogCoverage(AuthoredLocationCatalog.all());
        // The map is swapped in only after every check above has passed.
        definitions = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
        FastTravelService.configure(travelPolicy);
        QuestSeriesRepository.publish(series);
        QuestActivationAuthority.publish(activationGraph);
        MegaCore.LOGGER.info("Loaded {} MegaCore quest definition(s)", definitions.size());
    }

    static Map<ResourceLocation, QuestDefinition> build(Map<ResourceLocation, Resource> resources,
                                                        Map<ResourceLocation, QuestPageDefinition> pages) {
        // Resources are processed in id-string order, so load order and which of two files sharing
        // a quest id raises the duplicate error stay the same between runs.
        var loaded = new LinkedHashMap<ResourceLocation, QuestDefinition>();
        resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> loadOne(entry.getKey(), entry.getValue(), pages, loaded));
        return Collections.unmodifiableMap(loaded);
    }

    /**
     * Each activation readiness reference must name a loaded quest that has location data and a
     * required route.
     */
    private static void validateActivationLocationReferences(Map<ResourceLocation, QuestDefinition> loaded) {
        for (QuestDefinition definition : loaded.values()) {
            ResourceLocation referenceId = definition.activationRequiresReadyLocation();
            if (referenceId == null) continue;
            QuestDefinition referenced = loaded.get(referenceId);
            if (referenced == null || referenced.location() == null)
                throw new IllegalArgumentException("Quest " + definition.id()
                        + " requires an unavailable location quest " + referenceId);
            if (!referenced.location().requiredRoute())
                throw new IllegalArgumentException("Quest " + definition.id()
                        + " activation readiness must reference a required route: " + referenceId);
        }
    }

    static void validateNpcWorldTargets(Iterable<QuestDefinition> definitions) {
        // NPC-kind objectives and any turn-in NPC must name a role known to the NPC role registry.
        for (QuestDefinition definition : definitions) {
            if (definition.worldTarget().kind() == QuestWorldTargetDefinition.Kind.NPC)
                validateNpcRole(definition, definition.worldTarget().npcRole(), "objective NPC");
            if (definition.turnInNpc() != null)
                validateNpcRole(definition, definition.turnInNpc(), "TURN_IN NPC");
        }
    }

    static void validateLocationTargetProducerDefinitions(Iterable<QuestDefinition> definitions) {
        for (QuestDefinition definition : definitions) {
            // Quests with neither location data nor a LOCATION target are skipped; a LOCATION
            // target without location data is an error.
            if (definition.location() == null && definition.worldTarget().kind()
                    != QuestWorldTargetDefinition.Kind.LOCATION) continue;
            if (definition.location() == null)
                throw new IllegalStateException("Quest " + definition.id()
                        + " declares LOCATION without location data");
            // A structure-tag location must also name a fallback structure, which
            // validateLocationWorldTargets relies on later.
            if (definition.location().structureTag() != null && definition.location().fallbackStructure() == null)
                throw new IllegalStateException("Quest " + definition.id()
                        + " declares a structure location without fallback_structure");
            // Only authored locations or interest points need a catalog producer check.
            if (definition.location().authoredLocation() == null && definition.location().interestPoint() == null)
                continue;
            var authoredId = AuthoredLocationQuestReferences.spec(definition)
                    .orElseThrow(() -> new IllegalStateException("Quest " + definition.id()
                            + " has no typed authored location reference"))
                    .definitionId();
            if (!AuthoredLocationAuthority.hasProducerBinding(authoredId))
                throw new IllegalStateException("Quest " + definition.id() + " references authored location "
                        + authoredId + " without a registered catalog producer");
            var authored = AuthoredLocationCatalog.require(authoredId);
            // An overworld authored location used for fast travel must offer a SAFE_ARRIVAL
            // anchor; setting fast_travel to false skips this check.
            if (definition.location().fastTravelEnabled()
                    && authored.dimension().equals(Level.OVERWORLD.location())
                    && !authored.anchorRoles().contains(LocationAnchorRole.SAFE_ARRIVAL))
                throw new IllegalStateException("Fast-travel quest " + definition.id()
                        + " references authored location " + authoredId
                        + " without a SAFE_ARRIVAL anchor; set fast_travel=false only for an intentional opt-out");
        }
    }

    private static void validateLocationWorldTargets(MinecraftServer server,
                                                     Iterable<QuestDefinition> definitions) {
        // Producer checks run first, so every structure-tag location reaching the loop below
        // already has a fallback structure.
        validateLocationTargetProducerDefinitions(definitions);
        var structures = server.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (QuestDefinition definition : definitions) {
            var location = definition.location();
            if (location == null || location.structureTag() == null) continue;
            var tag = TagKey.create(Registries.STRUCTURE, location.structureTag());
            // The tag must exist in the structure registry and hold at least one entry.
            if (structures.getTag(tag).filter(entries -> entries.size() > 0).isEmpty())
                throw new IllegalStateException("Quest " + definition.id()
                        + " references empty/unavailable structure tag " + location.structureTag());
            var fallback = ResourceKey.create(Registries.STRUCTURE, location.fallbackStructure());
            if (structures.getHolder(fallback).isEmpty())
                throw new IllegalStateException("Quest " + definition.id()
                        + " references unavailable fallback structure " + location.fallbackStructure());
        }
    }

    private static void validateNpcRole(QuestDefinition definition, ResourceLocation roleId,
                                        String stage) {
        if (NpcRoleRegistry.find(roleId).isEmpty())
            throw new IllegalStateException("Quest " + definition.id() + " declares unavailable " + stage
                    + " role " + roleId);
    }

    private static void loadOne(ResourceLocation resourceId, Resource resource,
                                Map<ResourceLocation, QuestPageDefinition> pages,
                                Map<ResourceLocation, QuestDefinition> loaded) {
        try (Reader reader = resource.openAsReader()) {
            JsonElement root = JsonParser.parseReader(reader);
            QuestDefinition definition = QuestDefinition.fromJson(root.getAsJsonObject());
            var page = pages.get(definition.pageId());
            if (page == null)
                throw new IllegalArgumentException("Quest " + definition.id()
                        + " references unavailable page " + definition.pageId());
            // A page that is the journal parent of another page is a group, and groups may not
            // hold quests themselves.
            if (pages.values().stream().anyMatch(child -> page.id().equals(child.journalParent())))
                throw new IllegalArgumentException("Journal group cannot own quests directly: " + page.id());
            // Personal weapon-claim quests must use PLAYER scope; every other quest must use
            // PARTY.
            if (!validProgressScope(definition.id(), definition.progressScope()))
                throw new IllegalArgumentException(
                        "Only Torvin's starter weapon claims use player progress; every other quest uses world progress: "
                                + definition.id());
            // Map.put returns the earlier definition, so a second file with the same id fails the
            // load.
            QuestDefinition previous = loaded.put(definition.id(), definition);
            if (previous != null) throw new IllegalArgumentException("Duplicate quest id: " + definition.id());
            MegaCore.LOGGER.debug("Loaded quest {} from {}", definition.id(), resourceId);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalArgumentException("Could not load quest definition " + resourceId, exception);
        }
    }

    /**
     * Empty before the first load or for unknown ids.
     */
    public static Optional<QuestDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(definitions.get(id));
    }

    static boolean validProgressScope(ResourceLocation questId, QuestProgressScope scope) {
        return scope == (QuestDefinition.isPersonalWeaponClaim(questId)
                ? QuestProgressScope.PLAYER : QuestProgressScope.PARTY);
    }

    public static List<QuestDefinition> all() {
        // A new list on each call, ordered by sort order, ties broken by id string.
        return definitions.values().stream().sorted(Comparator
                .comparingInt(QuestDefinition::sortOrder)
                .thenComparing(q -> q.id().toString())).toList();
    }

    public static List<QuestDefinition> autoStartQuests() {
        return all().stream().filter(QuestDefinition::autoStart).toList();
    }

    public static long countForPage(ResourceLocation pageId) {
        // Counts raw definitions on the page; the class-aware overload below delegates to the
        // quest series repository's logical count instead.
        return definitions.values().stream().filter(q -> q.pageId().equals(pageId)).count();
    }

    public static long countForPage(ResourceLocation pageId, PlayerClass playerClass) {
        return QuestSeriesRepository.logicalCountForPage(pageId, playerClass);
    }
}
