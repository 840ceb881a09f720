/*
 * Defines the course's lessons and reads them from a JSON array bundled at
 * /data/megamalum/course/lessons.json. packaged() opens that resource as UTF-8 and passes it to
 * load, which builds one immutable record per array element. Missing optional arrays become empty
 * immutable lists, and missing optional flags become false. Each lesson maps to a quest id and a
 * "_done" trigger id in the megamalum namespace. Need entries test item stacks against either a
 * single item or an item tag.
 */
package com.elneren.megamalum;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

public record CourseLesson(String code, String id, String kind, String station, String result, int count,
		String textKey, List<Need> needs, List<Need> ingredients, List<String> prerequisites,
		List<String> recipes, List<String> legacyDone, List<String> legacyActive, String route,
		boolean counterOnly, boolean optional, List<String> knowledgePrerequisites) {
	public ResourceLocation questId() {
		return ResourceLocation.fromNamespaceAndPath("megamalum", id);
	}

	public ResourceLocation trigger() {
		return ResourceLocation.fromNamespaceAndPath("megamalum", id + "_done");
	}

	/**
	 * Ids that contain a colon are parsed as full locations, and bare ids get the megamalum
	 * namespace. For example, "story_jar" becomes megamalum:story_jar.
	 */
	public static ResourceLocation key(String id) {
		return ResourceLocation.parse(id.contains(":") ? id : "megamalum:" + id);
	}

	/**
	 * A missing key yields an empty immutable list. A present key must hold an array of strings,
	 * or the Gson accessors throw.
	 */
	private static List<String> strings(JsonObject data, String key) {
		List<String> values = new ArrayList<>();
		if (data.has(key)) {
			for (JsonElement entry : data.getAsJsonArray(key)) {
				values.add(entry.getAsString());
			}
		}
		return List.copyOf(values);
	}

	private static List<Need> needs(JsonObject data, String key) {
		List<Need> values = new ArrayList<>();
		if (data.has(key)) {
			for (JsonElement entry : data.getAsJsonArray(key)) {
				JsonObject n = entry.getAsJsonObject();
				// All five fields are required on every entry. A missing field makes n.get return
				// null, and the chained call then throws.
				values.add(new Need(n.get("item").getAsString(), n.get("tag").getAsBoolean(),
						n.get("count").getAsInt(), n.get("label").getAsString(), n.get("route").getAsString()));
			}
		}
		return List.copyOf(values);
	}

	public record Need(String item, boolean tag, int count, String label, String route) {
		public boolean matches(ItemStack stack) {
			// The location is parsed on every call. When tag is true it checks tag membership;
			// otherwise it compares against the registry item for that location.
			ResourceLocation key = ResourceLocation.parse(item);
			return tag ? stack.is(TagKey.create(Registries.ITEM, key)) : stack.is(BuiltInRegistries.ITEM.get(key));
		}
	}

	public static List<CourseLesson> load(Reader reader) {
		ArrayList<CourseLesson> result = new ArrayList<>();
		for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
			JsonObject data = element.getAsJsonObject();
			// The keys code, id, kind, station, result, count, text_key and route are required,
			// and a missing one throws. counter_only and optional default to false when absent.
			result.add(new CourseLesson(data.get("code").getAsString(), data.get("id").getAsString(),
					data.get("kind").getAsString(), data.get("station").getAsString(),
					data.get("result").getAsString(),
					data.get("count").getAsInt(), data.get("text_key").getAsString(), needs(data, "needs"),
					needs(data, "ingredients"), strings(data, "prerequisites"), strings(data, "recipes"),
					strings(data, "legacy_done"), strings(data, "legacy_active"),
					data.get("route").getAsString(),
					data.has("counter_only") && data.get("counter_only").getAsBoolean(),
					data.has("optional") && data.get("optional").getAsBoolean(),
					strings(data, "knowledge_prerequisites")));
		}
		return List.copyOf(result);
	}

	public static List<CourseLesson> packaged() {
		// A missing resource fails here with NullPointerException rather than IOException. Read
		// failures are rethrown as IllegalStateException.
		try (InputStream stream = Objects.requireNonNull(
				CourseLesson.class.getResourceAsStream("/data/megamalum/course/lessons.json"));
				InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			return load(reader);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read Malum curriculum", e);
		}
	}
}
