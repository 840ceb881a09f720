/*
 * Pairs one affix type with a value. When decoded, the codec rejects any value outside 1 to 100,
 * while direct construction does not check the range.
 */
package com.elneren.megacore.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Immutable persistent rune roll. */
public record RpgAffixRoll(RpgAffixType type, int value) {
    public static final Codec<RpgAffixRoll> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RpgAffixType.CODEC.fieldOf("type").forGetter(RpgAffixRoll::type),
            Codec.intRange(1, 100).fieldOf("value").forGetter(RpgAffixRoll::value)
    ).apply(instance, RpgAffixRoll::new));
}
