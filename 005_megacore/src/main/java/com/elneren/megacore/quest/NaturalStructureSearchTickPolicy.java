package com.elneren.megacore.quest;

/**
 * Central upper bounds for incremental natural structure searching. The scheduler must stop before a limit rather
 * than loading or enumerating an unbounded world.
 */
final class NaturalStructureSearchTickPolicy {
    /**
     * Per-tick limits shared by all requests. The time limit is 2 ms.
     */
    static final int MAX_STEPS_PER_TICK = 8;
    static final long MAX_SERVER_THREAD_NANOS_PER_TICK = 2_000_000L;
    /**
     * Per-request limits. They end a search as NOT_FOUND.
     */
    static final int MAX_CANDIDATES_PER_REQUEST = 4096;
    static final int MAX_ENUMERATION_STEPS_PER_REQUEST = 16384;
    /**
     * 12000 ticks is ten minutes at 20 ticks per second.
     */
    static final long MAX_ACTIVE_TICKS_PER_REQUEST = 12000L;
    static final int MAX_IN_FLIGHT_CHUNKS = 2;

    private NaturalStructureSearchTickPolicy() {
    }

    static boolean mayContinue(int completedSteps, long elapsedNanos) {
        return completedSteps < MAX_STEPS_PER_TICK && elapsedNanos < MAX_SERVER_THREAD_NANOS_PER_TICK;
    }

    static boolean requestExhausted(int candidates, int enumerationSteps, long activeTicks) {
        return candidates >= MAX_CANDIDATES_PER_REQUEST
                || enumerationSteps >= MAX_ENUMERATION_STEPS_PER_REQUEST
                || activeTicks >= MAX_ACTIVE_TICKS_PER_REQUEST;
    }
}
