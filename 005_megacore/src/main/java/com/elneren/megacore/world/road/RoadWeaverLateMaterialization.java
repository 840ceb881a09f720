/*
 * Advances a road's chunk placement by one chunk per call, keeping its position and retry count in
 * a caller-owned Cursor between calls. Each call scans the chunk list round-robin from the cursor
 * and skips chunks that the completion predicate reports done. It then invalidates the chunk's
 * plan, tries to place its feature, and either records success through completeChunk or remembers
 * the chunk for a retry. The cursor holds an index into the list, so it relies on the same chunk
 * order across calls.
 */
package com.elneren.megacore.world.road;

import java.util.List;
import java.util.Objects;
import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

/**
 * Steps through a road's chunks one feature placement at a time, retrying a chunk whose
 * placement fails up to a fixed number of attempts.
 */
final class RoadWeaverLateMaterialization {
    static final int MAX_CHUNK_ATTEMPTS = 3;

    private RoadWeaverLateMaterialization() {}

    static Step attemptNext(
            List<Long> chunks,
            Cursor cursor,
            LongPredicate chunkComplete,
            LongConsumer invalidatePlan,
            LongPredicate placeFeature,
            LongConsumer completeChunk) {
        Objects.requireNonNull(chunks, "chunks");
        Objects.requireNonNull(cursor, "cursor");
        Objects.requireNonNull(chunkComplete, "chunkComplete");
        Objects.requireNonNull(invalidatePlan, "invalidatePlan");
        Objects.requireNonNull(placeFeature, "placeFeature");
        Objects.requireNonNull(completeChunk, "completeChunk");
        if (chunks.isEmpty()) {
            return Step.completed();
        }

        // floorMod keeps a stale or out-of-range index usable; for example, nextIndex 5 on a list
        // of 3 chunks starts the scan at index 2.
        int start = Math.floorMod(cursor.nextIndex, chunks.size());
        for (int offset = 0; offset < chunks.size(); offset++) {
            int index = (start + offset) % chunks.size();
            long chunk = Objects.requireNonNull(chunks.get(index), "chunk");
            if (chunkComplete.test(chunk)) {
                continue;
            }
            // The failure count carries over only while the same chunk is being retried; reaching
            // any other chunk starts its count at zero.
            if (!cursor.retrying || cursor.retryChunk != chunk) {
                cursor.failedAttempts = 0;
            }
            // Runs before every placement attempt, retries included.
            invalidatePlan.accept(chunk);
            if (!placeFeature.test(chunk)) {
                // Leaving nextIndex on the failed chunk makes the next call try it first. With
                // MAX_CHUNK_ATTEMPTS of 3, failures return RETRYABLE_EMPTY_PLAN at counts 1 and 2
                // and RETRIES_EXHAUSTED from 3 on, as the count keeps rising.
                cursor.nextIndex = index;
                cursor.retrying = true;
                cursor.retryChunk = chunk;
                cursor.failedAttempts++;
                Outcome outcome = cursor.failedAttempts >= MAX_CHUNK_ATTEMPTS
                        ? Outcome.RETRIES_EXHAUSTED
                        : Outcome.RETRYABLE_EMPTY_PLAN;
                return new Step(outcome, chunk, cursor.failedAttempts);
            }
            completeChunk.accept(chunk);
            // On success the cursor moves past this chunk and drops any retry state, and the
            // returned step reports zero failures.
            cursor.nextIndex = (index + 1) % chunks.size();
            cursor.clearRetry();
            return new Step(Outcome.PLACED, chunk, 0);
        }

        // Reached only when every chunk reports complete; the cursor goes back to index 0.
        cursor.reset();
        return Step.completed();
    }

    enum Outcome {
        ALL_CHUNKS_COMPLETE,
        PLACED,
        RETRYABLE_EMPTY_PLAN,
        RETRIES_EXHAUSTED
    }

    /**
     * For ALL_CHUNKS_COMPLETE, chunk and failedAttempts are both 0, so chunk only identifies a
     * chunk for the other outcomes.
     */
    record Step(Outcome outcome, long chunk, int failedAttempts) {
        Step {
            Objects.requireNonNull(outcome, "outcome");
            if (failedAttempts < 0) {
                throw new IllegalArgumentException("failedAttempts must not be negative");
            }
        }

        static Step completed() {
            return new Step(Outcome.ALL_CHUNKS_COMPLETE, 0L, 0);
        }

        boolean isAllChunksComplete() {
            return outcome == Outcome.ALL_CHUNKS_COMPLETE;
        }

        boolean featurePlaced() {
            return outcome == Outcome.PLACED;
        }

        boolean retriesExhausted() {
            return outcome == Outcome.RETRIES_EXHAUSTED;
        }
    }

    /**
     * Mutable per-road progress carried between attemptNext calls; retryChunk only matters while
     * retrying is true.
     */
    static final class Cursor {
        private int nextIndex;
        private boolean retrying;
        private long retryChunk;
        private int failedAttempts;

        private void clearRetry() {
            retrying = false;
            retryChunk = 0L;
            failedAttempts = 0;
        }

        void reset() {
            nextIndex = 0;
            clearRetry();
        }
    }
}
