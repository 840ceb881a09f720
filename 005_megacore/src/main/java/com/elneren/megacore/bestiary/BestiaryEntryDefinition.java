/*
 * Parses one JSON bestiary entry into an immutable record and answers whether it is unlocked or
 * tracks defeats. fromJson reads fields through the required/optional helpers and applies
 * cross-field rules: rank only for creatures, defeat entities must be a subset of encounter
 * entities, at least one discovery path must exist, and creatures need a portrait. It then passes
 * the values to the canonical constructor, which normalizes the rank, copies the lists and trims
 * the tag. Any violated rule surfaces as an IllegalArgumentException naming the field or resource.
 */
package com.elneren.megacore.bestiary;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Conceptual story/gameplay record. Its discovery conditions (encounter and defeat
 * entities, unlock quests and unlock items) all live on this record.
 */
public record BestiaryEntryDefinition(ResourceLocation id, ResourceLocation collection,
	String collectionTitleKey, int collectionSortOrder, int accentColor, BestiaryEntryKind kind,
	String rank, int sortOrder, String titleKey, String summaryKey, String detailsKey,
	ResourceLocation icon, ResourceLocation portrait, List<ResourceLocation> encounterEntities,
	List<ResourceLocation> defeatEntities, List<ResourceLocation> unlockQuests,
	List<ResourceLocation> unlockItems, String entityTag) {

	/**
	 * Every construction path runs this, including the shorter constructor, so direct callers also
	 * get "mini_boss" folded to "boss", unmodifiable list copies and a null tag turned into "". A
	 * tag only narrows which entities match an encounter, so a tagged entry with no encounter
	 * entities is rejected.
	 */
	public BestiaryEntryDefinition {
		if ("mini_boss".equals(rank))
			rank = "boss";
		encounterEntities = List.copyOf(encounterEntities);
		defeatEntities = List.copyOf(defeatEntities);
		unlockQuests = List.copyOf(unlockQuests);
		unlockItems = List.copyOf(unlockItems);
		entityTag = entityTag == null ? "" : entityTag.trim();
		if (!entityTag.isEmpty() && encounterEntities.isEmpty())
			throw new IllegalArgumentException("Bestiary entity_tag requires encounter_entities");
	}

	/**
	 * Builds an untagged entry; the empty tag makes the repository index it under the plain
	 * entity-type selector.
	 */
	public BestiaryEntryDefinition(ResourceLocation id, ResourceLocation collection,
		String collectionTitleKey, int collectionSortOrder, int accentColor, BestiaryEntryKind kind,
		String rank, int sortOrder, String titleKey, String summaryKey, String detailsKey,
		ResourceLocation icon, ResourceLocation portrait, List<ResourceLocation> encounterEntities,
		List<ResourceLocation> defeatEntities, List<ResourceLocation> unlockQuests,
		List<ResourceLocation> unlockItems) {
		this(id, collection, collectionTitleKey, collectionSortOrder, accentColor, kind, rank,
			sortOrder, titleKey, summaryKey, detailsKey, icon, portrait, encounterEntities,
			defeatEntities, unlockQuests, unlockItems, "");
	}

	static BestiaryEntryDefinition fromJson(ResourceLocation resourceId, JsonObject json) {
		ResourceLocation id = requiredId(json, "id");
		ResourceLocation collection = requiredId(json, "collection");
		// A missing kind defaults to CREATURE, while a present but unknown kind throws from
		// BestiaryEntryKind.parse.
		BestiaryEntryKind kind = json.has("kind")
			? BestiaryEntryKind.parse(requiredString(json, "kind"))
			: BestiaryEntryKind.CREATURE;
		String rank = optionalString(json, "rank");
		// The rank is folded here as well, so the rank check below accepts "mini_boss" before the
		// constructor sees it.
		if ("mini_boss".equals(rank))
			rank = "boss";
		// A creature must carry one of four ranks; an absent rank reads as "" and fails this
		// check.
		if (kind == BestiaryEntryKind.CREATURE && !List.of("neutral", "common", "elite", "boss").contains(rank))
			throw new IllegalArgumentException("Unsupported bestiary rank " + rank
				+ " in " + resourceId);
		if (kind != BestiaryEntryKind.CREATURE && !rank.isEmpty())
			throw new IllegalArgumentException("Only creature bestiary entries may declare rank in " + resourceId);
		List<ResourceLocation> encounterEntities = optionalIds(json, "encounter_entities");
		// Without an explicit defeat_entities list, a creature tracks defeats of all its encounter
		// entities and other kinds track none. For example, a creature with encounter [a, b] and
		// no defeat list gets defeat [a, b].
		List<ResourceLocation> defeatEntities = json.has("defeat_entities")
			? optionalIds(json, "defeat_entities")
			: kind == BestiaryEntryKind.CREATURE ? encounterEntities : List.of();
		if (!encounterEntities.containsAll(defeatEntities))
			throw new IllegalArgumentException("Defeat entities must also be encounter entities in " + resourceId);
		if (kind != BestiaryEntryKind.CREATURE && !defeatEntities.isEmpty())
			throw new IllegalArgumentException("Only creature bestiary entries may track defeat in " + resourceId);
		List<ResourceLocation> unlockQuests = optionalIds(json, "unlock_quests");
		List<ResourceLocation> unlockItems = optionalIds(json, "unlock_items");
		// Rejects entries that nothing could discover: no entity to meet, no quest and no item.
		if (encounterEntities.isEmpty() && unlockQuests.isEmpty() && unlockItems.isEmpty())
			throw new IllegalArgumentException("Bestiary entry has no executable discovery path in " + resourceId);
		// details_key wins when present; otherwise tactics_key is required, and lacking both
		// throws.
		String detailsKey = json.has("details_key")
			? requiredString(json, "details_key")
			: requiredString(json, "tactics_key");
		ResourceLocation portrait = json.has("portrait") ? requiredId(json, "portrait") : null;
		if (kind == BestiaryEntryKind.CREATURE && portrait == null)
			throw new IllegalArgumentException("Creature bestiary entries require a portrait in " + resourceId);
		return new BestiaryEntryDefinition(
			id,
			collection,
			requiredString(json, "collection_title_key"),
			requiredInt(json, "collection_sort_order"),
			color(json, "accent_color"),
			kind,
			rank,
			requiredInt(json, "sort_order"),
			requiredString(json, "title_key"),
			requiredString(json, "summary_key"),
			detailsKey,
			requiredId(json, "icon"),
			portrait,
			encounterEntities,
			defeatEntities,
			unlockQuests,
			unlockItems,
			optionalString(json, "entity_tag"));
	}

	/**
	 * True when a creature listed defeat entities or inherited them from its encounter list.
	 */
	public boolean defeatTracked() {
		return !defeatEntities.isEmpty();
	}

	/**
	 * Any single matching quest or item is enough; with both lists empty, the entry is never
	 * unlocked this way.
	 */
	public boolean unlockedBy(Set<ResourceLocation> completedQuestIds, Set<ResourceLocation> carriedItemIds) {
		return unlockQuests.stream().anyMatch(completedQuestIds::contains)
			|| unlockItems.stream().anyMatch(carriedItemIds::contains);
	}

	/**
	 * A missing field yields an empty list. A non-array, a non-string element or an unparsable id
	 * aborts the whole entry.
	 */
	private static List<ResourceLocation> optionalIds(JsonObject json, String field) {
		if (!json.has(field))
			return List.of();
		if (!json.get(field).isJsonArray())
			throw new IllegalArgumentException("Bestiary field must be an array: " + field);
		JsonArray array = json.getAsJsonArray(field);
		List<ResourceLocation> result = new ArrayList<>();
		array.forEach(element -> {
			ResourceLocation id = ResourceLocation.tryParse(element.getAsString());
			if (id == null)
				throw new IllegalArgumentException("Invalid resource location in " + field + ": " + element);
			result.add(id);
		});
		return List.copyOf(result);
	}

	private static ResourceLocation requiredId(JsonObject json, String field) {
		ResourceLocation id = ResourceLocation.tryParse(requiredString(json, field));
		if (id == null)
			throw new IllegalArgumentException("Invalid resource location in bestiary field " + field);
		return id;
	}

	/**
	 * Accepts any JSON primitive, so numbers and booleans pass as their text. The value must be
	 * non-empty after trimming, so optionalString also rejects an explicitly blank field.
	 */
	private static String requiredString(JsonObject json, String field) {
		if (!json.has(field) || !json.get(field).isJsonPrimitive())
			throw new IllegalArgumentException("Missing bestiary string: " + field);
		String value = json.get(field).getAsString().trim();
		if (value.isEmpty())
			throw new IllegalArgumentException("Empty bestiary string: " + field);
		return value;
	}

	private static String optionalString(JsonObject json, String field) {
		return json.has(field) ? requiredString(json, field) : "";
	}

	private static int requiredInt(JsonObject json, String field) {
		if (!json.has(field))
			throw new IllegalArgumentException("Missing bestiary integer: " + field);
		return json.get(field).getAsInt();
	}

	/**
	 * Parses #RRGGBB, with the # optional, into an opaque ARGB int: "#3A7FFF" becomes 0x3A7FFF,
	 * which OR with 0xff000000 gives 0xff3a7fff. Non-hex digits throw from parseUnsignedInt.
	 */
	private static int color(JsonObject json, String field) {
		String raw = requiredString(json, field);
		if (raw.startsWith("#"))
			raw = raw.substring(1);
		if (raw.length() != 6)
			throw new IllegalArgumentException("Bestiary accent color must use #RRGGBB");
		return 0xff000000 | Integer.parseUnsignedInt(raw, 16);
	}
}
