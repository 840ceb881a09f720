package com.elneren.megadragons.runtime;

/**
 * Where the dragon saga stands for the current profile. The name is what DragonWorldData saves.
 */
enum DragonEncounterPhase {
    WAITING_FOR_ATTACK,
    WORLD_ATTACK,
    AT_LAIR,
    LAIR_COMBAT,
    COMPLETE;

    /**
     * Blank, missing or unrecognised saved names load as the fallback phase instead of throwing.
     */
    static DragonEncounterPhase fromSavedName(String name, DragonEncounterPhase fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            return valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
