/*
 * Matches two fixed English message shapes and rewrites them as translation keys that carry the
 * captured number. Any other text is used unchanged as its own translation key.
 */
package com.elneren.megabic.ogre;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Turns Kings & Monsters message text into translatable components. */
public final class KingsAndMonstersText {
	public static final String ROYAL_DEFENCE_PREFIX =
			"runtime.kingsandmonsters.royal_defence";
	private static final String ROYAL_DEFENCE_PROGRESS =
			"runtime.kingsandmonsters.royal_defence_progress";
	private static final String OGRE_ANGER_EASED =
			"runtime.kingsandmonsters.ogre_anger_eased";
	/**
	 * Matches the whole string with a fixed denominator: "Royal Defence 2/3" gives the progress
	 * key with argument "2", while "Royal Defence 2/4" falls through to the raw-key case.
	 */
	private static final Pattern ROYAL_DEFENCE_SOURCE =
			Pattern.compile("^Royal Defence (\\d+)/3$");
	private static final Pattern OGRE_ANGER_SOURCE =
			Pattern.compile("^Ogre anger eased by (\\d+)\\.$");

	private KingsAndMonstersText() {
	}

	/**
	 * Patterns are tried in order; the captured digits are passed as a string argument, not parsed
	 * as a number.
	 */
	public static MutableComponent localize(String source) {
		Matcher royalDefence = ROYAL_DEFENCE_SOURCE.matcher(source);
		if (royalDefence.matches()) {
			return Component.translatable(ROYAL_DEFENCE_PROGRESS, royalDefence.group(1));
		}

		Matcher anger = OGRE_ANGER_SOURCE.matcher(source);
		if (anger.matches()) {
			return Component.translatable(OGRE_ANGER_EASED, anger.group(1));
		}
		// Unmatched text becomes a key as is, so it displays verbatim when no translation exists.
		return Component.translatable(source);
	}
}
