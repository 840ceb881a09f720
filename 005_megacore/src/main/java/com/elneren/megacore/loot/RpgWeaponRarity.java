/*
 * Maps item levels and enhancement levels to five rarity tiers, each with a rune-slot count and a
 * contiguous item-level band. The codec stores the lower-case id. Decoding accepts "magic" as RARE
 * and treats anything unknown as COMMON.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.enhancement.EnhancementRules;
import com.mojang.serialization.Codec;

import java.util.Locale;

/** Rarity derived from a clamped one-to-twenty item level. */
public enum RpgWeaponRarity {
    /**
     * Bands cover levels 1–5, 6–10, 11–15, 16–19 and 20, with rune slots of 1, 2, 3, 4 and 4.
     */
    COMMON("common", 1, RpgWeaponLevelRules.MIN_LEVEL,
            RpgWeaponLevelRules.COMMON_MAX_LEVEL),
    RARE("rare", 2, RpgWeaponLevelRules.COMMON_MAX_LEVEL + 1,
            RpgWeaponLevelRules.RARE_MAX_LEVEL),
    EPIC("epic", 3, RpgWeaponLevelRules.RARE_MAX_LEVEL + 1,
            RpgWeaponLevelRules.EPIC_MAX_LEVEL),
    LEGENDARY("legendary", 4, RpgWeaponLevelRules.EPIC_MAX_LEVEL + 1,
            RpgWeaponLevelRules.LEGENDARY_MAX_LEVEL),
    MYTHIC("mythic", 4, RpgWeaponLevelRules.LEGENDARY_MAX_LEVEL + 1,
            RpgWeaponLevelRules.MAX_LEVEL);

    public static final Codec<RpgWeaponRarity> CODEC =
            Codec.STRING.xmap(RpgWeaponRarity::fromId, RpgWeaponRarity::id);

    private final String id;
    private final int runeSlots;
    private final int minimumItemLevel;
    private final int maximumItemLevel;

    RpgWeaponRarity(String id, int runeSlots, int minimumItemLevel, int maximumItemLevel) {
        this.id = id;
        this.runeSlots = runeSlots;
        this.minimumItemLevel = minimumItemLevel;
        this.maximumItemLevel = maximumItemLevel;
    }

    public String id() { return id; }
    public int runeSlots() { return runeSlots; }
    public int minimumItemLevel() { return minimumItemLevel; }
    public int maximumItemLevel() { return maximumItemLevel; }

    public boolean containsItemLevel(int itemLevel) {
        return itemLevel >= minimumItemLevel && itemLevel <= maximumItemLevel;
    }

    /**
     * After trimming and lower-casing, "magic" is accepted as RARE. Null or unrecognised ids
     * become COMMON, so decoding never fails.
     */
    public static RpgWeaponRarity fromId(String rawId) {
        if (rawId == null) return COMMON;
        String normalized = rawId.trim().toLowerCase(Locale.ROOT);
        if ("magic".equals(normalized)) return RARE;
        for (RpgWeaponRarity rarity : values()) if (rarity.id.equals(normalized)) return rarity;
        return COMMON;
    }

    /**
     * Uses fixed thresholds at 5, 10, 15 and 20 after EnhancementRules clamps the input, so 12
     * maps to EPIC.
     */
    public static RpgWeaponRarity forEnhancement(int enhancement) {
        int level = EnhancementRules.clampLevel(enhancement);
        if (level >= 20) return MYTHIC;
        if (level >= 15) return LEGENDARY;
        if (level >= 10) return EPIC;
        if (level >= 5) return RARE;
        return COMMON;
    }

    /**
     * The level is clamped first and the bands are checked in declaration order. For example, 17
     * falls in LEGENDARY, and -3 clamps to 1 and falls in COMMON.
     */
    public static RpgWeaponRarity forItemLevel(int requestedLevel) {
        int itemLevel = RpgWeaponLevelRules.clampLevel(requestedLevel);

        for (RpgWeaponRarity rarity : values()) {
            if (rarity.containsItemLevel(itemLevel)) return rarity;
        }

        return MYTHIC;
    }
}
