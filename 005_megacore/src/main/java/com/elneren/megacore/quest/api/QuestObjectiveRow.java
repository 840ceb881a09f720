/*
 * An immutable journal row: objective id, label translation key, progress, goal and an optional
 * item id. The compact constructor normalises and checks these values.
 */
package com.elneren.megacore.quest.api;

import net.minecraft.resources.ResourceLocation;

public record QuestObjectiveRow(
		String id, String labelTranslationKey, int current, int target, String itemId
) {
	/**
	 * Uses an empty item id, which means the row shows no item.
	 */
	public QuestObjectiveRow(String id, String labelTranslationKey, int current, int target) {
		this(id, labelTranslationKey, current, target, "");
	}

	public QuestObjectiveRow {
		// Null becomes empty so itemId is never null, and an empty id skips the parse check.
		itemId = itemId == null ? "" : itemId;
		if (!itemId.isEmpty() && net.minecraft.resources.ResourceLocation.tryParse(itemId) == null)
			throw new IllegalArgumentException("Invalid quest row item: " + itemId);
		if (id == null || id.isBlank()) {
			throw new IllegalArgumentException("Quest objective row id must not be blank");
		}
		if (labelTranslationKey == null || labelTranslationKey.isBlank()) {
			throw new IllegalArgumentException("Quest objective row label must not be blank: " + id);
		}
		if (target < 1) {
			throw new IllegalArgumentException("Quest objective row target must be positive: " + id);
		}
		// Progress is kept between 0 and target: current 7 with target 5 becomes 5, and -2 becomes
		// 0.
		current = Math.clamp(current, 0, target);
	}
}
