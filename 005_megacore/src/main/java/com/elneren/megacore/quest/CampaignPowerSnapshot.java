/*
 * Immutable view of a player's campaign power limits. When managed is false, the campaign is not
 * in control and the generous defaults apply.
 */
package com.elneren.megacore.quest;

public record CampaignPowerSnapshot(
		boolean managed,
		int act,
		int chapter,
		boolean campaignComplete,
		String nextQuestTitle,
		int entryWeaponMinimum,
		int entryWeaponMaximum,
		int entryEnhancementMinimum,
		int entryEnhancementMaximum,
		int weaponFloor,
		int enhancementFloor,
		int weaponCap
) {
	public CampaignPowerSnapshot {
		// A null title becomes empty, so callers can show it without a null check.
		nextQuestTitle = nextQuestTitle == null ? "" : nextQuestTitle;
	}

	public static CampaignPowerSnapshot unmanaged() {
		return new CampaignPowerSnapshot(false, 0, 0, false, "", 1, 20, 0,
				20, 1, 0, 20);
	}
}
