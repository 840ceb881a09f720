/*
 * Mana pair that rejects a NaN, infinite or non-positive maximum and a non-finite current, then
 * clamps current into 0 to maximum.
 */
package com.elneren.megacore.unit;

public record UnitMana(
        float current,
        float maximum
) {
    public UnitMana {
        if (!Float.isFinite(maximum) || maximum <= 0
                || !Float.isFinite(current)) {
            throw new IllegalArgumentException(
                    "Mana requires a finite positive maximum "
                            + "and finite current value"
            );
        }

        // For example, current 12 with maximum 10 is stored as 10.
        current = Math.clamp(current, 0.0f, maximum);
    }
}
