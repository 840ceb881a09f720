/*
 * Holds optional per-quest journal extras in static maps keyed by quest id: item grid diagrams,
 * recipe references, help links, preparation ingredient lists and per-ingredient counts.
 * Registration takes a ResourceLocation and throws on a second registration for the same quest.
 * Lookups take a quest id string, parse it with ResourceLocation.parse, which throws on an invalid
 * id, and return an empty or default value when nothing is registered. Every static method is
 * synchronized on the class.
 */
package com.elneren.megacore.quest.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Décrit un croquis optionnel sans y transporter le texte utilisateur. */
public final class QuestJournalIllustrations {
	/**
	 * Checks only the lower bounds and the item id here; Diagram checks column and row against the
	 * grid size.
	 */
	public record Cell(int column, int row, String itemId, int count) {
		public Cell {
			if (column < 0 || row < 0 || count < 1 || ResourceLocation.tryParse(itemId) == null) {
				throw new IllegalArgumentException("Invalid illustration item");
			}
		}
	}

	public record Diagram(String titleKey, String captionKey, int columns, int rows, List<Cell> cells) {
		public Diagram {
			// The list is copied before the bounds check so later changes to the caller's list
			// cannot bypass it.
			cells = List.copyOf(cells);
			// The grid is at most 5 columns by 8 rows, indexed from 0. With columns 3, a cell in
			// column 3 is rejected.
			if (columns < 1 || columns > 5 || rows < 1 || rows > 8
					|| cells.stream().anyMatch(c -> c.column() >= columns || c.row() >= rows)) {
				throw new IllegalArgumentException("Illustration grid out of bounds");
			}
		}
	}

	private static final Map<ResourceLocation, Diagram> DIAGRAMS = new LinkedHashMap<>();

	public record Recipe(
			String titleKey,
			String captionKey,
			String categoryId,
			String recipeId
	) {
		public Recipe {
			// Only the category and recipe ids are validated; the title and caption keys are not
			// checked.
			if (ResourceLocation.tryParse(categoryId) == null
					|| ResourceLocation.tryParse(recipeId) == null) {
				throw new IllegalArgumentException("Invalid journal recipe identity");
			}
		}
	}

	private static final Map<ResourceLocation, Recipe> RECIPES = new LinkedHashMap<>();

	public record Help(String titleKey, net.minecraft.resources.ResourceLocation target) {
	}

	private static final Map<net.minecraft.resources.ResourceLocation, Help> HELP
			= new java.util.LinkedHashMap<>();

	public static synchronized void registerHelp(net.minecraft.resources.ResourceLocation quest, Help help) {
		if (HELP.putIfAbsent(quest, help) != null) throw new IllegalStateException("Duplicate help: " + quest);
	}

	public static synchronized java.util.Optional<Help> help(String quest) {
		return java.util.Optional.ofNullable(HELP.get(net.minecraft.resources.ResourceLocation.parse(quest)));
	}

	private static final Map<ResourceLocation, List<String>> PREPARATIONS
			= new java.util.LinkedHashMap<>();

	public static synchronized void registerPreparation(ResourceLocation quest, List<String> ingredients) {
		// An ingredient may be a tag written with a leading "#": "#minecraft:logs" is checked as
		// "minecraft:logs". A copy of the list is stored.
		for (String id : ingredients) if (ResourceLocation.tryParse(id.startsWith("#") ? id.substring(1) : id) == null) throw new IllegalArgumentException("Invalid preparation ingredient: " + id);
		if (PREPARATIONS.putIfAbsent(quest, List.copyOf(ingredients)) != null) throw new IllegalStateException("Duplicate preparation: " + quest);
	}

	public static synchronized List<String> preparation(String quest) {
		// Returns an empty list when the quest has no preparation.
		return PREPARATIONS.getOrDefault(ResourceLocation.parse(quest), List.of());
	}


	private static final Map<ResourceLocation, Map<String, Integer>> PREPARATION_COUNTS
			= new java.util.LinkedHashMap<>();

	public static synchronized void registerPreparationCounts(
			ResourceLocation quest, Map<String, Integer> counts) {
		// Counts below 1 are rejected. Map.copyOf below also rejects null keys and values.
		if (counts.values().stream().anyMatch(n -> n < 1))
			throw new IllegalArgumentException("Invalid preparation count");
		if (PREPARATION_COUNTS.putIfAbsent(quest, Map.copyOf(counts)) != null)
			throw new IllegalStateException("Duplicate counts: " + quest);
	}

	public static synchronized int preparationCount(String quest, String ingredient) {
		// Falls back to 1 when either the quest or the ingredient has no entry, so callers always
		// get a usable count.
		return PREPARATION_COUNTS.getOrDefault(ResourceLocation.parse(quest), Map.of())
				.getOrDefault(ingredient, 1);
	}

	private QuestJournalIllustrations() {
	}

	public static synchronized void register(ResourceLocation quest, Diagram diagram) {
		if (DIAGRAMS.putIfAbsent(quest, diagram) != null) {
			throw new IllegalStateException("Duplicate diagram: " + quest);
		}
	}

	public static synchronized java.util.Optional<Diagram> find(String quest) {
		return java.util.Optional.ofNullable(DIAGRAMS.get(ResourceLocation.parse(quest)));
	}

	public static synchronized void registerRecipe(ResourceLocation quest, Recipe recipe) {
		if (RECIPES.putIfAbsent(quest, recipe) != null) {
			throw new IllegalStateException("Duplicate recipe: " + quest);
		}
	}

	public static synchronized java.util.Optional<Recipe> recipe(String quest) {
		return java.util.Optional.ofNullable(RECIPES.get(ResourceLocation.parse(quest)));
	}
}
