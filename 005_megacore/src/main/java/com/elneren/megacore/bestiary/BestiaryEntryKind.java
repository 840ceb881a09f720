/*
 * Enumerates the bestiary entry categories and maps each to the lowercase name used in JSON.
 */
package com.elneren.megacore.bestiary;

/** Supported conceptual categories shown by the in-game bestiary. */
public enum BestiaryEntryKind {
	CREATURE("creature"),
	LORE("lore"),
	TERRITORY("territory"),
	ARTIFACT("artifact");

	private final String serializedName;

	BestiaryEntryKind(String serializedName) {
		this.serializedName = serializedName;
	}

	public String serializedName() {
		return serializedName;
	}

	/**
	 * Requires an exact, case-sensitive match against a serialized name; anything else throws.
	 */
	static BestiaryEntryKind parse(String raw) {
		for (BestiaryEntryKind kind : values())
			if (kind.serializedName.equals(raw))
				return kind;
		throw new IllegalArgumentException("Unsupported bestiary entry kind " + raw);
	}
}
