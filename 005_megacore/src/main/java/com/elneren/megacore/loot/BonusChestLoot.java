package com.elneren.megacore.loot;

/** Loot table id of the lightweight bonus chest. */
public final class BonusChestLoot {
    /**
     * Stored as a plain namespace:path string, not as a ResourceLocation.
     */
    public static final String TABLE_ID = "megarewards:chests/bonus_chest_lite";

    private BonusChestLoot() {}
}
