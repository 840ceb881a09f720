/*
 * Holds the rune socket arithmetic on plain lists: the socket count from the enhancement level,
 * summed rune values, and immutable insert and extract.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.enhancement.EnhancementRules;

import java.util.ArrayList;
import java.util.List;

/** Pure socketing logic, independent of Minecraft items. */
public final class RuneRules {
    public static final int MAX_SOCKETS = 4;

    private RuneRules() {}

    /**
     * Example: a clamped level of 20 gives 1 + 4 = 5, which is capped to 4.
     */
    public static int sockets(int enhancementLevel) {
        // +5, +10 and +15 each unlock one additional socket.
        return Math.min(MAX_SOCKETS, 1 + EnhancementRules.clampLevel(enhancementLevel) / 5);
    }

    /**
     * Only the first activeSlots runes count, and the max call guards Stream.limit, which throws
     * on a negative size.
     */
    public static int value(List<RpgAffixRoll> runes, int activeSlots, RpgAffixType type) {
        return runes.stream()
                .limit(Math.max(0, activeSlots))
                .filter(rune -> rune.type() == type)
                .mapToInt(RpgAffixRoll::value)
                .sum();
    }

    /**
     * Returns the input list itself when it is full or slots exceeds MAX_SOCKETS, and callers test
     * for this by reference; otherwise it returns a new immutable list with the rune appended.
     */
    public static List<RpgAffixRoll> insert(List<RpgAffixRoll> runes, RpgAffixRoll rune, int slots) {
        if (runes.size() >= slots || slots > MAX_SOCKETS) return runes;
        var result = new ArrayList<>(runes);
        result.add(rune);
        return List.copyOf(result);
    }

    /**
     * An out-of-range index returns the input list itself.
     */
    public static List<RpgAffixRoll> extract(List<RpgAffixRoll> runes, int index) {
        if (index < 0 || index >= runes.size()) return runes;
        var result = new ArrayList<>(runes);
        result.remove(index);
        return List.copyOf(result);
    }
}
