/*
 * Per-school weapon progress: whether it was initialized, the weapon data, the enhancement level
 * and the schema version, with a codec for storage.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.enhancement.EnhancementRules;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record WeaponProgressData(boolean initialized, RpgWeaponData weaponData, int enhancementLevel, int schemaVersion) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public static final WeaponProgressData INITIAL = new WeaponProgressData(
            false, RpgWeaponData.common(1), 0, CURRENT_SCHEMA_VERSION);

    /**
     * Every field is optional. A record saved without schema_version decodes as version 0, which
     * the progress service treats as legacy and migrates.
     */
    public static final Codec<WeaponProgressData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("initialized", false).forGetter(WeaponProgressData::initialized),
            RpgWeaponData.CODEC.optionalFieldOf("weapon", RpgWeaponData.common(1))
                    .forGetter(WeaponProgressData::weaponData),
            Codec.intRange(0, 20).optionalFieldOf("enhancement", 0).forGetter(WeaponProgressData::enhancementLevel),
            Codec.intRange(0, CURRENT_SCHEMA_VERSION).optionalFieldOf("schema_version", 0).forGetter(WeaponProgressData::schemaVersion)
    ).apply(instance, WeaponProgressData::new));

    /**
     * Normalizes every construction, whether decoded or direct: null data becomes common level 1,
     * the level goes through clampLevel, and the version is forced into the range 0 to
     * CURRENT_SCHEMA_VERSION.
     */
    public WeaponProgressData {
        weaponData = weaponData == null ? RpgWeaponData.common(1) : weaponData;
        enhancementLevel = EnhancementRules.clampLevel(enhancementLevel);
        schemaVersion = Math.max(0, Math.min(CURRENT_SCHEMA_VERSION, schemaVersion));
    }
}
