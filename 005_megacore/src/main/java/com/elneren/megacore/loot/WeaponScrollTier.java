/*
 * Five scroll tiers, each given to one scroll item.
 */
package com.elneren.megacore.loot;

public enum WeaponScrollTier {
    COMMON,
    RARE,
    EPIC,
    LEGENDARY,
    MYTHIC
}
