// Stand-in for Minecraft's RecipeManager: the loaded recipes by id.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Reads recipe JSON itself and knows only shaped, shapeless, smelting, blasting and smoking
 * recipes; any other type is logged and skipped, whereas Minecraft decodes every registered recipe
 * serializer.
 */
public class RecipeManager {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    /** Reads every data pack's recipe files (data/<ns>/recipe/<path>.json is the recipe <ns>:<path>) and applies them. */
    public void load(ResourceManager resources) {
        Map<ResourceLocation, JsonElement> files = new HashMap<>(); // mutable: the apply step may drop entries
        for (Map.Entry<ResourceLocation, Resource> file : resources.listResources("recipe", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            try (Reader reader = file.getValue().openAsReader()) {
                files.put(ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(),
                        path.substring("recipe/".length(), path.length() - ".json".length())), JsonParser.parseReader(reader));
            } catch (IOException e) {
                // An unreadable file stops the whole load here, and so does malformed JSON, which
                // parseReader throws unchecked; Minecraft's loader logs such files and goes on.
                throw new UncheckedIOException(e);
            }
        }
        apply(files, resources, ProfilerFiller.EMPTY);
    }

    /** Replaces the recipes with those parsed from the files; a file that does not parse is logged and skipped. */
    protected void apply(Map<ResourceLocation, JsonElement> recipes, ResourceManager resourceManager, ProfilerFiller profiler) {
        List<RecipeHolder<?>> loaded = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : recipes.entrySet()) {
            try {
                Recipe<?> recipe = parse(GsonHelper.convertToJsonObject(entry.getValue(), "recipe"));
                if (recipe != null) loaded.add(new RecipeHolder<>(entry.getKey(), recipe));
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}: {}", entry.getKey(), e.getMessage());
            }
        }
        replaceRecipes(loaded);
        LOGGER.info("Loaded {} recipes", loaded.size());
    }

    /** The recipe a file describes, or null when its conditions leave it out. */
    private static Recipe<?> parse(JsonObject json) {
        for (JsonElement condition : GsonHelper.getAsJsonArray(json, "neoforge:conditions", new com.google.gson.JsonArray())) {
            // Only a neoforge:false condition is checked and any other condition is ignored,
            // keeping the recipe, unlike NeoForge, which evaluates every condition.
            if (GsonHelper.getAsString(condition.getAsJsonObject(), "type").equals("neoforge:false")) return null;
        }
        String type = GsonHelper.getAsString(json, "type");
        String group = GsonHelper.getAsString(json, "group", "");
        switch (type) {
            case "minecraft:crafting_shaped" -> {
                List<String> pattern = new ArrayList<>();
                GsonHelper.getAsJsonArray(json, "pattern").forEach(row -> pattern.add(row.getAsString()));
                JsonObject key = GsonHelper.getAsJsonObject(json, "key");
                // Rows of unequal length are padded with empty slots to the longest, and key
                // symbols unused by the pattern pass unnoticed; Minecraft rejects both.
                int width = pattern.stream().mapToInt(String::length).max().orElseThrow();
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * pattern.size(), Ingredient.EMPTY);
                for (int y = 0; y < pattern.size(); y++) {
                    for (int x = 0; x < pattern.get(y).length(); x++) {
                        String symbol = String.valueOf(pattern.get(y).charAt(x));
                        if (!symbol.equals(" ")) {
                            if (!key.has(symbol)) throw new IllegalArgumentException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                            ingredients.set(x + y * width, ingredient(key.get(symbol)));
                        }
                    }
                }
                return new ShapedRecipe(width, pattern.size(), ingredients, result(json));
            }
            case "minecraft:crafting_shapeless" -> {
                NonNullList<Ingredient> ingredients = NonNullList.create();
                GsonHelper.getAsJsonArray(json, "ingredients").forEach(value -> ingredients.add(ingredient(value)));
                return new ShapelessRecipe(result(json), ingredients);
            }
            case "minecraft:smelting", "minecraft:blasting", "minecraft:smoking" -> {
                Ingredient ingredient = ingredient(json.get("ingredient"));
                float experience = GsonHelper.getAsFloat(json, "experience", 0.0F);
                int time = GsonHelper.getAsInt(json, "cookingtime", type.equals("minecraft:smelting") ? 200 : 100);
                return type.equals("minecraft:smelting") ? new SmeltingRecipe(group, ingredient, result(json), experience, time)
                        : type.equals("minecraft:blasting") ? new BlastingRecipe(group, ingredient, result(json), experience, time)
                        : new SmokingRecipe(group, ingredient, result(json), experience, time);
            }
            default -> throw new IllegalArgumentException("Unknown recipe type " + type);
        }
    }

    /** {"item": id}, {"tag": id}, or a list of these (any of them). */
    private static Ingredient ingredient(JsonElement json) {
        List<ItemLike> items = new ArrayList<>();
        for (JsonElement value : json.isJsonArray() ? json.getAsJsonArray() : List.of(json)) {
            JsonObject option = value.getAsJsonObject();
            if (option.has("tag")) {
                BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, ResourceLocation.parse(GsonHelper.getAsString(option, "tag"))))
                        .ifPresent(tag -> tag.forEach(holder -> items.add(holder.value())));
            } else {
                items.add(item(GsonHelper.getAsString(option, "item")));
            }
        }
        return Ingredient.of(items.toArray(ItemLike[]::new));
    }

    private static ItemStack result(JsonObject json) {
        JsonObject result = GsonHelper.getAsJsonObject(json, "result");
        return new ItemStack(item(GsonHelper.getAsString(result, "id")), GsonHelper.getAsInt(result, "count", 1));
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item '" + id + "'"));
    }

    /** Replaces all recipes (what a data pack reload does). */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        for (RecipeHolder<?> holder : recipes) byName.put(holder.id(), holder);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }

    public Collection<RecipeHolder<?>> getRecipes() { return byName.values(); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : byName.values()) if (holder.value().getType() == type) out.add((RecipeHolder<T>) holder);
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<T> holder : getAllRecipesFor(type)) if (holder.value().matches(input, level)) return Optional.of(holder);
        return Optional.empty();
    }
}
