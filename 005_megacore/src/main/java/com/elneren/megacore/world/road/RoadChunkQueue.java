/*
 * A deduplicating FIFO of chunks that may have road work. Each drain call materializes at most one
 * chunk.
 */
package com.elneren.megacore.world.road;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.world.level.ChunkPos;

final class RoadChunkQueue {
    private final ConcurrentLinkedQueue<ChunkPos> pending = new ConcurrentLinkedQueue<>();
    /**
     * Mirrors the contents of pending so that available() queues a chunk at most once.
     */
    private final Set<ChunkPos> enqueued = ConcurrentHashMap.newKeySet();

    void available(ChunkPos chunk) {
        if (enqueued.add(chunk)) pending.add(chunk);
    }

    void drain(Predicate<ChunkPos> loaded, Predicate<ChunkPos> hasWork,
            BiConsumer<ChunkPos, Long> materialize, long deadlineNanos) {
        int inspected = 0;
        // Inspects at most 8 chunks. An unloaded or idle chunk is dropped and not requeued, so it
        // needs another available() call to return.
        while (inspected < 8 && System.nanoTime() < deadlineNanos) {
            ChunkPos chunk = pending.poll();
            if (chunk == null) break;
            // Removed from the set before materializing so that the requeue below can add the
            // chunk back to the tail.
            enqueued.remove(chunk);
            if (!loaded.test(chunk) || !hasWork.test(chunk)) { inspected++; continue; }
            materialize.accept(chunk, deadlineNanos);
            if (hasWork.test(chunk)) available(chunk);
            // Stops after one materialization even when time remains.
            break;
        }
    }
}
