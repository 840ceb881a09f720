/*
 * Runs one placement generation as a strict cycle: requestNext issues a token, accept moves it to
 * retained, and completeCurrent finishes the chunk and frees the ledger for the next one.
 * nextChunk advances only on completion, so at most one chunk is ever in flight, until complete()
 * reports that all totalChunks are done. close() ends the ledger and moves retained footprint
 * tickets to released. All counters and high-water marks are exposed together through snapshot().
 */
package com.elneren.megacataclysm.quest;

/**
 * Tracks chunk-by-chunk placement for one generation, with at most one
 * outstanding request that must be accepted and completed before the next.
 */
final class BoundedPlacementLedger {
    private final long generation;
    private final int totalChunks;
    private int nextChunk;
    private int issued;
    private int accepted;
    private int placed;
    private int released;
    private int maximumPending;
    private int maximumRetained;
    private int retainedFootprintTickets;
    private int releasedFootprintTickets;
    private int maximumHeldChunks;
    /**
     * -1 whenever no request is outstanding, including after completion and close.
     */
    private long currentToken = -1L;
    private Phase phase = Phase.IDLE;
    private boolean closed;

    /**
     * Generation and chunk count must each be at least 1, otherwise the constructor throws.
     */
    BoundedPlacementLedger(long generation, int totalChunks) {
        if (generation < 1L || totalChunks < 1) {
            throw new IllegalArgumentException("Placement generation and chunk count must be positive");
        }
        this.generation = generation;
        this.totalChunks = totalChunks;
    }

    /**
     * Throws if the ledger is closed or every chunk is done. Token = generation × 1,000,000 +
     * chunk, so generation 3, chunk 7 gives 3,000,007; the exact-math calls throw
     * ArithmeticException on overflow.
     */
    long requestNext() {
        requireOpen();
        if (nextChunk >= totalChunks) throw new IllegalStateException("All placement chunks are already complete");
        if (phase != Phase.IDLE) {
            // An outstanding request is reused until it completes.
            return currentToken;
        }
        currentToken = Math.addExact(Math.multiplyExact(generation, 1_000_000L), (long) nextChunk);
        phase = Phase.WAITING;
        issued++;
        maximumPending = Math.max(maximumPending, 1);
        // Includes the chunk just requested on top of the footprint tickets already held.
        maximumHeldChunks = Math.max(maximumHeldChunks, retainedFootprintTickets + 1);
        return currentToken;
    }

    /**
     * Returns false instead of throwing when the ledger is closed, nothing is waiting, or the
     * token does not match, so a repeated accept is refused.
     */
    boolean accept(long token) {
        if (closed || phase != Phase.WAITING || token != currentToken) return false;
        phase = Phase.RETAINED;
        accepted++;
        maximumRetained = Math.max(maximumRetained, 1);
        return true;
    }

    /**
     * Throws unless this token was accepted and is still current. Each completion adds one
     * footprint ticket that stays retained until close.
     */
    void completeCurrent(long token) {
        requireToken(token, Phase.RETAINED);
        placed++;
        released++;
        retainedFootprintTickets++;
        maximumHeldChunks = Math.max(maximumHeldChunks, retainedFootprintTickets);
        nextChunk++;
        phase = Phase.IDLE;
        currentToken = -1L;
    }

    /**
     * Safe to call more than once; a request still waiting or retained counts as released.
     * Afterwards requestNext and completeCurrent throw and accept returns false.
     */
    void close() {
        if (closed) return;
        if (phase != Phase.IDLE) released++;
        // All retained footprint tickets are counted as released when the ledger closes.
        releasedFootprintTickets += retainedFootprintTickets;
        retainedFootprintTickets = 0;
        phase = Phase.IDLE;
        currentToken = -1L;
        closed = true;
    }

    /**
     * True once every chunk is completed, whether or not the ledger has been closed.
     */
    boolean complete() { return nextChunk == totalChunks; }

    boolean closed() { return closed; }

    int nextChunk() { return nextChunk; }

    long currentToken() { return currentToken; }

    /**
     * Pending and retained counts are derived from the phase, so each is 0 or 1.
     */
    Snapshot snapshot() {
        return new Snapshot(generation, totalChunks, issued, accepted, placed, released,
            phase == Phase.WAITING ? 1 : 0, phase == Phase.RETAINED ? 1 : 0,
            maximumPending, maximumRetained, retainedFootprintTickets, releasedFootprintTickets,
            maximumHeldChunks, closed, complete());
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Placement ledger is closed");
    }

    private void requireToken(long token, Phase expected) {
        requireOpen();
        if (phase != expected || token != currentToken) {
            throw new IllegalStateException("Stale or out-of-order placement completion");
        }
    }

    private enum Phase { IDLE, WAITING, RETAINED }

    record Snapshot(long generation, int totalChunks, int issued, int accepted, int placed, int released,
                    int pendingFutures, int retainedChunks, int maximumPendingFutures,
                    int maximumRetainedChunks, int retainedFootprintTickets, int releasedFootprintTickets,
                    int maximumHeldChunks, boolean closed, boolean complete) {}
}
