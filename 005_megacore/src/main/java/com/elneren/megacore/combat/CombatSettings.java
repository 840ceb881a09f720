/*
 * Loads the combat configuration once from a JSON file in the loader's config directory, checks
 * its ranges and caches it for all later callers. If the file is missing, the defaults are written
 * out on first load. lootChance scales drop chances by the mob or chest book modifier.
 */
package com.elneren.megacore.combat;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;

import net.neoforged.fml.loading.FMLPaths;

public final class CombatSettings {
    public int passiveSlots = 3;
    public boolean globalStun = true;
    public boolean mobCombat = true;
    public boolean noMobsInBossfight = true;
    public boolean keepSkills = true;
    public boolean canSwitchMode = true;
    public boolean allowVanillaMelee = true;
    public int initialMode = -1;
    public int skillReplaceCooldown = 6000;
    public int weightPenalty = 100;
    public int mobBookChanceModifier = 0;
    public int chestBookChanceModifier = 0;
    /**
     * Set only after a load passes validation, so a failed load is retried on the next get call.
     */
    private static CombatSettings current;

    public static synchronized CombatSettings get() {
        if (current != null)
            return current;
        var path = FMLPaths.CONFIGDIR.get().resolve("megacore-combat.json");
        var gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            // Gson builds through the no-argument constructor, so keys missing from the file keep
            // the defaults above.
            CombatSettings value = Files.exists(path) ? gson.fromJson(Files.readString(path), CombatSettings.class)
                    : new CombatSettings();
            // The casts to long stop Math.abs from returning a negative for Integer.MIN_VALUE,
            // which would slip past the limit.
            if (value == null || value.passiveSlots < 0 || value.passiveSlots > 16 || value.initialMode < -1
                    || value.initialMode > 1 || value.skillReplaceCooldown < 0 || value.skillReplaceCooldown > 72000
                    || value.weightPenalty < 0 || value.weightPenalty > 100 ||
                    Math.abs((long)value.mobBookChanceModifier) > 100 ||
                    Math.abs((long)value.chestBookChanceModifier) > 100)
                throw new IllegalArgumentException(
                        "passiveSlots must be 0..16; book chance modifiers -100..100");
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, gson.toJson(value) + System.lineSeparator());
            }
            return current = value;
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot load " + path + ": " + ex.getMessage(), ex);
        }
    }

    public double lootChance(boolean mob, double base) {
        int modifier = mob ? this.mobBookChanceModifier : this.chestBookChanceModifier;
        // Mob chances use odds-style scaling: modifier 50 gives 150/50 = 3, so base 0.1 becomes
        // 0.3, and 100 forces the clamp to 1. Chest chances scale linearly: 50 gives 1.5, so 0.1
        // becomes 0.15.
        double factor = mob ? (modifier == 100 ? Double.MAX_VALUE : (100.0 + modifier) / (100.0 - modifier)) : (100.0 + modifier) / 100.0;
        return Math.clamp(base * factor, 0.0, 1.0);
    }
}
