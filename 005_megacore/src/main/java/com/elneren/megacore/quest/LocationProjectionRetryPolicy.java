package com.elneren.megacore.quest;

import java.util.LinkedHashSet;
import java.util.Set;

/** Bounded retry counting for failed location-projection batches. */
final class LocationProjectionRetryPolicy {
	static final int MAX_FAILED_ROUNDS = 3;

	private LocationProjectionRetryPolicy() {
	}

	/** Returns the failures that were part of the attempted set. */
	static <T> Set<T> remainingFailures(Set<T> attempted, Set<T> failed) {
		LinkedHashSet<T> remaining = new LinkedHashSet<>(attempted);
		// Failures outside the attempted set are ignored.
		remaining.retainAll(failed);
		// Immutable; the attempted order is not kept.
		return Set.copyOf(remaining);
	}

	static int afterFailedRound(int previousRounds) {
		// Negative counts are treated as 0, and the result stays at 3: 2 becomes 3, and 3 stays 3.
		return Math.min(MAX_FAILED_ROUNDS, Math.max(0, previousRounds) + 1);
	}

	static boolean exhausted(int failedRounds) {
		return failedRounds >= MAX_FAILED_ROUNDS;
	}
}
