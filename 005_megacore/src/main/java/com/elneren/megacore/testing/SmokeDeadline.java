/*
 * Checks one named step against a budget of server ticks counted from startedTick. ready returns
 * the caller's completion flag but throws once the budget is exceeded or time runs backwards.
 */
package com.elneren.megacore.testing;

/** Measures one named scenario milestone in server ticks. It is not elapsed wall time. */
public record SmokeDeadline(String step, long startedTick, long budgetTicks) {
    public SmokeDeadline {
        if (step == null || step.isBlank() || budgetTicks <= 0L) {
            throw new IllegalArgumentException("SETUP_ERROR: named step and positive tick budget required");
        }
    }

    public boolean ready(boolean completed, long tick) {
        if (tick < startedTick) {
            throw new IllegalStateException("SETUP_ERROR: deadline reused across server runs: " + step);
        }
        // With startedTick 100 and budget 20, tick 120 still returns completed, while tick 121
        // throws after 21 ticks.
        if (tick - startedTick > budgetTicks) {
            throw new IllegalStateException("SCENARIO_TIMEOUT: " + step +
                    " after " + (tick - startedTick) + " ticks");
        }
        return completed;
    }
}
