/*
 * Item state made of level, rarity, up to four affix rolls and a failure counter. The compact
 * constructor fixes null rarity and affixes and clamps failures. normalized() also clamps the
 * level and cuts the affixes to four.
 */
package com.elneren.megacore.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Immutable state attached to a generated equipment item.
 */
public record RpgWeaponData(int itemLevel, RpgWeaponRarity rarity, List<RpgAffixRoll> affixes,
                            int levelFailures) {
    /**
     * Decoding fails if a list holds more than four rolls, instead of truncating it.
     */
    private static final Codec<List<RpgAffixRoll>> AFFIXES_CODEC = RpgAffixRoll.CODEC.listOf()
            .validate(affixes -> affixes.size() <= 4
                    ? DataResult.success(affixes)
                    : DataResult.error(() -> "RPG weapon data supports at most four runes"));

    /**
     * item_level must lie within 1 to 20. level_failures may be omitted, in which case it decodes
     * as 0, and must lie within 0 to 3.
     */
    public static final Codec<RpgWeaponData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(RpgWeaponLevelRules.MIN_LEVEL, RpgWeaponLevelRules.MAX_LEVEL)
                    .fieldOf("item_level").forGetter(RpgWeaponData::itemLevel),
            RpgWeaponRarity.CODEC.fieldOf("rarity").forGetter(RpgWeaponData::rarity),
            AFFIXES_CODEC.fieldOf("affixes").forGetter(RpgWeaponData::affixes),
            Codec.intRange(0, RpgWeaponLevelRules.GUARANTEED_AFTER_FAILURES)
                    .optionalFieldOf("level_failures", 0)
                    .forGetter(RpgWeaponData::levelFailures)
    ).apply(instance, RpgWeaponData::new));

    /**
     * itemLevel is stored as given here. A null rarity becomes COMMON, affixes becomes an
     * unmodifiable copy, and failures are clamped to 0–3.
     */
    public RpgWeaponData {
        rarity = rarity == null ? RpgWeaponRarity.COMMON : rarity;
        affixes = affixes == null ? List.of() : List.copyOf(affixes);
        levelFailures = RpgWeaponLevelRules.clampFailures(levelFailures);
    }

    public RpgWeaponData normalized() {
        return new RpgWeaponData(RpgWeaponLevelRules.clampLevel(itemLevel), rarity,
                affixes.stream().limit(4).toList(), levelFailures);
    }

    /**
     * Rarity follows the clamped level, so common(7) yields level 7 and RARE, with no affixes.
     */
    public static RpgWeaponData common(int itemLevel) {
        int normalizedLevel = RpgWeaponLevelRules.clampLevel(itemLevel);
        return new RpgWeaponData(normalizedLevel,
                RpgWeaponRarity.forItemLevel(normalizedLevel),
                List.of(),
                0);
    }

    /**
     * Looks up the value for one type among the rolls, with the slot count fixed at four.
     */
    public int affixValue(RpgAffixType type) {
        return RuneRules.value(affixes, 4, type);
    }

    public int runeValue(RpgAffixType type) { return affixValue(type); }
}
