/*
 * Builds a mandatory server-data pack that serves the files under the megabic jar's ccc_pack
 * folder, plus a fixed set of structure templates and chest loot tables read from the CCC mod's
 * own files and rewritten whenever they are opened. The constructor checks that every source file
 * exists and maps each served resource id to a lazy supplier. getResource and listResources
 * consult that alias map alongside the directory-backed parent. addPacks registers the pack with
 * the pack finders. template cleans block-entity and entity data in the NBT and then hands the
 * tree to SideLocationLootTemplates, while loot parses the JSON and rewrites it in place through
 * the recursive modernizeLoot.
 */
package com.elneren.megabic.ccc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megabic.loot.SideLocationLootTemplates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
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

/**
 * Serves the CCC structure templates and chest loot tables, rewritten for the
 * current format, under their original resource ids.
 */
public final class CccResourcePack extends PathPackResources {
    /**
     * Mod id used to find the CCC mod's container; its file root is where every aliased source
     * file is read from.
     */
    public static final String CCC_MOD = "mr_camps_castles_carriages";
    /**
     * Each name must exist as an .nbt file in the CCC mod, and the same name forms the resource id
     * passed to SideLocationLootTemplates.apply.
     */
    public static final List<String> TEMPLATES = List.of(
            "pillager_loot_carriage", "trader_camp", "pillager_golem_van", "pillager_camp",
            "witch_wagon", "plains_undead_castle", "ser_marrow", "skeleton_archer", "zombie_knight"
    );
    /**
     * Insertion order is kept, so listResources reports the templates in list order before the
     * three loot tables.
     */
    private final Map<ResourceLocation, IoSupplier<InputStream>> aliases = new LinkedHashMap<>();

    /**
     * Throws IllegalStateException as soon as any of the nine templates or three loot files is
     * missing, so pack creation fails up front instead of on first read.
     */
    CccResourcePack(PackLocationInfo location, Path root, Path external) {
        super(location, root);
        for (String name : TEMPLATES) {
            // Sources use the plural structures folder, while the served id uses the singular
            // structure folder that the current format expects.
            Path source = external.resolve("data/eugene/structures/" + name + ".nbt");
            require(source);
            // The lambda defers reading and rewriting until the resource is opened, and every open
            // reads and rewrites the file again.
            aliases.put(ResourceLocation.parse("eugene:structure/" + name + ".nbt"),
                () -> template(name, source));
        }
        for (String name : List.of("carriage_chest", "trader_camp_chest", "undead_castle_chest")) {
            // Loot sources likewise move from loot_tables/chests to the current loot_table/chests
            // path.
            Path source = external.resolve("data/eugene/loot_tables/chests/" + name + ".json");
            require(source);
            aliases.put(ResourceLocation.parse("eugene:loot_table/chests/" + name + ".json"),
                () -> loot(source));
        }
    }

    private static void require(Path path) {
        if (!Files.isRegularFile(path)) throw new IllegalStateException("Pinned CCC resource missing: " + path);
    }

    /**
     * Acts only for SERVER_DATA finders. A missing CCC mod, a missing megabic container or
     * unreadable pack metadata in ccc_pack each throws, so the game cannot run without the
     * adapter. The selection config marks the pack as required and fixes it at the top, so its
     * aliases take priority over lower packs.
     */
    public static void addPacks(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.SERVER_DATA) return;
        ModList mods = ModList.get();
        Path external = mods.getModContainerById(CCC_MOD)
            .orElseThrow(() -> new IllegalStateException("CCC 2.3.4 is required for authored roadside encounters"))
            .getModInfo().getOwningFile().getFile().findResource("");
        Path root = mods.getModContainerById("megabic").orElseThrow()
            .getModInfo().getOwningFile().getFile().findResource("ccc_pack");
        Pack pack = Pack.readMetaAndCreate(
            new PackLocationInfo("megabic/ccc_adapter", Component.translatable("pack.megabic.ccc_adapter"),
                PackSource.BUILT_IN, Optional.empty()),
            BuiltInPackSource.fromName(info -> new CccResourcePack(info, root, external)),
            PackType.SERVER_DATA, new PackSelectionConfig(true, Pack.Position.TOP, true));
        if (pack == null) throw new IllegalStateException("Cannot read mandatory CCC adapter pack");
        event.addRepositorySource(consumer -> consumer.accept(pack));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        // Aliases apply only to server data. Other pack types, and ids that are not aliased, fall
        // through to the ccc_pack directory.
        IoSupplier<InputStream> alias = type == PackType.SERVER_DATA ? aliases.get(id) : null;
        return alias != null ? alias : super.getResource(type, id);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
        super.listResources(type, namespace, path, output);
        if (type != PackType.SERVER_DATA) return;
        aliases.forEach((id, value) -> {
            // The trailing slash makes the match a folder prefix: a listing of path loot_table
            // matches loot_table/chests/carriage_chest.json, but a listing of loot would not.
            if (id.getNamespace().equals(namespace) && id.getPath().startsWith(path + "/")) output.accept(id, value);
        });
    }

    private static InputStream template(String name, Path source) throws java.io.IOException {
        CompoundTag root;
        try (InputStream input = Files.newInputStream(source)) {
            // The accounter caps the decoded tree at 16 MiB (16 * 1024 * 1024 bytes); a larger
            // template throws while it is being read.
            root = NbtIo.readCompressed(input, NbtAccounter.create(16 * 1024 * 1024));
        }
        // Drop block-entity data of non-vanilla block entities and strip leftover
        // cardinal_components data from the vanilla ones.
        for (Tag raw : root.getList("blocks", 10)) {
            // Type 10 is the compound tag, so getList yields only compounds and the cast holds; a
            // missing list yields no iterations.
            CompoundTag block = (CompoundTag) raw;
            if (block.contains("nbt")) {
                CompoundTag nbt = block.getCompound("nbt");
                // Any id without the minecraft: prefix, including an absent one, removes the whole
                // block-entity tag.
                if (!nbt.getString("id").startsWith("minecraft:")) block.remove("nbt");
                else nbt.remove("cardinal_components");
            }
        }
        for (Tag raw : root.getList("entities", 10)) {
            // getCompound returns an empty tag when nbt is absent, so such entities are skipped by
            // the id check.
            CompoundTag entity = ((CompoundTag) raw).getCompound("nbt");
            // Wandering traders must not keep the offers stored in the template.
            if (entity.getString("id").equals("minecraft:wandering_trader")) entity.remove("Offers");
        }
        // Runs on the already cleaned tree, keyed by the template's served resource id.
        SideLocationLootTemplates.apply(ResourceLocation.parse("eugene:" + name), root);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The result is re-compressed into memory, so each open returns a fresh stream over the
        // rewritten bytes.
        NbtIo.writeCompressed(root, output);
        return new ByteArrayInputStream(output.toByteArray());
    }

    private static InputStream loot(Path source) throws java.io.IOException {
        // Malformed JSON makes JsonParser throw, which fails the resource open; the output is
        // compact UTF-8 JSON.
        JsonElement value = JsonParser.parseString(Files.readString(source));
        modernizeLoot(value);
        return new ByteArrayInputStream(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Mutates the tree in place, recursing through arrays and objects and ignoring primitives.
     */
    static void modernizeLoot(JsonElement value) {
        if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray()) modernizeLoot(child);
            return;
        }
        if (!value.isJsonObject()) return;
        JsonObject object = value.getAsJsonObject();
        // A bare range gets an explicit type, for example {"min":1,"max":3} becomes
        // {"min":1,"max":3,"type":"minecraft:uniform"}.
        if (object.has("min") && object.has("max") && !object.has("type")) {
            object.addProperty("type", "minecraft:uniform");
        }
        if (object.has("function")) {
            String function = object.get("function").getAsString();
            // Only the unprefixed set_nbt name is matched, and its tag must be the single known
            // invisibility potion string; any other tag throws instead of passing through
            // unconverted.
            if (function.equals("set_nbt")) {
                if (!object.get("tag").getAsString().equals("{Potion:\"minecraft:invisibility\"}")) {
                    throw new IllegalStateException("Unknown legacy CCC loot NBT");
                }
                object.remove("tag");
                object.addProperty("function", "minecraft:set_potion");
                object.addProperty("id", "minecraft:invisibility");
            }
            // This decoration is added only to an exploration_map object that is not removed by
            // its parent's functions list below.
            if (function.equals("minecraft:exploration_map")) object.addProperty("decoration", "minecraft:mansion");
        }
        // Exploration-map functions are dropped from every function list.
        if (object.has("functions")) {
            JsonArray functions = object.getAsJsonArray("functions");
            // Walks backwards so a removal does not shift the indices still to be checked; each
            // entry must be an object with a function string or the getters throw.
            for (int i = functions.size() - 1; i >= 0; i--) {
                if (functions.get(i).getAsJsonObject().get("function").getAsString()
                    .equals("minecraft:exploration_map")) functions.remove(i);
            }
        }
        // Recursion runs after this object's own edits, so entries removed from functions are
        // never visited.
        for (var field : object.entrySet()) modernizeLoot(field.getValue());
    }
}
