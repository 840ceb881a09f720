/*
 * Loads weapon combat profiles from JSON resources on each resource reload, and resolves the
 * profile for a held item and wielding style. load reads every ".json" under
 * "owned_weapon_profiles" in sorted key order and builds family profiles over
 * CombatWeaponProfile.FIST. It keeps item overrides as raw JSON, then checks each item's family
 * and styles; any error aborts the reload and leaves the previous data in place. The result is
 * published as one immutable Data snapshot, so resolve always reads a matching pair of maps. style
 * derives a "two_hand" or "one_hand" name from the attacker's hands.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

public final class CombatWeaponProfiles {
    /**
     * Families are parsed profiles keyed by name; items keep their raw JSON by item id, because
     * styles are layered per call in resolve.
     */
    private record Data(Map<String, CombatWeaponProfile> families,
                        Map<ResourceLocation, JsonObject> items) {}

    /**
     * Starts empty, so resolve returns the caller's fallback until the first successful load;
     * volatile so a replaced snapshot is seen as a whole.
     */
    private static volatile Data data = new Data(Map.of(), Map.of());

    private CombatWeaponProfiles() {}

    /**
     * Each AddReloadListenerEvent adds load again, so every resource reload rebuilds the snapshot.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) ->
                event.addListener((ResourceManagerReloadListener) CombatWeaponProfiles::load));
    }

    private static void load(ResourceManager manager) {
        var families = new LinkedHashMap<String, CombatWeaponProfile>();
        var items = new LinkedHashMap<ResourceLocation, JsonObject>();
        var errors = new ArrayList<String>();
        // Sorting by resource location makes overwrites deterministic: if two files define the
        // same family or item, the one later in key order wins because put replaces the earlier
        // value.
        manager.listResources("owned_weapon_profiles",
                        id -> id.getPath().endsWith(".json"))
                .entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    try (var reader = entry.getValue().openAsReader()) {
                        var root = JsonParser.parseReader(reader).getAsJsonObject();
                        if (root.has("families")) {
                            for (var family : root.getAsJsonObject("families").entrySet()) {
                                // Missing keys take FIST's values; a family cannot inherit from
                                // another family.
                                families.put(family.getKey(), parse(family.getKey(),
                                        family.getValue().getAsJsonObject(), CombatWeaponProfile.FIST));
                            }
                        }
                        if (root.has("items")) {
                            for (var item : root.getAsJsonObject("items").entrySet()) {
                                // A malformed key makes ResourceLocation.parse throw, and the
                                // error is recorded against this file.
                                items.put(ResourceLocation.parse(item.getKey()), item.getValue().getAsJsonObject());
                            }
                        }
                    } catch (Exception exception) {
                        errors.add(entry.getKey() + ": " + exception.getMessage());
                    }
                });
        // Runs only after every file is read, so an item may name a family from another file.
        // Styles are parsed only to range-check them, and the results are discarded; because each
        // value is checked on its own, parsing over the family catches the same bad values as
        // parsing over "common" would.
        for (var item : items.entrySet()) {
            try {
                var entry = item.getValue();
                if (!entry.has("family") || !families.containsKey(entry.get("family").getAsString())) {
                    throw new IllegalArgumentException("Unknown family");
                }
                var base = families.get(entry.get("family").getAsString());
                if (entry.has("styles")) {
                    for (var style : entry.getAsJsonObject("styles").entrySet()) {
                        parse(base.family(), style.getValue().getAsJsonObject(), base);
                    }
                }
            } catch (Exception exception) {
                errors.add(item.getKey() + ": " + exception.getMessage());
            }
        }
        // All errors from both passes are joined into one message; throwing here skips the
        // assignment below, so the old snapshot stays active.
        if (!errors.isEmpty()) {
            throw new IllegalStateException("Owned weapon profiles: " + String.join("; ", errors));
        }
        data = new Data(Map.copyOf(families), Map.copyOf(items));
    }

    /**
     * Example: an item with family "sword" and styles {common:{reach:3.5}, two_hand:{impact:8}}
     * asked for "two_hand" yields the sword family with reach 3.5 and impact 8. An unlisted item
     * yields the family of fallback.family(), or fallback itself if that family is not loaded.
     */
    public static CombatWeaponProfile resolve(ItemStack stack, String style,
                                              CombatWeaponProfile fallback) {
        var current = data;
        var override = current.items().get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        // load has already checked that every stored override has a known "family", so get cannot
        // return null here.
        var family = override == null ? fallback.family() : override.get("family").getAsString();
        var base = current.families().getOrDefault(family, fallback);
        if (override == null || !override.has("styles")) {
            return base;
        }
        var styles = override.getAsJsonObject("styles");
        // An unknown style falls back to "common". If that is absent too, Gson returns null and
        // the family profile is used unchanged.
        // A known style is applied over the "common" profile when one is present.
        var common = styles.getAsJsonObject("common");
        var shared = common == null ? base : parse(base.family(), common, base);
        var json = styles.has(style) ? styles.getAsJsonObject(style) : null;
        return json == null ? shared : parse(base.family(), json, shared);
    }

    /**
     * Example: a katana with an empty off-hand is "two_hand", but with any off-hand item it is
     * "one_hand"; two daggers are "two_hand". The isEmpty check stops an empty off-hand from
     * matching on family alone.
     */
    public static String style(LivingEntity attacker, String family) {
        var offhand = CombatWeaponProfile.of(attacker.getOffhandItem()).family();
        if ((family.equals("sword") || family.equals("dagger"))
                && !attacker.getOffhandItem().isEmpty() && family.equals(offhand)) {
            return "two_hand";
        }
        if (Set.of("spear", "longsword", "katana", "greatsword").contains(family)
                && attacker.getOffhandItem().isEmpty()) {
            return "two_hand";
        }
        return "one_hand";
    }

    /**
     * Each key present in json replaces base's value after a range check; absent keys inherit from
     * base. The int casts truncate, so a combo of 2.9 becomes 2.
     */
    private static CombatWeaponProfile parse(String family, JsonObject json,
                                             CombatWeaponProfile base) {
        return new CombatWeaponProfile(
                family,
                (int) number(json, "combo", base.comboLength(), 1.0, 16.0),
                number(json, "reach", base.reach(), 0.1, 32.0),
                number(json, "arc", base.arc(), 0.0, 360.0),
                (int) number(json, "targets", base.maxTargets(), 1.0, 128.0),
                (float) number(json, "impact", base.impact(), 0.0, 10_000.0),
                (float) number(json, "windup", base.windup(), 0.05, 0.95),
                (float) number(json, "recovery", base.recovery(), 0.05, 2.0),
                json.has("guards") ? json.get("guards").getAsBoolean() : base.guards(),
                (float) number(json, "armor_negation", base.armorNegation(), 0.0, 100.0));
    }

    /**
     * The fallback is range-checked as well, so an out-of-range inherited value also fails. NaN
     * and infinities are rejected, and a non-numeric JSON value makes getAsDouble throw.
     */
    private static double number(JsonObject json, String key, double fallback,
                                 double minimum, double maximum) {
        var value = json.has(key) ? json.get(key).getAsDouble() : fallback;
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(key + " outside " + minimum + ".." + maximum);
        }
        return value;
    }
}
