package com.elneren.megacore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * The workbench book's favorite items for one world and player, kept as item ids in a JSON file:
 * {"items": ["minecraft:cake", ...]}. A file that exists but cannot be read leaves the list
 * unreadable, and then nothing is toggled, so the broken file is never overwritten.
 */
public final class WorkbenchFavorites {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path file;
    private final Registry<Item> items;
    private final Set<ResourceLocation> favorites = new LinkedHashSet<>();
    private final boolean readable;

    public WorkbenchFavorites(Path file, RegistryAccess registries) {
        this.file = file;
        this.items = registries.registryOrThrow(Registries.ITEM);
        this.readable = load();
    }

    private boolean load() {
        if (!Files.exists(file)) return true;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var element : root.getAsJsonArray("items")) {
                ResourceLocation id = ResourceLocation.tryParse(element.getAsString());
                // Ids of items that no longer exist are dropped on the next save.
                if (id != null && items.containsKey(id)) favorites.add(id);
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Cannot read workbench favorites {}", file, exception);
            return false;
        }
    }

    public boolean readable() {
        return readable;
    }

    public boolean contains(ItemStack stack) {
        return !stack.isEmpty() && favorites.contains(items.getKey(stack.getItem()));
    }

    /** Adds or removes the stack's item and saves; false when the list is unreadable or not saved. */
    public boolean toggle(ItemStack stack) {
        if (!readable || stack.isEmpty()) return false;
        ResourceLocation id = items.getKey(stack.getItem());
        if (id == null) return false;
        boolean added = favorites.add(id);
        if (!added) favorites.remove(id);
        if (save()) return true;
        // The change is undone when it could not be written, so memory matches the file.
        if (added) favorites.remove(id);
        else favorites.add(id);
        return false;
    }

    private boolean save() {
        JsonObject root = new JsonObject();
        JsonArray list = new JsonArray();
        favorites.forEach(id -> list.add(id.toString()));
        root.add("items", list);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException exception) {
            LOGGER.warn("Cannot save workbench favorites {}", file, exception);
            return false;
        }
    }
}
