package com.elneren.megabic.ogre;

import java.util.Collection;
import java.util.Comparator;
import java.util.UUID;

/**
 * Pure ownership state machine for the quest-bound merchant.
 */
final class OgreMerchantTargetPolicy {
    /**
     * At the standard 20 ticks per second, this is five seconds.
     */
    static final int LOSS_CONFIRMATION_TICKS = 100;

    private OgreMerchantTargetPolicy() {
    }

    enum Action {
        CLEAN_UP,
        KEEP_OTHER_DIMENSION,
        REMOVE_WRONG_DIMENSION_TARGET,
        REPAIR_INVALID_ANCHOR,
        /**
         * The bound entity is present in the target dimension but is not a
         * valid quest merchant.
         */
        REPAIR_MISMATCHED_ENTITY_TARGET,
        KEEP_BOUND,
        KEEP_UNLOADED,
        WAIT_FOR_CONFIRMED_LOSS,
        ADOPT_OWNED_CANDIDATE,
        ADOPT_EXISTING_CANDIDATE,
        CREATE_REPLACEMENT
    }

    enum CleanupAction {
        RELEASE_OWNERSHIP,
        DISCARD_OWNED_ENTITY
    }

    record Observation(
            boolean questActive,
            boolean playerInTargetDimension,
            boolean anchorDimensionValid,
            boolean anchorPresent,
            boolean anchorChunkLoaded,
            boolean boundEntityPresent,
            boolean boundEntityInTargetDimension,
            boolean boundEntityValid,
            boolean hadConfirmedIdentity,
            int missingTicks,
            boolean ownedCandidateAvailable,
            boolean existingCandidateAvailable) {
        Observation {
            if (missingTicks < 0) {
                throw new IllegalArgumentException("Missing tick count cannot be negative");
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first match wins. Reordering changes which repair
     * happens first.
     */
    static Action decide(Observation observation) {
        if (!observation.questActive()) {
            return Action.CLEAN_UP;
        }
        if (!observation.playerInTargetDimension()) {
            // A player outside the target dimension leaves everything untouched.
            return Action.KEEP_OTHER_DIMENSION;
        }
        // A bound entity left in another dimension is removed before the
        // anchor is checked.
        if (observation.boundEntityPresent() && !observation.boundEntityInTargetDimension()) {
            return Action.REMOVE_WRONG_DIMENSION_TARGET;
        }
        // An invalid anchor must be repaired before an
        // unloaded entity can be trusted.
        if (!observation.anchorDimensionValid()) {
            return Action.REPAIR_INVALID_ANCHOR;
        }
        if (observation.boundEntityPresent() && !observation.boundEntityValid()) {
            return Action.REPAIR_MISMATCHED_ENTITY_TARGET;
        }
        // Reaching here with a valid entity implies it is present in the target dimension.
        if (observation.boundEntityValid()) {
            return Action.KEEP_BOUND;
        }
        // With the anchor chunk unloaded, a missing entity cannot be told apart from an unloaded
        // one, so it is kept.
        if ((observation.boundEntityPresent() || observation.hadConfirmedIdentity())
                && observation.anchorPresent()
                && !observation.anchorChunkLoaded()) {
            return Action.KEEP_UNLOADED;
        }
        // A once-known merchant is replaced only after 100 missing ticks. At 99 it waits; at 100
        // it falls through to adoption. A merchant never known skips the wait.
        if (observation.boundEntityPresent() || observation.hadConfirmedIdentity()) {
            if (observation.missingTicks() < LOSS_CONFIRMATION_TICKS) {
                return Action.WAIT_FOR_CONFIRMED_LOSS;
            }
        }
        // An owned candidate is preferred over any other existing one. A new entity is created
        // only when neither exists.
        if (observation.ownedCandidateAvailable()) {
            return Action.ADOPT_OWNED_CANDIDATE;
        }
        if (observation.existingCandidateAvailable()) {
            return Action.ADOPT_EXISTING_CANDIDATE;
        }
        return Action.CREATE_REPLACEMENT;
    }

    /**
     * The marker is visible only while the quest is active, the anchor exists
     * and the player is in the same dimension.
     */
    static boolean markerVisible(
            boolean questActive,
            boolean anchorPresent,
            boolean sameDimension) {
        return questActive && anchorPresent && sameDimension;
    }

    /**
     * Prefer the persisted UUID whenever it still names a live candidate.
     * Otherwise choose the lexicographically smallest candidate so the choice
     * is deterministic.
     */
    static UUID canonicalIdentity(UUID boundIdentity, Collection<UUID> loadedCandidates) {
        if (boundIdentity != null && loadedCandidates.contains(boundIdentity)) {
            return boundIdentity;
        }
        // Compares the string form, not UUID.compareTo, which orders by signed halves. An empty
        // collection gives null.
        return loadedCandidates.stream()
                .min(Comparator.comparing(UUID::toString))
                .orElse(null);
    }

    static CleanupAction cleanupAction(boolean completedAmbientHandoff, boolean boundToAnotherPlayer) {
        // Ownership is only released when the handoff completed or another player holds the
        // entity. Otherwise the owned entity is discarded.
        return completedAmbientHandoff || boundToAnotherPlayer
                ? CleanupAction.RELEASE_OWNERSHIP
                : CleanupAction.DISCARD_OWNED_ENTITY;
    }
}
