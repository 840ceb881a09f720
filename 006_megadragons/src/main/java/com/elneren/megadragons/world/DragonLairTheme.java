/*
 * Names the five lair themes and maps each to its dragon lineage. It also restores a theme from
 * its saved enum name.
 */
package com.elneren.megadragons.world;

import com.elneren.megadragons.content.DragonLineage;

enum DragonLairTheme {
    ASHEN_RAVINE,
    FROZEN_BASIN,
    SAPPHIRE_SANCTUM,
    STORM_SPIRES,
    BLACK_CALDERA;

    DragonLineage lineage() {
        return switch (this) {
            case ASHEN_RAVINE -> DragonLineage.ASHEN_FANG;
            case FROZEN_BASIN -> DragonLineage.WHITE_SILENCE;
            case SAPPHIRE_SANCTUM -> DragonLineage.SAPPHIRE_SENTINEL;
            case STORM_SPIRES -> DragonLineage.COPPER_THUNDER;
            case BLACK_CALDERA -> DragonLineage.BLACK_CROWN;
        };
    }

    /**
     * valueOf needs the exact constant name, so any unknown or differently cased name falls back
     * to ASHEN_RAVINE. A null name still throws NullPointerException from valueOf.
     */
    static DragonLairTheme fromSavedName(String value) {
        try {
            return DragonLairTheme.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return ASHEN_RAVINE;
        }
    }
}
