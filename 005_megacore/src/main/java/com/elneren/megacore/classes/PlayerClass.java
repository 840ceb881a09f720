/*
 * Enum of class identities, each with a lowercase string id. The codec maps strings through
 * fromId, so unknown text decodes to NONE instead of failing.
 */
package com.elneren.megacore.classes;

import com.mojang.serialization.Codec;

import java.util.Locale;

/** Progression/combat identity. */
public enum PlayerClass {
	NONE("none"),
	ADVENTURER("adventurer"),
	WARRIOR("warrior"),
	ROGUE("rogue"),
	ARCHER("archer");

	public static final Codec<PlayerClass> CODEC =
			Codec.STRING.xmap(PlayerClass::fromId, PlayerClass::id);

	private final String id;

	PlayerClass(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}


	public boolean isSelectable() {
		// Selectable means ADVENTURER, WARRIOR or ARCHER. NONE and ROGUE are not selectable.
		return this == ADVENTURER || isWeaponSchool();
	}

	public boolean isWeaponSchool() {
		return this == WARRIOR || this == ARCHER;
	}

	public boolean isDefined() {
		return this != NONE;
	}

	public static PlayerClass fromId(String rawId) {
		if (rawId == null) return NONE;
		// Lookup trims and lowercases the input, so " Archer " matches ARCHER. Null or unmatched
		// input yields NONE.
		String normalized = rawId.trim().toLowerCase(Locale.ROOT);
		for (PlayerClass playerClass : values()) {
			if (playerClass.id.equals(normalized)) return playerClass;
		}
		return NONE;
	}
}
