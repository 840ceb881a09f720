/*
 * Two pure predicates decide whether the quest HUD shows a target label and progress; both are
 * false at any stage other than OBJECTIVE.
 */
package com.elneren.megacore.quest;

/** Pure booleans that keep stage-specific HUD copy from reusing objective UI. */
public final class QuestHudPresentationPolicy {
	private QuestHudPresentationPolicy() {
	}

	public static boolean usesTargetLabel(
		final QuestStagePolicy.Stage stage,
		final boolean killObjective
	) {
		return stage == QuestStagePolicy.Stage.OBJECTIVE && killObjective;
	}

	public static boolean showsProgress(
		final QuestStagePolicy.Stage stage,
		final boolean killObjective,
		final int target
	) {
		// Example: a non-kill objective with target 1 shows no progress, while target 3 does.
		return stage == QuestStagePolicy.Stage.OBJECTIVE && (killObjective || target > 1);
	}
}
