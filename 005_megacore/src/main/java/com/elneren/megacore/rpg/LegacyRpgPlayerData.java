package com.elneren.megacore.rpg;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Compatibility shape for the removed RPG progression record.
 *
 * <p>Persisted worlds may still contain the old {@code megacore:player_data}
 * value. Keeping the codec lets the migration listener read that value and
 * delete the stale attachment instead of orphaning it.
 */
public record LegacyRpgPlayerData(int level, int xp, int requiredXp) {
    /**
     * Default for a missing attachment. It matches the codec fallbacks: level 1, 0 xp, 100
     * required xp.
     */
    public static final LegacyRpgPlayerData INITIAL = new LegacyRpgPlayerData(1, 0, 100);

    /**
     * Every field is optional, so stored values with missing fields still decode to the defaults
     * instead of failing.
     */
    public static final Codec<LegacyRpgPlayerData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                            Codec.INT.optionalFieldOf("level", 1).forGetter(LegacyRpgPlayerData::level),
                            Codec.INT.optionalFieldOf("xp", 0).forGetter(LegacyRpgPlayerData::xp),
                            Codec.INT.optionalFieldOf("required_xp", 100)
                                    .forGetter(LegacyRpgPlayerData::requiredXp))
                    .apply(instance, LegacyRpgPlayerData::new));
}
