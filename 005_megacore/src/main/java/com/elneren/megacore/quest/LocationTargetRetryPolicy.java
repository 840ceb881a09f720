/*
 * Decides when to look up an unresolved location target again. Pending work gives a fixed recheck
 * without counting a failure. Otherwise the failure count rises to at most 5, and the delay
 * doubles per failure up to the maximum.
 */
package com.elneren.megacore.quest;

/** Pure retry decisions for unresolved location targets. */
final class LocationTargetRetryPolicy {
	/** Recheck interval used while work is still pending. */
	static final long PENDING_RECHECK_TICKS = 20L;
	private static final int MAX_FAILURES = 5;

	private LocationTargetRetryPolicy() {
	}

	static Decision afterUnresolvedAttempt(
			boolean workPending,
			int previousFailures,
			long initialRetryTicks,
			long maximumRetryTicks) {
		int normalizedFailures = Math.max(0, previousFailures);
		if (workPending) {
			return new Decision(Result.WAITING_FOR_WORK, normalizedFailures, PENDING_RECHECK_TICKS);
		}
		int failures = Math.min(MAX_FAILURES, normalizedFailures + 1);
		// Example with initial 10 and maximum 200: one failure gives 20, two give 40, and five
		// give 320, which is capped to 200.
		long delay = Math.min(maximumRetryTicks, initialRetryTicks << failures);
		return new Decision(Result.RETRY_AFTER_FAILURE, failures, delay);
	}

	enum Result {WAITING_FOR_WORK, RETRY_AFTER_FAILURE}

	record Decision(Result result, int failures, long delayTicks) {
	}
}
