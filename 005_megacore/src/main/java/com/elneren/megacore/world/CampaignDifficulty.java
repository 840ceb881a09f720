/*
 * Defines three campaign difficulty levels. Each level has a stable id, a translation key for its
 * name, and two damage multipliers. One multiplier scales damage that players deal and the other
 * scales damage from monsters that players take. fromId turns saved or typed text back into a
 * level.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.text.SafeTranslation;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public enum CampaignDifficulty {
	/**
	 * EASY doubles player damage and halves incoming monster damage. HARD does the reverse, and
	 * NORMAL leaves both unchanged.
	 */
	EASY("easy", "screen.megacore.difficulty.easy", 2.0, 0.5),
	NORMAL("normal", "screen.megacore.difficulty.normal", 1.0, 1.0),
	HARD("hard", "screen.megacore.difficulty.hard", 0.5, 2.0);

	private final String id;
	private final String displayName;
	private final double outgoingPlayerDamageMultiplier;
	private final double incomingPveDamageMultiplier;

	CampaignDifficulty(String id, String displayName, double outgoingPlayerDamageMultiplier,
			double incomingPveDamageMultiplier) {
		this.id = id;
		this.displayName = displayName;
		this.outgoingPlayerDamageMultiplier = outgoingPlayerDamageMultiplier;
		this.incomingPveDamageMultiplier = incomingPveDamageMultiplier;
	}

	public String id() {
		return this.id;
	}

	public Component displayName() {
		return SafeTranslation.component(this.displayName);
	}

	public double outgoingPlayerDamageMultiplier() {
		return this.outgoingPlayerDamageMultiplier;
	}

	public double incomingPveDamageMultiplier() {
		return this.incomingPveDamageMultiplier;
	}

	/**
	 * Surrounding whitespace and case are ignored, so " Hard " matches HARD. Null or an unknown id
	 * gives an empty Optional.
	 */
	public static Optional<CampaignDifficulty> fromId(String rawId) {
		if (rawId == null) {
			return Optional.empty();
		}
		String normalized = rawId.trim().toLowerCase(Locale.ROOT);
		return Arrays.stream(values())
				.filter(value -> value.id.equals(normalized))
				.findFirst();
	}
}
