/*
 * Builds a server-data pack that overlays rewritten copies of other mods' recipes, loot tables and
 * advancements on top of a directory pack. The constructor walks data/<namespace>/<category> under
 * each native mod root and parses every .json file. Recipes that use a disabled item get a
 * neoforge:false condition, loot entries for disabled items are emptied, and advancements with a
 * display are hidden and silenced. The results are kept as bytes keyed by resource id, and
 * getResource and listResources serve them for server data ahead of or alongside the directory
 * contents. addPacks registers the pack from the pack-finder event as required and fixed at the
 * top.
 */
package com.elneren.megabic.habitat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.BuiltInPackSource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class HabitatResources extends PathPackResources {
	/**
	 * Rewritten JSON bytes keyed by the id they replace, such as ns:recipe/tools/axe. The map is
	 * filled once in the constructor and only read afterwards.
	 */
	private final Map<ResourceLocation, byte[]> adapted = new LinkedHashMap<>();

	public HabitatResources(PackLocationInfo location, Path root, Map<String, Path> nativeRoots, PackType type) {
		super(location, root);
		// Client-resource instances adapt nothing and serve only the directory under root.
		if (type != PackType.SERVER_DATA) {
			return;
		}
		nativeRoots.forEach((namespace, nativeRoot) -> {
			for (String category : List.of("recipe", "loot_table", "advancement")) {
				Path categoryRoot = nativeRoot.resolve("data/" + namespace + "/" + category);
				if (!Files.isDirectory(categoryRoot)) {
					continue;
				}
				try (Stream<Path> paths = Files.walk(categoryRoot)) {
					for (Path path : paths.filter(candidate -> candidate.toString().endsWith(".json")).toList()) {
						JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
						// A recipe that uses no disabled item, or an advancement without a
						// display, falls through to the final else and is not stored, so the mod's
						// own file stays in effect. Loot tables are always stored, even when
						// nothing in them changed.
						if (category.equals("recipe") && usesDisabledItem(json)) {
							JsonArray conditions = new JsonArray();
							JsonObject condition = new JsonObject();
							condition.addProperty("type", "neoforge:false");
							conditions.add(condition);
							json.add("neoforge:conditions", conditions);
						} else if (category.equals("loot_table")) {
							sanitizeLoot(json);
						} else if (category.equals("advancement") && json.has("display")) {
							JsonObject display = json.getAsJsonObject("display");
							display.addProperty("hidden", true);
							display.addProperty("show_toast", false);
							display.addProperty("announce_to_chat", false);
						} else {
							continue;
						}
						// Backslashes are normalised so that Windows paths form valid resource
						// paths, e.g. data/ns/recipe/tools\axe.json becomes
						// ns:recipe/tools/axe.json.
						String relative = categoryRoot.relativize(path).toString().replace('\\', '/');
						adapted.put(ResourceLocation.fromNamespaceAndPath(namespace, category + "/" + relative),
								json.toString().getBytes(StandardCharsets.UTF_8));
					}
				} catch (IOException exception) {
					// A read or walk failure aborts construction of the whole pack.
					throw new UncheckedIOException(exception);
				}
			}
		});
	}

	/**
	 * Depth-first search over arrays and objects at any depth. It is true when an "id" or "item"
	 * key holds a primitive whose string is in the disabled set, e.g. {"key":{"A":{"item":"x"}}}
	 * when x is disabled.
	 */
	static boolean usesDisabledItem(JsonElement element) {
		if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				if (usesDisabledItem(child)) {
					return true;
				}
			}
		}
		if (element.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				if (Set.of("id", "item").contains(entry.getKey()) && entry.getValue().isJsonPrimitive()
						&& HabitatCatalog.DISABLED_ITEMS.contains(entry.getValue().getAsString())) {
					return true;
				}
				if (usesDisabledItem(entry.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Mutates the tree in place. A minecraft:item entry naming a disabled item becomes
	 * minecraft:empty and loses its name and functions, while its other fields such as weight or
	 * conditions are left as they are.
	 */
	static void sanitizeLoot(JsonElement element) {
		if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				sanitizeLoot(child);
			}
			return;
		}
		if (!element.isJsonObject()) {
			return;
		}
		JsonObject object = element.getAsJsonObject();
		if (object.has("type") && object.get("type").getAsString().equals("minecraft:item")
				&& object.has("name")
				&& HabitatCatalog.DISABLED_ITEMS.contains(object.get("name").getAsString())) {
			object.addProperty("type", "minecraft:empty");
			object.remove("name");
			object.remove("functions");
		}
		// Recursion continues into every value, so entries nested inside pools, children or
		// alternatives are reached as well.
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			sanitizeLoot(entry.getValue());
		}
	}

	@Override
	public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
		// Adapted bytes are consulted only for server data, and a miss falls back to the directory
		// pack.
		byte[] adaptedData = type == PackType.SERVER_DATA ? adapted.get(id) : null;
		return adaptedData == null ? super.getResource(type, id) : () -> new ByteArrayInputStream(adaptedData);
	}

	@Override
	public Set<String> getNamespaces(PackType type) {
		HashSet<String> namespaces = new HashSet<>(super.getNamespaces(type));
		if (type == PackType.SERVER_DATA) {
			// The catalog namespaces are advertised even when the directory has no folder for
			// them, so lookups in those namespaces reach this pack and its adapted files.
			namespaces.addAll(HabitatCatalog.NAMESPACES);
		}
		return namespaces;
	}

	@Override
	public void listResources(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
		super.listResources(type, namespace, path, output);
		if (type == PackType.SERVER_DATA) {
			adapted.forEach((id, data) -> {
				// The trailing slash keeps the match to whole path segments: path "recipe" matches
				// ns:recipe/axe but not ns:recipes/axe.
				if (id.getNamespace().equals(namespace) && id.getPath().startsWith(path + "/")) {
					output.accept(id, () -> new ByteArrayInputStream(data));
				}
			});
		}
	}

	public static void addPacks(AddPackFindersEvent event) {
		ModList mods = ModList.get();
		// The pack directory is the habitat_pack folder inside the megabic mod file, and
		// orElseThrow fails if that mod is absent.
		Path root = mods.getModContainerById("megabic").orElseThrow().getModInfo().getOwningFile()
				.getFile().findResource("habitat_pack");
		LinkedHashMap<String, Path> nativeRoots = new LinkedHashMap<>();
		for (String namespace : HabitatCatalog.NAMESPACES) {
			// Every catalog namespace must be a loaded mod id, and its root is the top of that
			// mod's file.
			nativeRoots.put(namespace, mods.getModContainerById(namespace).orElseThrow()
					.getModInfo().getOwningFile().getFile().findResource(""));
		}
		Pack pack = Pack.readMetaAndCreate(
				new PackLocationInfo("megabic/habitats", Component.translatable("message.megabic.habitats.title"),
						PackSource.BUILT_IN, Optional.empty()),
				BuiltInPackSource.fromName(location -> new HabitatResources(location, root, nativeRoots,
						event.getPackType())),
				event.getPackType(), new PackSelectionConfig(true, Pack.Position.TOP, true));
		if (pack == null) {
			// readMetaAndCreate returns null when the pack metadata cannot be read, and the
			// adapter is mandatory, so loading stops here.
			throw new IllegalStateException("Invalid mandatory habitat adapter");
		}
		event.addRepositorySource(consumer -> consumer.accept(pack));
	}
}
