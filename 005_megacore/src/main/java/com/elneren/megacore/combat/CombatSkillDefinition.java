/*
 * Turns one JSON skill entry into an immutable definition, rejecting bad ids, unknown categories
 * and out-of-range stats. Skill-specific tuning stays as raw JSON and is read on demand through
 * parameter. The name and description keys are built from the id.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.util.GsonHelper;

public record CombatSkillDefinition(String id, Category category, boolean learnable, float mana,
        float weaponCharge, int maxStacks, float health, float capacity, float regeneration,
        float attackDamage, float attackSpeed, JsonObject parameters) {
    public enum Category {
        BASIC,
        DODGE,
        GUARD,
        PASSIVE,
        MOVER,
        IDENTITY,
        WAKEUP,
        INNATE,
        WEAPON_PASSIVE
    }

    public static CombatSkillDefinition parse(String id, JsonObject json) {
        if (!id.matches("[a-z0-9_]+"))
            throw new IllegalArgumentException("Invalid combat skill id " + id);
        // The category text is upper-cased before the enum lookup, so "passive" maps to PASSIVE;
        // an unknown name throws.
        var category = Category.valueOf(GsonHelper.getAsString(json, "category").toUpperCase(Locale.ROOT));
        return new CombatSkillDefinition(id,
                category,
                GsonHelper.getAsBoolean(json, "learnable", false),
                number(json, "mana", 0, 10000),
                number(json, "weapon_charge", 0, 100000),
                Math.clamp(GsonHelper.getAsInt(json, "max_stacks", 1), 1, 32),
                number(json, "health", 0, 1000),
                number(json, "capacity", 0, 1000),
                number(json, "regeneration", 0, 1000),
                number(json, "attack_damage", 0, 100),
                number(json, "attack_speed", 0, 100),
                GsonHelper.getAsJsonObject(json, "parameters", new JsonObject()).deepCopy());

    }

    private static float number(JsonObject object, String key, float minimum, float maximum) {
        // A missing key reads as 0, which lies inside every range used by parse.
        var value = GsonHelper.getAsFloat(object, key, 0);
        if (!Float.isFinite(value) || value < minimum || value > maximum)
            throw new IllegalArgumentException("Invalid " + key);
        return value;
    }

    public float parameter(String key, float fallback) {
        var value = GsonHelper.getAsFloat(parameters, key, fallback);
        // Non-finite values such as NaN fall back to the caller's default.
        return Float.isFinite(value) ? value : fallback;
    }

    public String nameKey() {
        // For id "roll" this yields "combat_skill.megacore.roll", and descriptionKey appends
        // ".description".
        return "combat_skill.megacore." + id;
    }

    public String descriptionKey() {
        return nameKey() + ".description";
    }
}
