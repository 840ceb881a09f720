package com.elneren.megacore.quest;

/** Fixed per-tick budgets for fallback candidate preparation on the server thread. */
final class FallbackPreparationTickPolicy {
	static final int MAX_ATTEMPTS_PER_TICK = 1;
	static final long SOFT_SERVER_THREAD_NANOS_PER_TICK = 2_000_000L;

	private FallbackPreparationTickPolicy() {
	}

	/**
	 * Checked before each attempt, so one attempt may run past the 2 ms budget.
	 */
	static boolean mayContinue(int completedAttempts, long elapsedNanos) {
		return completedAttempts < MAX_ATTEMPTS_PER_TICK
				&& elapsedNanos < SOFT_SERVER_THREAD_NANOS_PER_TICK;
	}
}
