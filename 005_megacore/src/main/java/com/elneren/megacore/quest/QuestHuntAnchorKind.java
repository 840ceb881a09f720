/*
 * Hunt anchor kinds; fromId reads "provisional" in any case, and any other id, null included, as
 * ENCOUNTER.
 */
package com.elneren.megacore.quest;

public enum QuestHuntAnchorKind {
	PROVISIONAL,
	ENCOUNTER;

	public static QuestHuntAnchorKind fromId(final String id) {
		if (PROVISIONAL.name().equalsIgnoreCase(id)) {
			return PROVISIONAL;
		}
		return ENCOUNTER;
	}
}
