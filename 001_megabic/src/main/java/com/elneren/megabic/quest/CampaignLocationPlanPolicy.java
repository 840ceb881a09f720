/*
 * Pure rules for the plan's flags. A fresh plan is enabled only if asked and starts at the current
 * version. An initialized plan below version 4 is disabled but keeps its completion flag; for
 * example, stored version 2 becomes disabled at version 4 with changed set.
 */
package com.elneren.megabic.quest;

final class CampaignLocationPlanPolicy {
    static final int CURRENT_PLAN_VERSION = 4;

    private CampaignLocationPlanPolicy() {}

    static State initialize(boolean enabledForNewWorld) {
        return new State(true, enabledForNewWorld, false, CURRENT_PLAN_VERSION, true);
    }

    static State migrate(boolean initialized, boolean enabled, boolean complete, int planVersion) {
        int normalizedVersion = Math.max(0, planVersion);
        if (initialized && normalizedVersion < CURRENT_PLAN_VERSION) {
            return new State(true, false, complete, CURRENT_PLAN_VERSION, true);
        }
        return new State(initialized, enabled, complete, normalizedVersion, false);
    }

    record State(boolean initialized, boolean enabled, boolean complete,
                 int planVersion, boolean changed) {}
}
