/*
 * Builds the effective version of a spell by applying "modifiers" declared by the caster's
 * equipped spells to a deep copy of the spell's JSON source, then re-parsing that copy. Each
 * modifier is filtered by a glob on the spell id and by caster conditions, then edits dotted paths
 * with set, add or multiply and can prepend or append actions. Any runtime failure while applying
 * modifiers falls back to the unmodified definition, logging a warning once per spell id until
 * reloaded() clears the record. validate checks modifier data up front so that most of these
 * failures never reach resolve.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.elneren.megacore.MegaCore;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.LivingEntity;

public final class SpellModifiers {
    /**
     * Top-level keys a modifier path may start with; validate rejects any path whose first segment
     * is not listed here.
     */
    private static final Set<String> ROOTS = Set.of("target","delivery","actions","casting","arrow","presentation","melee","charge_curve","charge_output_scaling","melee_damage","power_multiplier","critical_chance_bonus","critical_damage_bonus");
    /**
     * Spell ids already warned about; it is capped at 1024 entries, after which no further ids are
     * added or logged.
     */
    private static final Set<ResourceLocation> REPORTED = ConcurrentHashMap.newKeySet();
    private SpellModifiers() {}
    /**
     * Never propagates a RuntimeException from modifier application; bad JSON, bad indices or
     * non-finite results all yield the original definition.
     */
    public static SpellDefinition resolve(LivingEntity caster, SpellDefinition original) {
        try { return modified(caster, original); }
        catch (RuntimeException error) {
            if (REPORTED.size() < 1024 && REPORTED.add(original.id())) MegaCore.LOGGER.warn("Invalid equipped modifiers for spell {}: {}; using its base definition", original.id(), error.getMessage());
            return original;
        }
    }
    /**
     * Clearing lets each spell warn again after its data has been reloaded.
     */
    static void reloaded() { REPORTED.clear(); }
    private static SpellDefinition modified(LivingEntity caster, SpellDefinition original) {
        JsonObject changed = null;
        // Modifiers apply in order of the equipped ids, then in array order within each provider,
        // so later modifiers see earlier edits.
        for (ResourceLocation id : SpellAccess.equipped(caster)) {
            SpellDefinition provider = SpellRepository.get(id); if (provider == null) continue;
            for (var e : GsonHelper.getAsJsonArray(provider.source(), "modifiers", new JsonArray())) {
                JsonObject modifier = e.getAsJsonObject();
                if (!pattern(GsonHelper.getAsString(modifier, "spell_pattern", "*"), original.id().toString()) || !SpellConditions.matches(modifier.get("caster_conditions"), caster, caster)) continue;
                // Copy-on-first-match: when no modifier matches, the original instance is returned
                // untouched and nothing is re-parsed.
                if (changed == null) changed = original.source().deepCopy();
                // Within one modifier, set always runs before add, and add before multiply,
                // whatever the key order in the JSON.
                for (String operation : List.of("set","add","multiply")) if (modifier.has(operation)) for (var assignment : modifier.getAsJsonObject(operation).entrySet()) edit(changed, assignment.getKey().split("\\."), 0, operation, assignment.getValue());
                for (String list : List.of("prepend_actions","append_actions")) if (modifier.has(list)) {
                    JsonArray actions = GsonHelper.getAsJsonArray(changed, "actions", new JsonArray());
                    JsonArray added = modifier.getAsJsonArray(list).deepCopy();
                    // Prepending builds a new array of added actions followed by the old ones;
                    // appending extends the existing actions array, or a fresh one if none exists.
                    if (list.equals("prepend_actions")) { added.addAll(actions); changed.add("actions", added); }
                    else { actions.addAll(added); changed.add("actions", actions); }
                }
            }
        }
        return changed == null ? original : SpellDefinition.parse(original.id(), changed);
    }
    // Glob match where '*' stands for any sequence of characters.
    private static boolean pattern(String pattern, String value) {
        StringBuilder regex = new StringBuilder();
        // Each literal piece is quoted and pieces are joined by ".*", so "megacore:fire_*" becomes
        // "megacore:fire_" then any suffix; "*" alone matches every id, and matches() requires the
        // whole id to match.
        for (String part : pattern.split("\\*", -1)) { if (!regex.isEmpty()) regex.append(".*"); regex.append(Pattern.quote(part)); }
        return value.matches(regex.toString());
    }
    // Walks a dotted path; array segments are indices or '*' for every element, missing object keys are created.
    private static void edit(JsonElement parent, String[] path, int index, String operation, JsonElement value) {
        if (parent.isJsonArray()) {
            // A "*" segment recurses into every element with the same next segment; validate
            // forbids "*" as the final segment.
            JsonArray array = parent.getAsJsonArray(); if (path[index].equals("*")) { for (JsonElement entry : array) edit(entry, path, index+1, operation, value); return; }
            // A non-numeric segment throws, which resolve catches; an index outside the array
            // skips the edit silently.
            int offset = Integer.parseInt(path[index]); if (offset < 0 || offset >= array.size()) return;
            if (index + 1 == path.length) array.set(offset, number(array.get(offset), operation, value)); else edit(array.get(offset), path, index+1, operation, value); return;
        }
        JsonObject object = parent.getAsJsonObject(); String key = path[index];
        if (index + 1 == path.length) { object.add(key, operation.equals("set") ? value.deepCopy() : number(object.get(key), operation, value)); return; }
        // Missing intermediate keys become empty objects, so add "a.b": 2 on {} yields
        // {"a":{"b":2.0}}; an existing non-object value here makes getAsJsonObject throw.
        if (!object.has(key)) object.add(key, new JsonObject()); edit(object.get(key), path, index+1, operation, value);
    }
    private static JsonElement number(JsonElement old, String operation, JsonElement value) {
        if (operation.equals("set")) return value.deepCopy();
        // A missing field starts from the operation's identity: add 2 gives 2.0, multiply 1.5
        // gives 1.5; an existing non-numeric value throws.
        double base = old == null ? operation.equals("multiply") ? 1 : 0 : old.getAsDouble(), operand = value.getAsDouble();
        double result = operation.equals("multiply") ? base * operand : base + operand;
        if (!Double.isFinite(result)) throw new IllegalArgumentException("Non-finite modifier result");
        // The result is always stored as a double primitive, so an integer 3 plus 1 becomes 4.0.
        return new JsonPrimitive(result);
    }
    static void validate(JsonObject definition) {
        JsonArray modifiers = GsonHelper.getAsJsonArray(definition, "modifiers", new JsonArray());
        // Rejects more than 32 modifiers per definition.
        if (modifiers.size() > 32) throw new IllegalArgumentException("Too many spell modifiers");
        for (JsonElement raw : modifiers) {
            JsonObject modifier = raw.getAsJsonObject();
            String pattern = GsonHelper.getAsString(modifier, "spell_pattern", "*");
            // The pattern may hold only lowercase letters, digits, "_", ".", "/", ":", "-" and
            // "*", with at most 256 characters.
            if (pattern.length() > 256 || !pattern.matches("[a-z0-9_./:*\\-]+")) throw new IllegalArgumentException("Invalid spell pattern");
            SpellConditions.validate(modifier.get("caster_conditions"));
            for (String op : List.of("set","add","multiply")) if (modifier.has(op)) for (var entry : modifier.getAsJsonObject(op).entrySet()) {
                // Paths may have at most 8 segments of lowercase letters, digits, "_" or "*", must
                // start at an allowed root, and must not end in ".*".
                String[] path = entry.getKey().split("\\."); if (path.length > 8 || !ROOTS.contains(path[0]) || entry.getKey().endsWith(".*") || !entry.getKey().matches("[a-z0-9_*]+(\\.[a-z0-9_*]+)*")) throw new IllegalArgumentException("Unsupported modifier path " + entry.getKey());
                // Values for add and multiply must read as finite numbers; set values may be any
                // JSON.
                if (!op.equals("set") && !Double.isFinite(entry.getValue().getAsDouble())) throw new IllegalArgumentException("Non-finite modifier");
            }
        }
    }
}
