/*
 * Maps the stage state, whether tracking is on and the royal trial state to one guidance decision.
 * The decision holds the outcome, the trial kinds still pending, how much progress can be credited
 * (0 to 3) and whether guidance should be published.
 */
package com.elneren.megabic.ogre;

import java.util.List;
import java.util.stream.Stream;

final class OgreRoyalTrialGuidancePolicy {
	private OgreRoyalTrialGuidancePolicy() {
	}

	static Decision evaluate(boolean stageActive, boolean tracked, OgreRoyalTrialState state) {
		if (!stageActive) {
			return new Decision(Outcome.INACTIVE, List.of(), 0, false);
		}
		if (state == null) {
			return new Decision(Outcome.UNAVAILABLE, List.of(), 0, tracked);
		}
		var completed = state.completedCount();
		// With all three trials done but no audience ready yet, progress is reported as 2, one
		// short, so full credit waits for the king. For example, if completedCount is 3 and
		// audienceReady is false, the result is WAITING_FOR_KING with a progress of 2.
		if (completed == 3) {
			return state.audienceReady()
				? new Decision(Outcome.AUDIENCE_READY, List.of(), 3, false)
				: new Decision(Outcome.WAITING_FOR_KING, List.of(), completed - 1, tracked);
		}
		// Pending kinds are listed only while tracking. An untracked player gets an empty list,
		// but the completed count is still given.
		var pending = tracked
			? Stream.of(OgreRoyalTrialState.Kind.values()).filter(kind -> !state.completed(kind)).toList()
			: List.<OgreRoyalTrialState.Kind>of();
		return new Decision(Outcome.TRIAL_TARGETS, pending, completed, tracked);
	}

	enum Outcome {
		INACTIVE,
		UNAVAILABLE,
		TRIAL_TARGETS,
		WAITING_FOR_KING,
		AUDIENCE_READY
	}

	record Decision(
		Outcome outcome, List<OgreRoyalTrialState.Kind> pending, int creditableProgress, boolean publishGuidance) {
		Decision {
			// Takes a copy of the pending list so the decision cannot be changed through it later,
			// and keeps progress within 0 to 3.
			pending = List.copyOf(pending);
			creditableProgress = Math.clamp(creditableProgress, 0, 3);
		}
	}
}
