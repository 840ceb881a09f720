/*
 * Both preserve overloads return the given damage unchanged, for float and double callers alike,
 * whatever origin and delivery are passed.
 */
package com.elneren.megacore.loot;

/**
 * Returns all input damage values unchanged.
 */
public final class WeaponCategoryDamagePolicy {
    public enum Origin { DEVELOPING, OTHER }
    public enum Delivery { MELEE, PROJECTILE }

    private WeaponCategoryDamagePolicy() {}

    public static float preserve(float validDamage, Origin origin, Delivery delivery) {
        return validDamage;
    }

    public static double preserve(double validDamage, Origin origin, Delivery delivery) {
        return validDamage;
    }
}
