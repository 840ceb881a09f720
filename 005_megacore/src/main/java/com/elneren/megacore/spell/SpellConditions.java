/*
 * Evaluates JSON conditions against an entity on behalf of a caster, checks weapon stacks against
 * item conditions, and validates condition JSON ahead of use. matches recurses: arrays require
 * every entry, "any" requires one option, "not" inverts a nested condition, and the remaining keys
 * are checked in turn, with a named predicate from the shared registry map decided last. register
 * fills that concurrent map, one predicate per key. validate walks the same shape, bounding
 * nesting and array size and parsing identifiers and health bounds so malformed data throws.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class SpellConditions {
    /**
     * Predicates are looked up by the "predicate" key and receive the matched living entity plus
     * the condition's "parameter" string, which is empty when absent.
     */
    private static final Map<ResourceLocation, BiPredicate<LivingEntity, String>> PREDICATES = new ConcurrentHashMap<>();
    private SpellConditions() {}
    public static void register(ResourceLocation key, BiPredicate<LivingEntity, String> predicate) {
        // putIfAbsent returns the existing entry, so a second registration under a key throws and
        // the first predicate is kept.
        if (PREDICATES.putIfAbsent(key, predicate) != null) throw new IllegalArgumentException("Duplicate entity predicate " + key);
    }

    public static boolean matches(JsonElement element, LivingEntity caster, Entity entity) {
        // A missing or JSON null condition imposes no restriction.
        if (element == null || element.isJsonNull()) return true;
        // An array is a conjunction of its entries.
        if (element.isJsonArray()) {
            // Stops at the first failing entry; an empty array matches.
            for (JsonElement condition : element.getAsJsonArray()) if (!matches(condition, caster, entity)) return false;
            return true;
        }
        // Any other element must be an object; a bare primitive makes getAsJsonObject throw.
        JsonObject object = element.getAsJsonObject();
        LivingEntity living = SkillTargeting.living(entity);
        // When SkillTargeting.living yields null, every object condition fails.
        if (living == null) return false;
        if (object.has("any")) {
            boolean match = false;
            // Every option is evaluated, because |= does not short-circuit; an empty "any" array
            // leaves match false and fails the condition.
            for (JsonElement option : object.getAsJsonArray("any")) match |= matches(option, caster, living);
            if (!match) return false;
        }
        if (object.has("not") && matches(object.get("not"), caster, living)) return false;
        // The divisor is at least 1, so 6 health of 20 gives 0.3, which passes min_health 0.25 and
        // fails max_health 0.2; the defaults 0 and 1 bound nothing else.
        float health = living.getHealth() / Math.max(1, living.getMaxHealth());
        if (health < GsonHelper.getAsFloat(object, "min_health", 0) || health > GsonHelper.getAsFloat(object, "max_health", 1)) return false;
        if (object.has("entity_type") && !BuiltInRegistries.ENTITY_TYPE.getKey(living.getType()).equals(ResourceLocation.parse(object.get("entity_type").getAsString()))) return false;
        if (object.has("entity_tag") && !living.getType().is(TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse(object.get("entity_tag").getAsString())))) return false;
        // An unknown effect id gives an empty holder, so "effect" fails and "without_effect"
        // passes.
        if (object.has("effect") && BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(object.get("effect").getAsString())).filter(living::hasEffect).isEmpty()) return false;
        if (object.has("without_effect") && BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(object.get("without_effect").getAsString())).filter(living::hasEffect).isPresent()) return false;
        if (object.has("on_ground") && object.get("on_ground").getAsBoolean() != living.onGround()) return false;
        if (object.has("burning") && object.get("burning").getAsBoolean() != living.isOnFire()) return false;
        if (object.has("sneaking") && object.get("sneaking").getAsBoolean() != living.isShiftKeyDown()) return false;
        // The caster always counts as allied to itself.
        if (object.has("allied") && object.get("allied").getAsBoolean() != (caster == living || caster.isAlliedTo(living))) return false;
        if (object.has("predicate")) {
            BiPredicate<LivingEntity, String> predicate = PREDICATES.get(ResourceLocation.parse(object.get("predicate").getAsString()));
            // The predicate decides last, after every other key has passed; an unregistered id
            // fails.
            return predicate != null && predicate.test(living, GsonHelper.getAsString(object, "parameter", ""));
        }
        return true;
    }

    /**
     * Both keys must match when present; with neither, any stack matches.
     */
    static boolean item(JsonObject condition, ItemStack stack) {
        if (condition.has("weapon") && !BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(ResourceLocation.parse(condition.get("weapon").getAsString()))) return false;
        return !condition.has("weapon_tag") || stack.is(TagKey.create(Registries.ITEM, ResourceLocation.parse(condition.get("weapon_tag").getAsString())));
    }

    static void validate(JsonElement condition) { validate(condition, 0); }

    private static void validate(JsonElement element, int depth) {
        if (element == null) return;
        // Depth grows by one for each array element and each "any" or "not", so nesting deeper
        // than 8 throws.
        if (depth > 8) throw new IllegalArgumentException("Condition nesting exceeds 8");
        if (element.isJsonArray()) {
            if (element.getAsJsonArray().size() > 64) throw new IllegalArgumentException("Too many conditions");
            for (JsonElement child : element.getAsJsonArray()) validate(child, depth + 1);
            return;
        }
        JsonObject object = element.getAsJsonObject();
        // Parsing fails fast on malformed identifiers.
        for (String key : List.of("entity_type", "entity_tag", "effect", "without_effect", "predicate", "weapon", "weapon_tag")) if (object.has(key)) ResourceLocation.parse(object.get(key).getAsString());
        for (String key : List.of("min_health", "max_health")) if (object.has(key)) {
            float value = object.get(key).getAsFloat(); if (!Float.isFinite(value) || value < 0 || value > 1) throw new IllegalArgumentException("Health condition outside 0..1");
        }
        // matches reads "any" with getAsJsonArray, so any other shape is rejected here.
        if (object.has("any") && !object.get("any").isJsonArray()) throw new IllegalArgumentException("Condition \"any\" must be an array");
        // The "any" array sits at depth plus one and its options at depth plus two.
        if (object.has("any")) validate(object.get("any"), depth + 1); if (object.has("not")) validate(object.get("not"), depth + 1);
    }
}
