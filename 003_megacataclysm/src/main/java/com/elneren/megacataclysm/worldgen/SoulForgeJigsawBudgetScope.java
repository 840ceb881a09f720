/*
 * Enforces per-thread piece budgets during one jigsaw assembly. `enter` installs a `State`, and
 * the assembly calls the two `before…Added` hooks with the current count before each addition. The
 * hooks throw `BudgetExceededException` at the cap and otherwise record a peak. The returned
 * `Scope` reports those peaks through `usage` and must be closed on the same thread to uninstall
 * the state.
 */
package com.elneren.megacataclysm.worldgen;

/**
 * Per-thread caps on the number of jigsaw pieces and pending pieces, recording the highest counts
 * observed while the scope is open.
 */
public final class SoulForgeJigsawBudgetScope {
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    private SoulForgeJigsawBudgetScope() {
    }

    public static Scope enter(int maximumPieces, int maximumPendingPieces) {
        // Zero or negative caps are rejected, and so is a second scope on a thread that already
        // has one.
        if (maximumPieces < 1 || maximumPendingPieces < 1) {
            throw new IllegalArgumentException("Soul Forge jigsaw budgets must be positive");
        }
        if (CURRENT.get() != null) {
            throw new IllegalStateException("Soul Forge jigsaw budget scope cannot be nested");
        }
        State state = new State(maximumPieces, maximumPendingPieces);
        CURRENT.set(state);
        return new Scope(state);
    }

    public static void beforePieceAdded(int currentPieces) {
        State state = CURRENT.get();
        // Outside a scope the hook does nothing, so the same assembly code runs unbudgeted.
        if (state == null) {
            return;
        }
        // Passing the check means the count before the addition is below the cap, so the total
        // never exceeds it. With a cap of 3, a count of 2 passes and records 3, while a count of 3
        // throws.
        if (currentPieces >= state.maximumPieces) {
            throw new BudgetExceededException("Soul Forge jigsaw piece budget exceeded: maximum="
                    + state.maximumPieces);
        }
        // Records the count as it will be after the addition.
        state.maximumObservedPieces = Math.max(
                state.maximumObservedPieces,
                currentPieces + 1);
    }

    public static void beforePendingPieceAdded(int currentPendingPieces) {
        State state = CURRENT.get();
        if (state == null) {
            return;
        }
        // Uses the same rule as the piece cap, applied to the pending queue.
        if (currentPendingPieces >= state.maximumPendingPieces) {
            throw new BudgetExceededException("Soul Forge jigsaw pending-piece budget exceeded: maximum="
                    + state.maximumPendingPieces);
        }
        state.maximumObservedPendingPieces = Math.max(
                state.maximumObservedPendingPieces,
                currentPendingPieces + 1);
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    public static final class Scope implements AutoCloseable {
        private final State state;
        private boolean closed;

        private Scope(State state) {
            this.state = state;
        }

        /**
         * Reads the peaks stored in this scope's own state, so they stay available after `close`.
         */
        public Usage usage() {
            return new Usage(state.maximumObservedPieces, state.maximumObservedPendingPieces);
        }

        @Override
        public void close() {
            if (closed) {
                throw new IllegalStateException("Soul Forge jigsaw budget scope was closed twice");
            }
            // Another state is installed on this thread, or none at all, for example after a close
            // on a different thread. The slot is cleared before throwing.
            if (CURRENT.get() != state) {
                CURRENT.remove();
                throw new IllegalStateException("Soul Forge jigsaw budget scope ownership was lost");
            }
            closed = true;
            CURRENT.remove();
        }
    }

    /**
     * Extends `IllegalStateException`, so handlers for that type also catch a budget overrun.
     */
    public static final class BudgetExceededException extends IllegalStateException {
        private BudgetExceededException(String message) {
            super(message);
        }
    }

    public record Usage(int maximumPieces, int maximumPendingPieces) {
    }

    /**
     * The observed peaks start at zero and only grow while the scope is open.
     */
    private static final class State {
        private final int maximumPieces;
        private final int maximumPendingPieces;
        private int maximumObservedPieces;
        private int maximumObservedPendingPieces;

        private State(int maximumPieces, int maximumPendingPieces) {
            this.maximumPieces = maximumPieces;
            this.maximumPendingPieces = maximumPendingPieces;
        }
    }
}
