/*
 * Applies a difficulty's multipliers to damage amounts. Zero, negative and non-finite amounts pass
 * through unchanged.
 */
package com.elneren.megacore.world;

public final class CampaignDifficultyDamageRules {
	private CampaignDifficultyDamageRules() {}

	public static float scaleOutgoingPlayerDamage(CampaignDifficulty difficulty, float amount) {
		return scale(amount, difficulty.outgoingPlayerDamageMultiplier());
	}

	public static float scaleIncomingPveDamage(CampaignDifficulty difficulty, float amount) {
		return scale(amount, difficulty.incomingPveDamageMultiplier());
	}

	private static float scale(float amount, double multiplier) {
		if (!Float.isFinite(amount) || amount <= 0.0F) {
			return amount;
		}
		// The float is widened to double. Clamping before the cast keeps huge products at
		// Float.MAX_VALUE instead of infinity. For example, 6.0 on EASY outgoing gives 12.0.
		double scaled = amount * multiplier;
		return (float) Math.min(Float.MAX_VALUE, scaled);
	}
}
