/*
 * Maps an item stack to an ordered set of spell ids, using rules read from JSON data. load reads
 * every .json under owned_spell_assignments and checks each listed spell against the known
 * definitions. It compiles each entry into one selector: an exact item id, an item tag, or a regex
 * on the item path. of returns the spells of the first rule that matches. The compiled list
 * replaces the old one in a single write to a volatile field, so readers see either the previous
 * rule set or the complete new one.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SpellAssignments {
	/**
	 * load sets exactly one of item, tag and pattern, so matches effectively tests that single
	 * selector.
	 */
	private record Rule(ResourceLocation item, TagKey<Item> tag, Pattern pattern, List<ResourceLocation> spells) {
		boolean matches(ItemStack stack) {
			return (item != null && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(item))
					|| (tag != null && stack.is(tag))
					|| (pattern != null && pattern.matcher(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).find());
		}
	}
	private static volatile List<Rule> rules = List.of();
	private SpellAssignments() {}

	public static Set<ResourceLocation> of(ItemStack stack) {
		// Empty stacks and items tagged megacore:non_combat_tools get no spells, whatever rules
		// exist.
		if (stack.isEmpty() || stack.is(TagKey.create(Registries.ITEM, ResourceLocation.parse("megacore:non_combat_tools")))) return Set.of();
		// Rules are tried in load order, so the first match wins and later rules for the same item
		// are ignored; the result keeps the rule's spell order with duplicates dropped.
		for (Rule rule : rules) if (rule.matches(stack)) return Collections.unmodifiableSet(new LinkedHashSet<>(rule.spells()));
		return Set.of();
	}
	public static void clear() { rules = List.of(); }
	static void load(ResourceManager manager, Map<ResourceLocation, SpellDefinition> definitions, List<String> errors) {
		List<Rule> compiled = new ArrayList<>();
		manager.listResources("owned_spell_assignments", id -> id.getPath().endsWith(".json")).entrySet().stream()
				.sorted(Map.Entry.comparingByKey()).forEach(entry -> {
			try (BufferedReader reader = entry.getValue().openAsReader()) {
				var root = JsonParser.parseReader(reader).getAsJsonObject();
				for (var element : root.getAsJsonArray("rules")) {
					var object = element.getAsJsonObject();
					String selector = GsonHelper.getAsString(object, "item");
					// A selector must hold 1 to 256 characters; anything else fails the whole
					// file.
					if (selector.isEmpty() || selector.length() > 256) throw new IllegalArgumentException("Invalid item selector");
					List<ResourceLocation> spells = new ArrayList<>();
					for (var id : object.getAsJsonArray("spells")) {
						ResourceLocation spellId = ResourceLocation.parse(id.getAsString());
						// Spells must already be in definitions, so spell definitions have to be
						// loaded before this runs.
						if (!definitions.containsKey(spellId)) throw new IllegalArgumentException("Unknown assigned spell " + spellId);
						spells.add(spellId);
					}
					// "#minecraft:swords" becomes a tag rule for minecraft:swords, "~axe$" a regex
					// rule, and any other text is parsed as an item id.
					compiled.add(new Rule(selector.startsWith("#") || selector.startsWith("~") ? null : ResourceLocation.parse(selector),
							selector.startsWith("#") ? TagKey.create(Registries.ITEM, ResourceLocation.parse(selector.substring(1))) : null,
							selector.startsWith("~") ? Pattern.compile(selector.substring(1)) : null, List.copyOf(spells)));
				}
			} catch (Exception exception) { errors.add(entry.getKey() + ": " + exception.getMessage()); }
		});
		// Any error in the list, including ones added before this call, keeps the previous rules
		// in place.
		if (errors.isEmpty()) rules = List.copyOf(compiled);
	}
}
