/*
 * Reduces the progress snapshot, the vanilla chunk percentage and the join state to the one set of
 * values the overlay draws. resolve picks the first matching case in priority order, and the
 * derived methods turn the phase and counts into stage indices and a bar fraction, where a
 * negative total means progress is unknown.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.world.loading.WorldLoadProgress;

record WorldLoadingView(
    WorldLoadProgress.Phase phase, int completed, int total, int failed,
    String activityKey, String locationKey, long startedNanos
) {
    static final int PHASES = 5;

    static WorldLoadingView resolve(
        WorldLoadProgress.Snapshot owned, int chunks, boolean serverReady,
        boolean receiving, long startedNanos
    ) {
        // Failures win over every other state, so an error stays visible even after the server is
        // ready.
        if (owned != null && owned.failed() > 0) return from(owned);
        if (receiving || serverReady) {
            return new WorldLoadingView(
                WorldLoadProgress.Phase.JOINING, 0, -1, 0,
                "loading.megacore.joining", "", startedNanos);
        }
        if (owned == null || owned.phase() == WorldLoadProgress.Phase.STARTING) {
            return new WorldLoadingView(
                WorldLoadProgress.Phase.STARTING, 0, -1, 0,
                "loading.megacore.starting", "", startedNanos);
        }
        // The spawn phase uses the vanilla chunk percentage, clamped to 0–100, against a total of
        // 100.
        if (owned.phase() == WorldLoadProgress.Phase.SPAWN) {
            return new WorldLoadingView(
                WorldLoadProgress.Phase.SPAWN, Math.clamp(chunks, 0, 100), 100, 0,
                "loading.megacore.spawn", "", startedNanos);
        }
        return from(owned);
    }

    private static WorldLoadingView from(WorldLoadProgress.Snapshot source) {
        return new WorldLoadingView(
            source.phase(), source.completed(), source.total(), source.failed(),
            source.activityKey(), source.locationKey(), source.startedNanos());
    }

    int completedStages() {
        // One below the phase ordinal, clamped to 0–4; ordinal 3 gives 2 completed stages and
        // current stage 3, and ordinals 0 and 1 both give 0.
        return Math.clamp(phase.ordinal() - 1, 0, PHASES - 1);
    }

    int currentStage() {
        return completedStages() + 1;
    }

    double fraction() {
        // A negative total gives −1 for the indeterminate bar, zero gives a full bar, and
        // otherwise the ratio is clamped, for example 3 of 12 gives 0.25.
        return total < 0 ? -1.0 : total == 0 ? 1.0
            : Math.clamp((double) completed / total, 0.0, 1.0);
    }
}
