package com.elneren.megacore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * The workbench book's last view for one world and player: search, tab, catalog page, the open
 * page and the back trail, saved as JSON when the screen closes. A missing or broken file loads
 * as the empty first page.
 */
public final class WorkbenchBookState {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path file;
    private final Registry<Item> items;

    /** One book page: the selected item (empty for the catalog), its recipe id and detail scroll. */
    public record Page(ItemStack item, String recipeId, int scroll) {
        public static final Page EMPTY = new Page(ItemStack.EMPTY, "", 0);

        /** The index of the saved recipe among the current ones, or 0 when it is gone. */
        public int recipeIndex(List<ResourceLocation> recipeIds) {
            for (int index = 0; index < recipeIds.size(); index++) {
                if (String.valueOf(recipeIds.get(index)).equals(recipeId)) return index;
            }
            return 0;
        }
    }

    public record View(String query, int tab, int catalogPage, Page current, List<Page> back) {
        static final View EMPTY = new View("", 0, 0, Page.EMPTY, List.of());
    }

    public WorkbenchBookState(Path file, RegistryAccess registries) {
        this.file = file;
        this.items = registries.registryOrThrow(Registries.ITEM);
    }

    public View load() {
        if (!Files.exists(file)) return View.EMPTY;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Page> back = new ArrayList<>();
            for (var element : root.getAsJsonArray("back")) back.add(page(element.getAsJsonObject()));
            // The tab is kept within the three tabs and the page is never negative.
            return new View(root.get("query").getAsString(), Math.clamp(root.get("tab").getAsInt(), 0, 2),
                    Math.max(0, root.get("page").getAsInt()), page(root.getAsJsonObject("current")), back);
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Cannot read workbench book view {}", file, exception);
            return View.EMPTY;
        }
    }

    public void save(View view) {
        JsonObject root = new JsonObject();
        root.addProperty("query", view.query());
        root.addProperty("tab", view.tab());
        root.addProperty("page", view.catalogPage());
        root.add("current", json(view.current()));
        JsonArray back = new JsonArray();
        view.back().forEach(page -> back.add(json(page)));
        root.add("back", back);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("Cannot save workbench book view {}", file, exception);
        }
    }

    private JsonObject json(Page page) {
        JsonObject object = new JsonObject();
        ResourceLocation id = page.item().isEmpty() ? null : items.getKey(page.item().getItem());
        object.addProperty("item", id == null ? "" : id.toString());
        object.addProperty("recipe", page.recipeId());
        object.addProperty("scroll", page.scroll());
        return object;
    }

    /** An item that no longer exists loads as an empty page. */
    private Page page(JsonObject object) {
        ResourceLocation id = ResourceLocation.tryParse(object.get("item").getAsString());
        ItemStack item = id != null && !object.get("item").getAsString().isEmpty() && items.containsKey(id)
                ? new ItemStack(items.get(id)) : ItemStack.EMPTY;
        return new Page(item, object.get("recipe").getAsString(), Math.max(0, object.get("scroll").getAsInt()));
    }
}
