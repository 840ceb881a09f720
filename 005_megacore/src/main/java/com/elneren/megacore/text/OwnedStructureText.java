/*
 * Holds text rules for each structure id, loaded from JSON resources, and rewrites matching
 * literal text in structure NBT into translate components. register reads a resource and
 * registerRules validates it and stores it in a shared concurrent map. localize then walks a
 * CompoundTag in place. Strings are rewritten one by one only under known text-field keys, while
 * signs are matched as a whole on all four lines. Rules must be registered before localize runs,
 * because an id with no rules returns early and changes nothing.
 */
package com.elneren.megacore.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class OwnedStructureText {
    /**
     * Maps a normalized structure id to its rule object. registerRules guarantees each value has a
     * "signs" array and a "texts" object. Entries are added only through putIfAbsent.
     */
    private static final ConcurrentMap<String, JsonObject> RULES = new ConcurrentHashMap<>();
    /**
     * Once a compound key matches this set, every string below it, including strings in nested
     * lists and compounds, becomes a candidate for rewriting.
     */
    private static final Set<String> TEXT_FIELDS = Set.of(
            "CustomName", "custom_name", "minecraft:custom_name",
            "item_name", "minecraft:item_name", "Text1", "Text2", "Text3", "Text4", "pages", "lore", "minecraft:lore");

    private OwnedStructureText() {
    }

    public static boolean hasRules(ResourceLocation id) {
        return RULES.containsKey(id.toString());
    }

    /**
     * Mutates data in place. A null tag, or an id with no registered rules, is left untouched.
     */
    public static void localize(ResourceLocation id, CompoundTag data) {
        if (data == null || !hasRules(id)) {
            return;
        }
        visit(data, RULES.get(id.toString()), false);
    }

    /**
     * Returns the replacement for tag, or tag itself when nothing changed, and callers store it
     * only when the identity differs. textField is inherited down the tree, so the strings inside
     * a "pages" list all see true.
     */
    private static Tag visit(Tag tag, JsonObject rules, boolean textField) {
        if (tag instanceof CompoundTag compound) {
            // Signs are matched line by line as a whole before the generic walk. "messages" is not
            // a text field, so its strings are not also rewritten one by one unless an enclosing
            // key is one.
            if (compound.contains("messages", Tag.TAG_LIST)) {
                localizeSign(compound, rules);
            }
            // Iterates over a copy of the keys because compound.put inside the loop would
            // otherwise change the key set being iterated.
            for (String key : new ArrayList<>(compound.getAllKeys())) {
                Tag old = compound.get(key);
                Tag updated = visit(old, rules, textField || TEXT_FIELDS.contains(key));
                if (updated != old) {
                    compound.put(key, updated);
                }
            }
        } else if (tag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                Tag old = list.get(i);
                Tag updated = visit(old, rules, textField);
                if (updated != old) {
                    list.set(i, updated);
                }
            }
        } else if (tag instanceof StringTag text && textField) {
            String source = text.getAsString();
            // Looks up the plain text, so a component {"text":"Hello"} and a JSON string "Hello"
            // both match a "texts" entry keyed Hello.
            JsonElement key = rules.getAsJsonObject("texts").get(plain(source));
            if (key != null) {
                return StringTag.valueOf(translated(source, key.getAsString()));
            }
        }
        return tag;
    }

    private static void localizeSign(CompoundTag sign, JsonObject rules) {
        ListTag messages = sign.getList("messages", Tag.TAG_STRING);
        // Only signs with exactly four message lines are considered; any other length leaves the
        // sign as authored.
        if (messages.size() != 4) {
            return;
        }
        // The first rule whose four "source" lines equal the plain text of all four messages wins,
        // and the return below stops later rules from being tried.
        for (JsonElement element : rules.getAsJsonArray("signs")) {
            JsonObject rule = element.getAsJsonObject();
            boolean matches = true;
            for (int i = 0; i < 4; i++) {
                matches &= plain(messages.getString(i)).equals(rule.getAsJsonArray("source").get(i).getAsString());
            }
            if (!matches) {
                continue;
            }
            for (int i = 0; i < 4; i++) {
                JsonElement key = rule.getAsJsonArray("keys").get(i);
                // A JSON null key keeps that line as authored. For example, keys
                // [null,"a.b",null,null] rewrite only the second line.
                if (!key.isJsonNull()) {
                    messages.set(i, StringTag.valueOf(translated(messages.getString(i), key.getAsString())));
                }
            }
            if (sign.contains("filtered_messages", Tag.TAG_LIST)) {
                ListTag filtered = sign.getList("filtered_messages", Tag.TAG_STRING);
                // A filtered line is rewritten only where its own plain text still equals the
                // rule's source line, and at most four entries are checked.
                for (int i = 0; i < Math.min(4, filtered.size()); i++) {
                    JsonElement key = rule.getAsJsonArray("keys").get(i);
                    if (!key.isJsonNull() && plain(filtered.getString(i)).equals(rule.getAsJsonArray("source").get(i).getAsString())) {
                        filtered.set(i, StringTag.valueOf(translated(filtered.getString(i), key.getAsString())));
                    }
                }
            }
            return;
        }
    }

    /**
     * Returns the displayed text: a JSON string gives its value, and an object with "text" gives
     * that field. Arrays, numbers and input that fails to parse fall back to raw. For example,
     * {"text":"Hi","color":"red"} gives Hi.
     */
    static String plain(String raw) {
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            if (parsed.isJsonPrimitive() && parsed.getAsJsonPrimitive().isString()) {
                return parsed.getAsString();
            }
            if (parsed.isJsonObject() && parsed.getAsJsonObject().has("text")) {
                return parsed.getAsJsonObject().get("text").getAsString();
            }
            return raw;
        } catch (RuntimeException ignored) {
            return raw;
        }
    }

    /**
     * Keeps every property of an object source except "text", then adds "translate". For example,
     * {"text":"Hi","color":"red"} with key a.b becomes {"color":"red","translate":"a.b"}. A source
     * that is not an object gives just {"translate":key}.
     */
    private static String translated(String source, String key) {
        JsonObject component = new JsonObject();
        try {
            JsonElement parsed = JsonParser.parseString(source);
            if (parsed.isJsonObject()) {
                component = parsed.getAsJsonObject().deepCopy();
            }
        } catch (RuntimeException ignored) {
        }
        component.remove("text");
        component.addProperty("translate", key);
        return component.toString();
    }

    public static void register(Class<?> owner, String resourcePath) {
        // The path is resolved relative to owner as Class.getResourceAsStream does, and a missing
        // resource fails at once. Only IOException is wrapped; JSON parse errors propagate
        // unchecked.
        InputStream input = owner.getResourceAsStream(resourcePath);
        if (input == null) {
            throw new IllegalStateException("Missing authored structure text rules: " + resourcePath);
        }
        try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            registerRules(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read authored structure text rules", exception);
        }
    }

    static void registerRules(JsonObject document) {
        // Entries are applied in order, so a failure on a later entry leaves the earlier entries
        // registered.
        for (Map.Entry<String, JsonElement> entry : document.entrySet()) {
            // Normalizing through ResourceLocation means "foo" and "minecraft:foo" share one slot.
            String id = ResourceLocation.parse(entry.getKey()).toString();
            JsonObject value = entry.getValue().getAsJsonObject().deepCopy();
            // Both sections are required because visit and localizeSign read them without null
            // checks.
            if (!value.has("signs") || !value.has("texts")) {
                throw new IllegalArgumentException("Incomplete structure text rules: " + entry.getKey());
            }
            // Registering identical rules for the same id again is accepted. Differing rules throw
            // and keep the first set.
            JsonObject previous = RULES.putIfAbsent(id, value);
            if (previous != null && !previous.equals(value)) {
                throw new IllegalStateException("Conflicting structure text owner: " + entry.getKey());
            }
        }
    }
}
