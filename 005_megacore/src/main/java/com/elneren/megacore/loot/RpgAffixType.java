/*
 * Names the three affix types. Each type's lower-case id is the string the codec stores.
 */
package com.elneren.megacore.loot;

import com.mojang.serialization.Codec;

import java.util.Locale;

/** Rune identifiers persisted on weapon item stacks. */
public enum RpgAffixType {
    WEAPON_DAMAGE("weapon_damage"),
    ARMOR_PENETRATION("armor_penetration"),
    SKILL_COOLDOWN("skill_cooldown");

    public static final Codec<RpgAffixType> CODEC = Codec.STRING.xmap(
            RpgAffixType::fromId,
            RpgAffixType::id);

    private final String id;

    RpgAffixType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Input is trimmed and lower-cased first, so " Skill_Cooldown " maps to SKILL_COOLDOWN. Null
     * or unknown ids fall back to WEAPON_DAMAGE, so decoding never fails on an unrecognised
     * string.
     */
    public static RpgAffixType fromId(String rawId) {
        if (rawId == null) return WEAPON_DAMAGE;
        String normalized = rawId.trim().toLowerCase(Locale.ROOT);
        for (RpgAffixType type : values()) if (type.id.equals(normalized)) return type;
        return WEAPON_DAMAGE;
    }
}
