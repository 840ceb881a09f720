/*
 * Loads the habitat selection from the habitat-selection.json resource once, when the class
 * initializes: a list of selected mobs and a list of disabled item ids. Both are exposed as
 * unmodifiable collections. The lookup helpers compare ids either by namespace alone or by the
 * full namespace:path string.
 */
package com.elneren.megabic.habitat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobCategory;

/** Immutable WinterUpdate/DesertsAndDunes content selection loaded from habitat-selection.json. */
public final class HabitatCatalog {
    /**
     * One selected mob as read from JSON. Elsewhere, group is the maximum spawn pack size and boss
     * enables the nearby-boss spawn check.
     */
    public record Mob(String id, String climate, MobCategory category, int weight, int group,
            boolean boss) {
        public ResourceLocation key() { return ResourceLocation.parse(id); }
    }

    public static final Set<String> NAMESPACES = Set.of("winter_update", "desertsanddunes");

    public static final Map<String, Mob> MOBS;
    public static final Set<String> DISABLED_ITEMS;

    static {
        // Any failure is rethrown as ExceptionInInitializerError, which leaves the class unusable.
        // Failures include a missing resource, a missing field, an unknown category name and a
        // duplicate id.
        try (InputStream input = HabitatCatalog.class.getResourceAsStream("/habitat-selection.json")) {
            if (input == null) throw new IllegalStateException("Missing habitat selection");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Insertion order keeps the JSON order, which is the order the biome modifier and
            // spawn placement registration visit the mobs.
            LinkedHashMap<String, Mob> mobs = new LinkedHashMap<>();
            for (JsonElement element : root.getAsJsonArray("mobs")) {
                JsonObject object = element.getAsJsonObject();
                Mob mob = new Mob(object.get("id").getAsString(), object.get("climate").getAsString(),
                        MobCategory.valueOf(object.get("category").getAsString()),
                        object.get("weight").getAsInt(), object.get("group").getAsInt(),
                        object.get("boss").getAsBoolean());
                if (mobs.put(mob.id(), mob) != null) throw new IllegalStateException("Duplicate selected mob " + mob.id());
            }
            MOBS = Collections.unmodifiableMap(mobs);
            HashSet<String> items = new HashSet<>();
            for (JsonElement element : root.getAsJsonArray("disabled_items")) items.add(element.getAsString());
            DISABLED_ITEMS = Set.copyOf(items);
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private HabitatCatalog() {}

    public static boolean owns(ResourceLocation id) { return NAMESPACES.contains(id.getNamespace()); }
    public static boolean disabled(ResourceLocation id) { return DISABLED_ITEMS.contains(id.toString()); }
    /**
     * Returns null for ids that are not selected. The join filter relies on this to reject
     * unselected mobs from owned namespaces.
     */
    public static Mob mob(ResourceLocation id) { return MOBS.get(id.toString()); }
}
