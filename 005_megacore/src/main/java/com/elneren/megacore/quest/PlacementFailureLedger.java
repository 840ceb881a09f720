/*
 * Keeps a failure count and a terminal flag for each placement key in a private NBT compound.
 * Callers read status, record failures, clear a key and take persistedCopy to save, and each write
 * replaces that key's whole entry. A safe failure raises the count, capped at
 * PlacementRecoveryPolicy.MAX_SAFE_FAILURES, and turns terminal on reaching it, while partial and
 * planning failures make the entry terminal at once.
 */
package com.elneren.megacore.quest;

import net.minecraft.nbt.CompoundTag;

final class PlacementFailureLedger {
    private static final String SAFE_FAILURES = "safe_failures";
    private static final String TERMINAL = "terminal";

    private final CompoundTag state;

    PlacementFailureLedger(CompoundTag state) {
        // Copying keeps later changes to the caller's tag out of the ledger, and persistedCopy
        // copies for the same reason in the other direction.
        this.state = state.copy();
    }

    FailureStatus status(String placementKey) {
        if (!state.contains(placementKey)) {
            return new FailureStatus(0, false);
        }
        CompoundTag encoded = state.getCompound(placementKey);
        // A negative stored count reads as 0, and missing fields read as 0 and false.
        return new FailureStatus(
                Math.max(0, encoded.getInt(SAFE_FAILURES)),
                encoded.getBoolean(TERMINAL));
    }

    FailureStatus recordSafeFailure(String placementKey) {
        FailureStatus previous = status(placementKey);
        // Once terminal, an entry stops changing; e.g. counts 0, 1, 2 become 1, 2, 3, and reaching
        // 3 sets terminal.
        if (previous.terminal()) {
            return previous;
        }
        int failures = PlacementRecoveryPolicy.afterSafeFailure(previous.safeFailures());
        FailureStatus updated = new FailureStatus(
                failures,
                failures >= PlacementRecoveryPolicy.MAX_SAFE_FAILURES);
        put(placementKey, updated);
        return updated;
    }

    FailureStatus recordPossiblyPartialFailure(String placementKey) {
        FailureStatus previous = status(placementKey);
        FailureStatus updated = new FailureStatus(previous.safeFailures(), true);
        put(placementKey, updated);
        return updated;
    }

    FailureStatus recordTerminalPlanningFailure(String placementKey) {
        FailureStatus previous = status(placementKey);
        FailureStatus updated = new FailureStatus(previous.safeFailures(), true);
        put(placementKey, updated);
        return updated;
    }

    /**
     * Removes only this placement key's failure history.
     */
    boolean clear(String placementKey) {
        if (!state.contains(placementKey)) {
            return false;
        }
        state.remove(placementKey);
        return true;
    }

    CompoundTag persistedCopy() {
        return state.copy();
    }

    private void put(String placementKey, FailureStatus status) {
        CompoundTag encoded = new CompoundTag();
        encoded.putInt(SAFE_FAILURES, status.safeFailures());
        encoded.putBoolean(TERMINAL, status.terminal());
        state.put(placementKey, encoded);
    }

    record FailureStatus(int safeFailures, boolean terminal) {
    }
}
