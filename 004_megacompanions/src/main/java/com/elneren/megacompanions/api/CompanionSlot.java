package com.elneren.megacompanions.api;

/**
 * The two field sockets a player can fill at a Soul Hearth. The id is stored in NBT keys
 * (&lt;id&gt;ActiveDefinition) and seeds the stable HUD id, so it must not change.
 */
public enum CompanionSlot {
    COMBAT("combat"),
    UTILITY("utility");

    private final String id;

    CompanionSlot(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String nameKey() {
        return "companion_slot.megacompanions." + id;
    }
}
