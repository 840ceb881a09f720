/*
 * Kinds of authored location, each with a fixed lowercase serialized name.
 */
package com.elneren.megacore.location;

public enum AuthoredLocationKind {
	HOME("home"),
	TOWER("tower"),
	RIFT("rift"),
	MINE("mine"),
	DUNGEON("dungeon"),
	DRAGON_LAIR("dragon_lair"),
	LANDMARK("landmark");

	private final String serializedName;

	AuthoredLocationKind(String serializedName) {
		this.serializedName = serializedName;
	}

	public String serializedName() {
		return serializedName;
	}

	/**
	 * Linear scan over all kinds by serialized name; an unknown name, including null, throws
	 * IllegalArgumentException.
	 */
	public static AuthoredLocationKind fromSerializedName(String raw) {
		for (AuthoredLocationKind kind : values()) {
			if (kind.serializedName.equals(raw)) {
				return kind;
			}
		}
		throw new IllegalArgumentException("Unknown authored location kind: " + raw);
	}
}
