/*
 * Lists the stats a talent effect can raise, each paired with the lowercase id used in talent
 * data; fromId maps text back to a constant.
 */
package com.elneren.megacore.skills;

import java.util.Locale;

public enum ClassTalentStat {
    ARMOR_PENETRATION("armor_penetration"),
    CRIT_CHANCE("crit_chance"),
    CRIT_DAMAGE("crit_damage"),
    SKILL_COOLDOWN("skill_cooldown"),
    DAMAGE_REDUCTION("damage_reduction"),
    WEAPON_DAMAGE("weapon_damage"),
    ATTACK_SPEED("attack_speed"),
    BOW_DRAW_SPEED("bow_draw_speed"),
    STAMINA_EFFICIENCY("stamina_efficiency"),
    STAMINA_REGEN("stamina_regen"),
    STAMINA_CAPACITY("stamina_capacity"),
    CLASS_SKILL_DAMAGE("class_skill_damage"),
    WOUNDED_DAMAGE("wounded_damage"),
    BACKSTAB_DAMAGE("backstab_damage"),
    BLEED_DAMAGE("bleed_damage"),
    PROJECTILE_DAMAGE("projectile_damage"),
    DASH_GUARD("dash_guard"),
    RANGED_GUARD("ranged_guard");

    private final String id;

    ClassTalentStat(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Trims and lower-cases before a linear scan, so " Crit_Chance " resolves to CRIT_CHANCE.
     * Null, blank or unknown text throws.
     */
    public static ClassTalentStat fromId(String rawId) {
        String normalized = rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
        for (ClassTalentStat stat : values()) {
            if (stat.id.equals(normalized)) {
                return stat;
            }
        }
        throw new IllegalArgumentException("Unknown class talent stat: " + rawId);
    }
}
