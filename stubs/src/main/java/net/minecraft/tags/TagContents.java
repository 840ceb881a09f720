// Stand-in helper for Minecraft's tag loading: reads data/<ns>/tags/<registry>/<path>.json from the classpath.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Members of every tag found in the shipped data, resolved once; "#ns:tag" entries include other tags. */
public final class TagContents {
    /** Registry directory (e.g. "item", "entity_type") to tag id to its raw entries. */
    private static Map<String, Map<ResourceLocation, List<String>>> raw;
    private static final Map<String, Map<ResourceLocation, Set<ResourceLocation>>> RESOLVED = new HashMap<>();

    private TagContents() {
    }

    public static synchronized boolean contains(TagKey<?> tag, ResourceLocation id) {
        return id != null && members(tag).contains(id);
    }

    public static synchronized Set<ResourceLocation> members(TagKey<?> tag) {
        String dir = tag.registry().location().getPath();
        return RESOLVED.computeIfAbsent(dir, d -> new HashMap<>())
                .computeIfAbsent(tag.location(), id -> resolve(dir, id, new HashSet<>()));
    }

    /** Every tag id the data defines (or a bind set) for the registry. */
    public static synchronized java.util.Set<ResourceLocation> tagIds(ResourceKey<? extends Registry<?>> registry) {
        return java.util.Set.copyOf(index().getOrDefault(registry.location().getPath(), Map.of()).keySet());
    }

    /** Replaces every tag of the registry with exactly the given members, as a tag reload does. */
    public static synchronized void bind(ResourceKey<? extends Registry<?>> registry, Map<ResourceLocation, ? extends java.util.Collection<ResourceLocation>> tags) {
        String dir = registry.location().getPath();
        Map<ResourceLocation, List<String>> entries = new HashMap<>();
        tags.forEach((tag, members) -> entries.put(tag, members.stream().map(ResourceLocation::toString).toList()));
        index().put(dir, entries);
        RESOLVED.remove(dir);
    }

    /** Every tag of the registry that lists this id. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Stream<TagKey<T>> tagsOf(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        List<TagKey<T>> tags = new ArrayList<>();
        for (ResourceLocation tagId : index().getOrDefault(registry.location().getPath(), Map.of()).keySet()) {
            TagKey<T> tag = TagKey.create(registry, tagId);
            if (contains(tag, id)) tags.add(tag);
        }
        return tags.stream();
    }

    private static Set<ResourceLocation> resolve(String dir, ResourceLocation tagId, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> members = new LinkedHashSet<>();
        if (!visiting.add(tagId)) return members;
        for (String entry : index().getOrDefault(dir, Map.of()).getOrDefault(tagId, List.of())) {
            if (entry.startsWith("#")) members.addAll(resolve(dir, ResourceLocation.parse(entry.substring(1)), visiting));
            else members.add(ResourceLocation.parse(entry));
        }
        return members;
    }

    private static Map<String, Map<ResourceLocation, List<String>>> index() {
        if (raw == null) {
            raw = new HashMap<>();
            scanData(TagContents::add);
        }
        return raw;
    }

    /** Every file under the classpath data/ folders, given as "<ns>/<path>" with its contents. */
    public static void scanData(java.util.function.BiConsumer<String, InputStream> visitor) {
        try {
            Enumeration<URL> roots = TagContents.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) scan(roots.nextElement(), visitor);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void scan(URL root, java.util.function.BiConsumer<String, InputStream> visitor) throws IOException {
        if ("file".equals(root.getProtocol())) {
            Path base;
            try {
                base = Path.of(root.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(base)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    String relative = base.relativize(file).toString().replace('\\', '/');
                    try (InputStream in = Files.newInputStream(file)) {
                        visitor.accept(relative, in);
                    }
                }
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            for (JarEntry entry : jar.stream().toList()) {
                if (!entry.isDirectory() && entry.getName().startsWith("data/")) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        visitor.accept(entry.getName().substring("data/".length()), in);
                    }
                }
            }
        }
    }

    /** relative is "<ns>/tags/<dir>/<path>.json"; dir is one segment (item, entity_type) or two under worldgen/. */
    private static void add(String relative, InputStream in) {
        String[] parts = relative.split("/", 4);
        if (parts.length < 4 || !parts[1].equals("tags") || !parts[3].endsWith(".json")) return;
        String dir = parts[2];
        String path = parts[3];
        if (dir.equals("worldgen")) {
            int slash = path.indexOf('/');
            if (slash < 0) return;
            dir = dir + "/" + path.substring(0, slash);
            path = path.substring(slash + 1);
        }
        ResourceLocation tagId = ResourceLocation.fromNamespaceAndPath(parts[0], path.substring(0, path.length() - 5));
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> entries = raw.computeIfAbsent(dir, d -> new HashMap<>()).computeIfAbsent(tagId, id -> new ArrayList<>());
        // Replace clears what files scanned earlier, in classpath order, added; Minecraft instead
        // discards entries from lower-priority data packs.
        if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
        for (JsonElement value : json.getAsJsonArray("values")) {
            // The required flag of object entries is ignored, so every listed id counts, while
            // Minecraft skips an optional entry whose id does not exist.
            entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
        }
    }
}
