/*
 * Turns the planning request flag and the state of the planning future into one of four actions,
 * using isDone so the caller never waits.
 */
package com.elneren.megamining.mine;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

/** Decides the next bootstrap planning step without blocking on the planning future. */
final class MineBootstrapProgress {
    private MineBootstrapProgress() {}

    enum Action {
        UNNEEDED,
        START,
        WAIT,
        COMPLETE
    }

    /**
     * An unrequested bootstrap returns UNNEEDED even when a future exists. A future that completed
     * exceptionally or was cancelled also counts as done.
     */
    static Action next(boolean requested, @Nullable CompletableFuture<?> planning) {
        if (!requested) {
            return Action.UNNEEDED;
        }
        if (planning == null) {
            return Action.START;
        }
        return planning.isDone() ? Action.COMPLETE : Action.WAIT;
    }
}
