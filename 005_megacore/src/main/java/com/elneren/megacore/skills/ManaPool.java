/*
 * Stores mana as integer thousandths in an immutable record, so every operation returns a new pool
 * and never drifts through float arithmetic. The constructor requires a maximum of at least 1 unit
 * and a current value between 0 and the maximum.
 */
package com.elneren.megacore.skills;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Fixed-point spendable mana. 1.434f is represented as 1434 milli-units, never as a float. */
public record ManaPool(int currentUnits, int maximumUnits) {
    public static final int UNITS_PER_MANA = 1000;
    /**
     * Ten mana is stored as 10000 units.
     */
    public static final ManaPool INITIAL = new ManaPool(units(10.0F), units(10.0F));
    /**
     * The codec checks each field's bound on its own; the constructor also rejects a current value
     * above the maximum.
     */
    public static final Codec<ManaPool> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("current_units").forGetter(ManaPool::currentUnits),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("maximum_units").forGetter(ManaPool::maximumUnits)
    ).apply(instance, ManaPool::new));

    public ManaPool {
        if (maximumUnits <= 0 || currentUnits < 0 || currentUnits > maximumUnits) {
            throw new IllegalArgumentException("Invalid mana pool");
        }
    }

    public float current() { return currentUnits / (float) UNITS_PER_MANA; }
    public float maximum() { return maximumUnits / (float) UNITS_PER_MANA; }

    public static int units(float mana) {
        // Scaled in double so an amount too large for an int is caught before the cast.
        double scaled = mana * (double) UNITS_PER_MANA;
        if (!Float.isFinite(mana) || mana < 0 || scaled > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid mana amount: " + mana);
        }
        // Rounds to the nearest unit: 1.4344 becomes 1434.
        return (int) Math.round(scaled);
    }

    /**
     * Like every method here that takes an amount, this throws for negative, NaN or infinite
     * amounts through units.
     */
    public boolean canSpend(float amount) { return currentUnits >= units(amount); }

    public ManaPool spend(float amount) {
        int units = units(amount);
        // When the pool cannot cover the cost it is returned unchanged; nothing is partly spent.
        if (units > currentUnits) return this;
        return new ManaPool(currentUnits - units, maximumUnits);
    }

    public ManaPool withCurrent(float amount) {
        return new ManaPool(Math.min(units(amount), maximumUnits), maximumUnits);
    }

    public ManaPool withMaximum(float amount) {
        // The new maximum is at least 1 unit, and the current value is cut down to fit it.
        int newMaximum = Math.max(1, units(amount));
        return new ManaPool(Math.min(currentUnits, newMaximum), newMaximum);
    }

    public ManaPool regenerate(float amount) {
        // Adds in long so a full pool plus a large amount cannot overflow before the clamp to the
        // maximum.
        return new ManaPool((int) Math.min(maximumUnits, (long) currentUnits + units(amount)), maximumUnits);
    }

    public ManaPool full() { return new ManaPool(maximumUnits, maximumUnits); }
}
