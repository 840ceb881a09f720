/*
 * Loads loot injection rules from every owned_content_loot JSON file on each resource reload and
 * adds extra stacks when a matching loot table rolls. Files are parsed in sorted id order into
 * Source records of exact table ids and regex rules. Any parse or validation error aborts the
 * reload; otherwise the volatile sources list is swapped in one assignment, and it is emptied when
 * the server stops. apply finds at most one pool per source, applies kill and chance gates, and
 * expands entries into weighted choices. It then decides a roll count and builds each stack, which
 * can become a combat manual, be enchanted, or be a scroll with random bound spells.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.combat.CombatManualItem;
import com.elneren.megacore.combat.CombatSettings;
import com.elneren.megacore.combat.CombatSkillRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Data-driven loot injectors for items, combat manuals and spell-bound scrolls. */
public final class OwnedContentLoot {
	private record RegexRule(Pattern table, JsonObject pool) {}
	private record Source(Map<String, JsonObject> exact, List<RegexRule> patterns) {}
	private record Choice(Item item, int weight, JsonObject data) {}

	/**
	 * Replaced whole and never mutated; volatile so that loot rolls on any thread see either the
	 * old list or the new complete one.
	 */
	private static volatile List<Source> sources = List.of();

	private OwnedContentLoot() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event.addListener(
				(ResourceManagerReloadListener) manager -> {
					ArrayList<Source> loaded = new ArrayList<>();
					ArrayList<String> errors = new ArrayList<>();
					// Sorting by resource id fixes the order of sources, which sets the order in
					// which their injections run and their drops are appended.
					manager.listResources("owned_content_loot", id -> id.getPath().endsWith(".json"))
							.entrySet().stream().sorted(Map.Entry.comparingByKey())
							.forEach(entry -> {
								try (var reader = entry.getValue().openAsReader()) {
									loaded.add(parse(JsonParser.parseReader(reader).getAsJsonObject()));
								} catch (Exception exception) {
									errors.add(entry.getKey() + ": " + exception.getMessage());
								}
							});
					// Errors are collected first so every bad file is reported in one message, and
					// throwing here leaves the previous sources in place because the assignment
					// below is not reached.
					if (!errors.isEmpty()) {
						throw new IllegalArgumentException("Owned loot: " + String.join("; ", errors));
					}
					sources = List.copyOf(loaded);
				}));
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent ignored) -> sources = List.of());
	}

	/**
	 * Runs exactly the parse and validation used on reload, throwing on the first problem; the
	 * parsed result is discarded.
	 */
	public static void validateDefinition(JsonObject json) { parse(json); }

	private static Source parse(JsonObject json) {
		LinkedHashMap<String, JsonObject> exact = new LinkedHashMap<>();
		ArrayList<RegexRule> patterns = new ArrayList<>();
		// A missing section defaults to an empty object, so a file with neither key yields a
		// Source that matches nothing.
		for (var entry : GsonHelper.getAsJsonObject(json, "injectors", new JsonObject()).entrySet()) {
			// This is parsed to reject malformed table ids and to key by the namespaced id.
			String table = ResourceLocation.parse(entry.getKey()).toString();
			validate(entry.getValue().getAsJsonObject());
			exact.put(table, entry.getValue().getAsJsonObject());
		}
		for (var entry : GsonHelper.getAsJsonObject(json, "regex_injectors", new JsonObject()).entrySet()) {
			validate(entry.getValue().getAsJsonObject());
			patterns.add(new RegexRule(Pattern.compile(entry.getKey()),
					entry.getValue().getAsJsonObject()));
		}
		return new Source(Map.copyOf(exact), List.copyOf(patterns));
	}

	private static void validate(JsonObject pool) {
		// Both bounds are inclusive: 0 and 128 pass, while -1 or 128.5 rejects the whole file
		// rather than being clamped.
		double rolls = GsonHelper.getAsDouble(pool, "rolls", 1.0D);
		double bonusRolls = GsonHelper.getAsDouble(pool, "bonus_rolls", 0.0D);
		if (!Double.isFinite(rolls) || rolls < 0.0D || rolls > 128.0D
				|| !Double.isFinite(bonusRolls) || bonusRolls < 0.0D || bonusRolls > 128.0D) {
			throw new IllegalArgumentException("Invalid rolls");
		}
		// entries is required: getAsJsonArray returns null when the key is absent, and iterating
		// it throws, which fails the file.
		for (JsonElement value : pool.getAsJsonArray("entries")) {
			JsonObject entry = value.getAsJsonObject();
			String id = GsonHelper.getAsString(entry, "id");
			// A leading # marks an item tag; only the id syntax is checked here, not that the item
			// or tag exists.
			ResourceLocation.parse(id.startsWith("#") ? id.substring(1) : id);
			int weight = GsonHelper.getAsInt(entry, "weight", 1);
			// Weights must lie in 1 to 10000 inclusive, so summed weights stay positive for the
			// weighted pick.
			if (weight <= 0 || weight > 10_000) throw new IllegalArgumentException("Invalid weight");
		}
	}

	public static void apply(List<ItemStack> loot, LootContext context) {
		ResourceLocation tableId = context.getQueriedLootTableId();
		// Rolls that do not report a table id get no injected loot.
		if (tableId == null) return;
		String id = tableId.toString();
		// Each source is tried on its own, so several files matching the same table all add drops.
		for (Source source : sources) {
			// An exact id beats any regex in the same source; among regexes only the first match
			// in file order is used, and matches() must cover the whole id.
			JsonObject pool = source.exact().get(id);
			if (pool == null) {
				for (RegexRule rule : source.patterns()) {
					if (rule.table().matcher(id).matches()) {
						pool = rule.pool();
						break;
					}
				}
			}
			if (pool == null) continue;
			boolean playerKill = GsonHelper.getAsBoolean(pool, "killed_by_player", false);
			// A pool marked killed_by_player is skipped unless the context carries the last player
			// to deal damage.
			if (playerKill && context.getParamOrNull(LootContextParams.LAST_DAMAGE_PLAYER) == null) {
				continue;
			}
			double chance = GsonHelper.getAsDouble(pool, "chance", 1.0D);
			if (GsonHelper.getAsBoolean(pool, "combat_book_chance", false)) {
				// CombatSettings may replace the file's chance, given whether the pool requires a
				// player kill.
				chance = CombatSettings.get().lootChance(playerKill, chance);
			}
			// nextDouble is in [0, 1), so a chance of 1 or more always passes and 0 or less never
			// does.
			if (context.getRandom().nextDouble() >= chance) continue;
			ArrayList<Choice> choices = new ArrayList<>();
			for (JsonElement element : pool.getAsJsonArray("entries")) {
				JsonObject entry = element.getAsJsonObject();
				String itemId = GsonHelper.getAsString(entry, "id");
				ArrayList<Item> items = new ArrayList<>();
				if (itemId.startsWith("#")) {
					// A tag expands to all of its items; an unknown tag or item id adds nothing
					// rather than failing.
					BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM,
							ResourceLocation.parse(itemId.substring(1))))
							.ifPresent(tag -> tag.forEach(item -> items.add(item.value())));
				} else {
					BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(itemId))
							.ifPresent(items::add);
				}
				for (Item item : items) {
					// Each item from a tag becomes its own choice with the entry's full weight, so
					// a three-item tag with weight 2 adds 6 to the total.
					if (item == Items.AIR || !matches(item, entry)) continue;
					choices.add(new Choice(item, GsonHelper.getAsInt(entry, "weight", 1), entry));
				}
			}
			int total = choices.stream().mapToInt(Choice::weight).sum();
			// When no entry resolves to a usable item the pool is skipped, since nextInt(0) would
			// throw.
			if (total <= 0) continue;
			// Fractional roll counts are spread over ceil(rolls) independent attempts.
			double expected = GsonHelper.getAsDouble(pool, "rolls", 1.0D);
			// Example: rolls 2.5 gives 3 attempts, each succeeding with chance 2.5 / 3, about
			// 0.83, for 0 to 3 rolls averaging 2.5; rolls 0 gives no attempts.
			int attempts = (int) Math.ceil(expected);
			int rolls = 0;
			for (int i = 0; i < attempts; i++) {
				if (context.getRandom().nextDouble() < expected / attempts) rolls++;
			}
			// rolls_min replaces the computed count entirely: min is clamped to 0..128 and max to
			// min..128, so min 2 and max 5 gives 2 to 5 uniformly.
			if (pool.has("rolls_min")) {
				int min = Math.clamp(GsonHelper.getAsInt(pool, "rolls_min"), 0, 128);
				int max = Math.clamp(GsonHelper.getAsInt(pool, "rolls_max", min), min, 128);
				rolls = min + context.getRandom().nextInt(max - min + 1);
			}
			// Bonus rolls scale with luck and are floored: bonus 0.5 with luck 3 adds floor(1.5) =
			// 1; negative luck can subtract, and a negative total just runs no rolls.
			rolls += (int) Math.floor(GsonHelper.getAsDouble(pool, "bonus_rolls", 0.0D)
					* context.getLuck());
			// At most 256 stacks are built per pool, however large the roll count.
			for (int i = 0; i < Math.min(256, rolls); i++) {
				// Weighted pick: weights 3 and 1 give total 4; pick 0 to 2 goes below zero on the
				// first choice, and pick 3 only on the second.
				int pick = context.getRandom().nextInt(total);
				Choice selected = null;
				for (Choice choice : choices) {
					pick -= choice.weight();
					if (pick < 0) {
						selected = choice;
						break;
					}
				}
				if (selected == null) continue;
				ItemStack stack = selected.item().getDefaultInstance();
				JsonObject data = selected.data();
				if (data.has("combat_skill")) {
					String skillId = data.get("combat_skill").getAsString();
					var definition = CombatSkillRepository.get(skillId);
					// An unknown or unlearnable skill uses up this roll without adding anything.
					if (definition == null || !definition.learnable()) continue;
					// The manual replaces the entry's item stack, so the item listed in the entry
					// is not what drops.
					stack = CombatManualItem.book(skillId);
				}
				if (data.has("enchant")) {
					JsonObject config = data.getAsJsonObject("enchant");
					int min = GsonHelper.getAsInt(config, "min_power", 1);
					int max = GsonHelper.getAsInt(config, "max_power", min);
					// Example: min_power 5 and max_power 10 gives 5 to 10; max below min gives
					// bound 1, so power is min, and the result is always clamped to 1..100.
					int power = Math.clamp(min + context.getRandom().nextInt(Math.max(1, max - min + 1)), 1, 100);
					boolean allowTreasure = GsonHelper.getAsBoolean(config, "allow_treasure", false);
					// Candidates are every registered enchantment, minus those tagged treasure
					// unless allow_treasure is set.
					Stream<Holder<Enchantment>> candidates = context.getLevel()
							.registryAccess().registryOrThrow(Registries.ENCHANTMENT).holders()
							.filter(enchantment -> allowTreasure || !enchantment.is(EnchantmentTags.TREASURE))
							.map(enchantment -> (Holder<Enchantment>) enchantment);
					stack = EnchantmentHelper.enchantItem(context.getRandom(), stack, power, candidates);
				}
				if (data.has("spell_bind")) bind(stack, data.getAsJsonObject("spell_bind"), context);
				// Scrolls without any bound spell are dropped.
				if (!stack.is(SpellBookContent.SCROLL.get()) || !SpellAccess.bound(stack).isEmpty()) loot.add(stack);
			}
		}
	}

	/**
	 * No filters accept every item. Lenient (the default) is OR: any filter that matches accepts.
	 * Strict is AND: every filter must match; filters ["#a", "b"] strict need the item to be in
	 * tag a and also to be b.
	 */
	private static boolean matches(Item item, JsonObject entry) {
		JsonArray filters = GsonHelper.getAsJsonArray(entry, "filters", new JsonArray());
		if (filters.isEmpty()) return true;
		boolean lenient = GsonHelper.getAsBoolean(entry, "filters_lenient", true);
		boolean matched = !lenient;
		for (JsonElement value : filters) {
			String filter = value.getAsString();
			boolean result = filter.startsWith("#")
					? item.builtInRegistryHolder().is(TagKey.create(Registries.ITEM,
							ResourceLocation.parse(filter.substring(1))))
					: BuiltInRegistries.ITEM.getKey(item).equals(ResourceLocation.parse(filter));
			matched = lenient ? matched || result : matched && result;
		}
		return matched;
	}

	/**
	 * Spells missing a tier count as tier 0 and those missing a pool count as weapon. The treasure
	 * pool ignores spell pools and takes any tier above 0; a :melee pool maps to weapon, :ranged
	 * to archer, and any other name must equal the spell's pool exactly.
	 */
	private static void bind(ItemStack stack, JsonObject config, LootContext context) {
		String pool = GsonHelper.getAsString(config, "pool", "treasure");
		int tierMin = GsonHelper.getAsInt(config, "tier_min", 0);
		int tierMax = GsonHelper.getAsInt(config, "tier_max", 100);
		// Sorting by id gives a fixed candidate order, so the picks depend only on the random
		// sequence and not on the repository's map order.
		ArrayList<SpellDefinition> candidates = new ArrayList<>(SpellRepository.all().values().stream()
				.filter(spell -> {
					int tier = GsonHelper.getAsInt(spell.source(), "tier", 0);
					String spellPool = GsonHelper.getAsString(spell.source(), "pool", "weapon");
					boolean poolMatches = pool.endsWith(":treasure") || pool.equals("treasure")
							? tier > 0
							: pool.endsWith(":melee") ? spellPool.equals("weapon")
							: pool.endsWith(":ranged") ? spellPool.equals("archer")
							: pool.equals(spellPool);
					return poolMatches && tier >= tierMin && tier <= tierMax;
				}).sorted(Comparator.comparing(spell -> spell.id().toString())).toList());
		int min = GsonHelper.getAsInt(config, "count_min", 1);
		int max = GsonHelper.getAsInt(config, "count_max", min);
		// The count is clamped to 0..9; for example count_min 2 and count_max 4 gives 2 to 4
		// spells.
		int count = Math.clamp(min + context.getRandom().nextInt(Math.max(1, max - min + 1)), 0, 9);
		LinkedHashSet<ResourceLocation> spells = new LinkedHashSet<>();
		// Picks are removed as drawn, so spells never repeat; with fewer candidates than count,
		// every candidate is bound.
		while (spells.size() < count && !candidates.isEmpty()) {
			spells.add(candidates.remove(context.getRandom().nextInt(candidates.size())).id());
		}
		// With no candidates the stack stays unbound, and a scroll in that state is then dropped
		// by apply.
		if (!spells.isEmpty()) SpellAccess.bind(stack, spells);
	}
}
