/*
 * Holds an empty register hook that adds no listeners.
 */
package com.elneren.megacore.loot;

public final class ArcherAmmoEvents {
    private ArcherAmmoEvents() {
    }

    public static void register() {
    }
}
