/*
 * Queues staged chunk requests and hands out chunks one at a time, rotating between requests.
 * submit stores a request's chunks in pending and appends its id to ready. claimNext takes the id
 * at the head of ready and pops one chunk into the single active claim. complete frees the slot
 * and, if chunks remain, re-queues the id at the tail, so requests interleave chunk by chunk.
 * cancel drops queued work at once, but for the active request it only marks it, and the later
 * complete reports CANCELLED. Every claim must be completed before another is handed out.
 */
package com.elneren.megacore.quest.api;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class AuthoredLocationChunkLoadPolicy {
    /**
     * Matches the single active slot in State: inFlightChunkCount only ever reports 0 or 1.
     */
    public static final int MAX_IN_FLIGHT_CHUNKS = 1;

    private AuthoredLocationChunkLoadPolicy() {
    }

    public static final class State<T> {
        /**
         * Remaining chunks per request id. An entry can hold an empty deque between the claim of
         * its last chunk and the complete call that removes it.
         */
        private final Map<UUID, ArrayDeque<T>> pending = new LinkedHashMap<>();
        /**
         * Order in which requests get their next turn. An id leaves on claim and returns on a MORE
         * completion, so it is never queued twice.
         */
        private final ArrayDeque<UUID> ready = new ArrayDeque<>();
        /**
         * Ids cancelled while their chunk was claimed; complete consumes the mark and answers
         * CANCELLED instead of re-queueing.
         */
        private final Set<UUID> cancelledWhileActive = new HashSet<>();
        private Claim<T> active;
        /**
         * Starts at Long.MIN_VALUE so the first tick-gated claim is not blocked by a previous
         * tick.
         */
        private long lastClaimTick = Long.MIN_VALUE;

        /**
         * The chunks are copied into a fresh deque. An id is a duplicate only while it is pending
         * or active, so an id can be reused once its request has finished or been cancelled and
         * completed.
         */
        public void submit(UUID requestId, List<T> chunks) {
            if (chunks.isEmpty()) throw new IllegalArgumentException("A staged chunk request cannot be empty");
            if (pending.containsKey(requestId)
                    || active != null && active.requestId().equals(requestId)) {
                throw new IllegalArgumentException("Duplicate staged chunk request " + requestId);
            }
            pending.put(requestId, new ArrayDeque<>(chunks));
            ready.addLast(requestId);
        }

        /**
         * Returns empty while a claim is outstanding. Ids whose pending entry was removed or
         * drained are dropped as they are met. Example: A=[a1,a2] and B=[b1] submitted in that
         * order give the claims a1, b1, a2, because completing a1 puts A behind B.
         */
        public Optional<Claim<T>> claimNext() {
            if (active != null) return Optional.empty();
            while (!ready.isEmpty()) {
                UUID requestId = ready.removeFirst();
                ArrayDeque<T> chunks = pending.get(requestId);
                if (chunks == null || chunks.isEmpty()) {
                    pending.remove(requestId);
                    continue;
                }
                active = new Claim<>(requestId, chunks.removeFirst());
                return Optional.of(active);
            }
            return Optional.empty();
        }

        /**
         * Allows at most one successful claim per serverTick value. An empty result does not
         * record the tick, so a later call on the same tick can still claim.
         */
        public Optional<Claim<T>> claimNext(long serverTick) {
            if (lastClaimTick == serverTick) return Optional.empty();
            Optional<Claim<T>> claim = claimNext();
            if (claim.isPresent()) lastClaimTick = serverTick;
            return claim;
        }

        /**
         * Only the active id may complete; any other id throws and leaves the slot held. The
         * outcome is CANCELLED if cancel hit during flight, FINISHED with the pending entry
         * removed when no chunks remain, and otherwise MORE with the id appended to ready.
         */
        public Completion complete(UUID requestId) {
            if (active == null || !active.requestId().equals(requestId)) {
                throw new IllegalStateException("Completed chunk does not own the active slot: " + requestId);
            }
            active = null;
            if (cancelledWhileActive.remove(requestId)) {
                pending.remove(requestId);
                return Completion.CANCELLED;
            }
            ArrayDeque<T> chunks = pending.get(requestId);
            if (chunks == null || chunks.isEmpty()) {
                pending.remove(requestId);
                return Completion.FINISHED;
            }
            ready.addLast(requestId);
            return Completion.MORE;
        }

        /**
         * Unknown ids are ignored. The active slot is not freed here, so complete must still be
         * called for a claimed chunk.
         */
        public void cancel(UUID requestId) {
            ready.removeIf(requestId::equals);
            pending.remove(requestId);
            if (active != null && active.requestId().equals(requestId)) {
                cancelledWhileActive.add(requestId);
            }
        }

        public boolean isActive(UUID requestId) {
            return active != null && active.requestId().equals(requestId);
        }

        public int inFlightChunkCount() {
            return active == null ? 0 : 1;
        }

        public boolean isIdle() {
            return active == null && ready.isEmpty() && pending.isEmpty();
        }

        /**
         * The active claim is dropped as well, so a complete call for a claim made before the
         * reset throws.
         */
        public void reset() {
            active = null;
            ready.clear();
            pending.clear();
            cancelledWhileActive.clear();
            lastClaimTick = Long.MIN_VALUE;
        }
    }

    public record Claim<T>(UUID requestId, T chunk) {
    }

    public enum Completion {
        MORE,
        FINISHED,
        CANCELLED
    }
}
