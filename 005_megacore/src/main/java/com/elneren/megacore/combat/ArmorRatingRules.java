package com.elneren.megacore.combat;

/**
 * Bounded MegaCore armor-rating model.
 * <p>
 * 1 Armor point equals 10 rating points and 1 Armor Toughness equals 5. A rating of 100
 * halves incoming damage; higher ratings keep lowering the multiplier without ever reaching
 * 100% immunity or a non-finite multiplier.
 */
public final class ArmorRatingRules {
    public static final double RATING_PER_ARMOR = 10.0;
    public static final double RATING_PER_TOUGHNESS = 5.0;
    public static final double HALF_DAMAGE_RATING = 100.0;

    private ArmorRatingRules() {
    }

    /** Combined defensive rating from displayed ARMOR and ARMOR_TOUGHNESS points. */
    public static double rating(double armorPoints, double armorToughness) {
        double value = nonNegative(armorPoints) * RATING_PER_ARMOR
                + nonNegative(armorToughness) * RATING_PER_TOUGHNESS;
        // An overflow to infinity is capped at Double.MAX_VALUE, so callers always get a finite
        // rating.
        return Double.isFinite(value) ? value : Double.MAX_VALUE;
    }

    public static double damageMultiplier(double rating) {
        // Example: rating 100 gives 0.5 and rating 300 gives 0.25. NaN, infinite or negative
        // ratings give 1.0.
        return HALF_DAMAGE_RATING / (HALF_DAMAGE_RATING + nonNegative(rating));
    }

    /** Percentage of damage blocked; clamped just below 100 for astronomically high values. */
    public static double protectionPercent(double rating) {
        // nextDown keeps the result strictly below 100 even when the multiplier rounds to 0.
        return Math.min(Math.nextDown(100.0), 100.0 * (1.0 - damageMultiplier(rating)));
    }

    /** Inverse of {@link #protectionPercent(double)}. */
    public static double ratingForProtection(double protectionPercent) {
        double clamped = Math.min(Math.nextDown(100.0), nonNegative(protectionPercent));
        // Example: 50% gives 100 and 75% gives 300. The clamp keeps the divisor above zero.
        return HALF_DAMAGE_RATING * clamped / (100.0 - clamped);
    }

    public static double nonNegative(double value) {
        // NaN and both infinities map to 0.
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
