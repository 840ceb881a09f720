/*
 * Immutable power band for one campaign chapter, read from a "campaign_power" JSON object.
 * fromJson reads only act, chapter and three enhancement levels; the weapon bounds, reward weapon
 * floor and unlocked weapon cap are fixed at 1, 1, 1 and 20.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;

public record QuestPowerProfile(int act, int chapter,
                                int entryWeaponMinimum, int entryWeaponMaximum,
                                int entryEnhancementMinimum, int entryEnhancementMaximum,
                                int rewardWeaponFloor, int rewardEnhancementFloor,
                                int unlockedWeaponCap) {
    public static QuestPowerProfile fromJson(JsonObject json) {
        var profile = new QuestPowerProfile(
                positive(json, "act"), positive(json, "chapter"),
                1, 1, enhancementLevel(json, "entry_enhancement_min"),
                enhancementLevel(json, "entry_enhancement_max"),
                1, enhancementLevel(json, "reward_enhancement_floor"),
                20);
        // Range checks run on single fields during parsing; this one compares the two entry
        // enhancement bounds, e.g. min 12 with max 8 is rejected.
        profile.validate();
        return profile;
    }

    private void validate() {
        if (entryEnhancementMinimum > entryEnhancementMaximum)
            throw new IllegalArgumentException("campaign_power entry enhancement minimum exceeds maximum");
    }

    private static int positive(JsonObject json, String field) {
        // GsonHelper.getAsInt throws when the field is missing or not a number.
        int value = GsonHelper.getAsInt(json, field);
        if (value < 1) throw new IllegalArgumentException("campaign_power." + field + " must be positive");
        return value;
    }

    private static int enhancementLevel(JsonObject json, String field) {
        int value = GsonHelper.getAsInt(json, field);
        // Bounds are inclusive: 0 and 20 pass, 21 is rejected.
        if (value < 0 || value > 20) throw new IllegalArgumentException("campaign_power." + field
                + " must be between 0 and 20");
        return value;
    }
}
