/*
 * Holds the loaded bestiary as static maps and answers which entry, if any, applies to a living
 * entity. load reads every bestiary_entries JSON resource in sorted path order and builds an id
 * map plus encounter and defeat indexes keyed by entity type and tag. It swaps all three fields in
 * only after indexing finishes, so a failed indexing step leaves the previous snapshot in place.
 * encounter and defeat look entries up through resolve, then drop boss-rank entries for entities
 * that BossRankService flags as explicitly normal; clear resets everything to empty.
 */
package com.elneren.megacore.bestiary;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.BossRankService;

import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.LivingEntity;

/** Immutable conceptual bestiary content snapshot. */
public final class BestiaryEntryRepository {
	/**
	 * Keyed by entry id and kept in load order; all() re-sorts for display.
	 */
	private static Map<ResourceLocation, BestiaryEntryDefinition> entries = Map.of();

	/**
	 * Index key made of an entity type plus the entry's tag; "" is the fallback used when no
	 * tagged selector matches.
	 */
	record Selector(ResourceLocation entity, String tag) {
	}

	private static Map<Selector, BestiaryEntryDefinition> encountersByEntity = Map.of();
	private static Map<Selector, BestiaryEntryDefinition> defeatsByEntity = Map.of();

	private BestiaryEntryRepository() {}

	public static void load(ResourceManager resourceManager) {
		Map<ResourceLocation, BestiaryEntryDefinition> loaded = new LinkedHashMap<>();
		// Sorting by resource path makes duplicate ids resolve the same way each time: the
		// alphabetically first file keeps the id, and later ones are logged as errors.
		resourceManager.listResources("bestiary_entries", id -> id.getPath().endsWith(".json")).entrySet()
			.stream()
			.sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
			.forEach(entry -> loadOne(entry.getKey(), entry.getValue(), loaded));
		Map<Selector, BestiaryEntryDefinition> encounterIndex = new LinkedHashMap<>();
		Map<Selector, BestiaryEntryDefinition> defeatIndex = new LinkedHashMap<>();
		// putUnique throws IllegalStateException when two entries claim the same selector. The
		// exception is not caught here, so the field assignments below are skipped.
		for (BestiaryEntryDefinition definition : loaded.values()) {
			definition.encounterEntities().forEach(entity -> putUnique(encounterIndex, entity, definition, "encounter"));
			definition.defeatEntities().forEach(entity -> putUnique(defeatIndex, entity, definition, "defeat"));
		}
		entries = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
		encountersByEntity = Collections.unmodifiableMap(encounterIndex);
		defeatsByEntity = Collections.unmodifiableMap(defeatIndex);
		// The second count is the size of the encounter index, which counts one entity type once
		// per distinct tag.
		MegaCore.LOGGER.info("Loaded {} conceptual bestiary entries for {} entity types",
			entries.size(), encountersByEntity.size());
	}

	/**
	 * Orders by collection, then entry sort order, then id text as a final tiebreak; the list is
	 * built anew on each call.
	 */
	public static List<BestiaryEntryDefinition> all() {
		return entries.values().stream()
			.sorted(Comparator.comparingInt(BestiaryEntryDefinition::collectionSortOrder)
				.thenComparingInt(BestiaryEntryDefinition::sortOrder)
				.thenComparing(entry -> entry.id().toString()))
			.toList();
	}

	public static Optional<BestiaryEntryDefinition> encounter(LivingEntity entity) {
		return resolve(encountersByEntity, entityId(entity), entity.getTags())
			.filter(entry -> eligible(entity, entry));
	}

	public static Optional<BestiaryEntryDefinition> defeat(LivingEntity entity) {
		return resolve(defeatsByEntity, entityId(entity), entity.getTags())
			.filter(entry -> eligible(entity, entry));
	}

	/**
	 * Non-boss entries always pass; boss entries are withheld only when the entity is explicitly
	 * marked normal.
	 */
	private static boolean eligible(LivingEntity entity, BestiaryEntryDefinition entry) {
		return !entry.rank().equals("boss") || !BossRankService.isExplicitNormal(entity);
	}

	/**
	 * Uses the encounter index with the same boss eligibility filter, so an entity with only a
	 * defeat mapping is not tracked.
	 */
	public static boolean isTracked(LivingEntity entity) {
		return encounter(entity).isPresent();
	}

	public static Optional<BestiaryEntryDefinition> byId(ResourceLocation id) {
		return Optional.ofNullable(entries.get(id));
	}

	/**
	 * Tagged selectors win; conflicting tagged matches yield nothing, and with no
	 * tagged match the untagged selector for the entity type is used.
	 */
	static Optional<BestiaryEntryDefinition> resolve(Map<Selector, BestiaryEntryDefinition> index,
			ResourceLocation type, Set<String> tags) {
		BestiaryEntryDefinition matched = null;
		// Example: tags {a, b} where only a maps to entry X gives X, and b mapping to X too still
		// gives X. If b maps to Y instead, the result is empty without consulting the untagged
		// selector.
		for (String tag : tags) {
			BestiaryEntryDefinition candidate = index.get(new Selector(type, tag));
			if (candidate == null)
				continue;
			if (matched != null && !matched.id().equals(candidate.id()))
				return Optional.empty();
			matched = candidate;
		}
		return Optional.ofNullable(matched != null ? matched : index.get(new Selector(type, "")));
	}

	public static void clear() {
		entries = Map.of();
		encountersByEntity = Map.of();
		defeatsByEntity = Map.of();
	}

	private static void loadOne(ResourceLocation resourceId, Resource resource,
			Map<ResourceLocation, BestiaryEntryDefinition> loaded) {
		// Any parse, validation or duplicate-id failure is logged and skips only this file, so
		// other entries still load.
		try (Reader reader = resource.openAsReader()) {
			JsonElement root = JsonParser.parseReader(reader);
			BestiaryEntryDefinition definition =
				BestiaryEntryDefinition.fromJson(resourceId, root.getAsJsonObject());
			BestiaryEntryDefinition previous = loaded.putIfAbsent(definition.id(), definition);
			if (previous != null)
				throw new IllegalArgumentException("Duplicate bestiary entry id " + definition.id());
			MegaCore.LOGGER.debug("Loaded bestiary entry {} from {}", definition.id(), resourceId);
		} catch (Exception exception) {
			MegaCore.LOGGER.error("Could not load bestiary entry {}", resourceId, exception);
		}
	}

	static void putUnique(Map<Selector, BestiaryEntryDefinition> index, ResourceLocation entity,
			BestiaryEntryDefinition definition, String purpose) {
		Selector selector = new Selector(entity, definition.entityTag());
		// An entry that lists the same entity twice gets itself back as previous and is accepted;
		// only a different entry id conflicts.
		BestiaryEntryDefinition previous = index.putIfAbsent(selector, definition);
		if (previous != null && !previous.id().equals(definition.id()))
			throw new IllegalStateException("Bestiary " + purpose + " entity " + entity
				+ " with tag '" + definition.entityTag() + "' belongs to both "
				+ previous.id() + " and " + definition.id());
	}

	private static ResourceLocation entityId(LivingEntity entity) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
	}
}
