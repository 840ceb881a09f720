/*
 * Decides how many scale shards an outcome grants: one for a named or wandering final death, and
 * zero for every other source or once one was issued.
 */
package com.elneren.megadragons.runtime;

final class DragonScaleShardRewardPolicy {
    enum Source {
        NAMED_FINAL_DEATH,
        WANDERING_FINAL_DEATH,
        WORLD_RETREAT,
        COMPANION_DEATH,
        TEST_REPLAY
    }

    private DragonScaleShardRewardPolicy() {}

    static int quantity(Source source, boolean alreadyIssued) {
        if (alreadyIssued) return 0;
        return switch (source) {
            case NAMED_FINAL_DEATH, WANDERING_FINAL_DEATH -> 1;
            case WORLD_RETREAT, COMPANION_DEATH, TEST_REPLAY -> 0;
        };
    }
}
