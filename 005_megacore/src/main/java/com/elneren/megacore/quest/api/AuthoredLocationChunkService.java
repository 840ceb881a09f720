/*
 * Preloads lists of chunks on the server thread, one chunk at a time per server, and holds them
 * with region tickets. preload registers a request with a per-server Scheduler that wraps the
 * chunk load policy. tick pumps the scheduler, which tickets the claimed chunk, requests it at
 * FULL status, and hops back to the server thread in completeChunk to record the result and free
 * the slot. Pumping waits until the overworld's difficulty selection is confirmed and that check
 * has lifted the scheduler's barrier. release and reset remove tickets and complete futures with
 * empty lists. Retention handles ticket single chunks up to a budget.
 */
package com.elneren.megacore.quest.api;

import com.elneren.megacore.world.CampaignDifficultyData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class AuthoredLocationChunkService {
    /**
     * One ticket type serves both preloads and retention; the UUID value keeps their tickets
     * apart. The comparator orders tickets of this type by the UUID's string form.
     */
    private static final TicketType<UUID> AUTHORED_LOCATION_PRELOAD_TICKET = TicketType.create(
            "megacore_authored_location_preload",
            Comparator.comparing(UUID::toString));
    /**
     * Weak keys let a discarded server be collected with its scheduler; every access locks the
     * map.
     */
    private static final Map<MinecraftServer, Scheduler> SCHEDULERS = new WeakHashMap<>();

    private AuthoredLocationChunkService() {
    }

    /**
     * Duplicate positions are removed, keeping first occurrences, before the empty check. The
     * future completes with the loaded chunks in load order. It completes with an empty list on
     * release or when a chunk comes back without a LevelChunk, and exceptionally on a load
     * failure. Tickets stay in place after completion until release is called.
     */
    public static PreloadHandle preload(ServerLevel level, List<ChunkPos> requestedChunks) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Authored location preload must be requested on the server thread");
        }
        List<ChunkPos> chunks = requestedChunks.stream().distinct().toList();
        if (chunks.isEmpty()) {
            throw new IllegalArgumentException("Authored location preload requires at least one chunk");
        }
        UUID ticketId = UUID.randomUUID();
        CompletableFuture<List<LevelChunk>> future = new CompletableFuture<>();
        PreloadHandle handle = new PreloadHandle(ticketId, chunks, future);
        MinecraftServer server = level.getServer();
        Scheduler scheduler = scheduler(server);
        // The barrier acts as a latch: once set, a later false check does not clear it.
        scheduler.setupBarrierReleased |= initialSetupComplete(server);
        scheduler.submit(level, handle);
        return handle;
    }

    /**
     * Lifts the barrier only on an existing scheduler; without one, the next preload performs the
     * same check itself.
     */
    public static void resumeAfterInitialSetup(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Authored location scheduler must resume on the server thread");
        }
        Scheduler scheduler = schedulerIfPresent(server);
        if (scheduler != null && initialSetupComplete(server)) {
            scheduler.setupBarrierReleased = true;
        }
    }

    public static void tick(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Authored location scheduler must tick on the server thread");
        }
        Scheduler scheduler = schedulerIfPresent(server);
        if (scheduler != null) pump(server, scheduler);
    }

    /**
     * Without a known request, tickets are removed for every chunk in the handle, and completing
     * an already-done future has no effect. With a request, only the chunks actually ticketed are
     * untracked, and queued chunks are cancelled.
     */
    public static void release(ServerLevel level, PreloadHandle handle) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Authored location tickets must be released on the server thread");
        }
        MinecraftServer server = level.getServer();
        Scheduler scheduler = schedulerIfPresent(server);
        PreloadRequest request = scheduler == null ? null : scheduler.requests.get(handle.ticketId());
        if (request == null) {
            removeTickets(level, handle.ticketId(), handle.chunks());
            handle.future().complete(List.of());
            return;
        }
        request.released = true;
        scheduler.policy.cancel(handle.ticketId());
        removeTickets(request.level, handle.ticketId(), request.ticketedChunks);
        request.ticketedChunks.clear();
        handle.future().complete(List.of());
        // A request whose chunk is still loading stays mapped so completeChunk can find it, free
        // the policy slot and remove it then.
        if (!scheduler.policy.isActive(handle.ticketId())) scheduler.requests.remove(handle.ticketId());
        discardIdleScheduler(server, scheduler);
    }

    /**
     * The scheduler is detached first, so new preloads get a fresh scheduler. Loads still in
     * flight finish against the detached one, find no request and return.
     */
    public static void reset(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Authored location scheduler reset must run on the server thread");
        }
        Scheduler scheduler;
        synchronized (SCHEDULERS) {
            scheduler = SCHEDULERS.remove(server);
        }
        if (scheduler == null) return;
        for (PreloadRequest request : List.copyOf(scheduler.requests.values())) {
            request.released = true;
            removeTickets(request.level, request.handle.ticketId(), request.ticketedChunks);
            request.ticketedChunks.clear();
            request.handle.future().complete(List.of());
        }
        scheduler.requests.clear();
        scheduler.policy.reset();
    }

    /**
     * The loop only continues past a claim whose request is gone or released. That claim already
     * used this tick in claimNext, so the next pass gets nothing and the following chunk waits for
     * a later tick.
     */
    private static void pump(MinecraftServer server, Scheduler scheduler) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Authored location scheduler must run on the server thread");
        }
        if (!scheduler.setupBarrierReleased || !initialSetupComplete(server)) {
            return;
        }
        long currentTick = server.getTickCount();
        while (true) {
            AuthoredLocationChunkLoadPolicy.Claim<ChunkPos> claim =
                    scheduler.policy.claimNext(currentTick).orElse(null);
            if (claim == null) {
                discardIdleScheduler(server, scheduler);
                return;
            }
            PreloadRequest request = scheduler.requests.get(claim.requestId());
            if (request == null || request.released) {
                scheduler.policy.cancel(claim.requestId());
                // Cancelling before completing makes complete answer CANCELLED and drop the
                // pending entry, which frees the slot.
                scheduler.policy.complete(claim.requestId());
                continue;
            }
            // The ticket is added before the load so the chunk stays loaded afterwards. Recording
            // it lets release remove exactly the tickets that were added.
            request.level.getChunkSource().addRegionTicket(AUTHORED_LOCATION_PRELOAD_TICKET,
                    claim.chunk(), 0, claim.requestId());
            request.ticketedChunks.add(claim.chunk());
            // supplyAsync without an executor calls getChunkFuture from the common ForkJoin pool;
            // thenCompose flattens the nested future into the chunk result.
            CompletableFuture<ChunkResult<ChunkAccess>> chunkFuture =
                    CompletableFuture.<CompletableFuture<ChunkResult<ChunkAccess>>>supplyAsync(() ->
                                    request.level.getChunkSource()
                                            .getChunkFuture(claim.chunk().x, claim.chunk().z,
                                                    ChunkStatus.FULL, true))
                            .thenCompose(future -> future);
            // whenComplete runs on whichever thread finishes the load; server.execute moves
            // completion back to the server thread, where completeChunk checks it.
            chunkFuture.whenComplete((result, failure) -> server.execute(() ->
                    completeChunk(server, scheduler, claim, result, failure)));
            // Only one chunk is requested per pump; the next claim needs this completion and a
            // later tick.
            return;
        }
    }

    /**
     * Runs once per claimed chunk. For a known request it always calls policy.complete first, so
     * the slot is freed before any outcome is handled.
     */
    private static void completeChunk(
            MinecraftServer server,
            Scheduler scheduler,
            AuthoredLocationChunkLoadPolicy.Claim<ChunkPos> claim,
            ChunkResult<ChunkAccess> result,
            Throwable failure) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Authored location completion must run on the server thread");
        }
        PreloadRequest request = scheduler.requests.get(claim.requestId());
        if (request == null) return;
        AuthoredLocationChunkLoadPolicy.Completion completion = scheduler.policy.complete(claim.requestId());
        // release or reset has already completed the future and removed the tickets; only the map
        // entry is left to drop.
        if (request.released || completion == AuthoredLocationChunkLoadPolicy.Completion.CANCELLED) {
            scheduler.requests.remove(claim.requestId());
            return;
        }
        if (failure != null) {
            // After a MORE completion this removes the re-queued remainder. The request stays
            // mapped with its tickets until release.
            scheduler.policy.cancel(claim.requestId());
            request.handle.future().completeExceptionally(failure);
            return;
        }
        // A missing result, or one that is not a LevelChunk, falls through to cancel the remaining
        // chunks and complete with an empty list.
        ChunkAccess access = result == null ? null : result.orElse(null);
        if (access instanceof LevelChunk loadedChunk) {
            request.loadedChunks.add(loadedChunk);
            // Only the last chunk's completion is FINISHED. Example: with three chunks, the first
            // two return MORE and leave the future pending; the third completes it with all three
            // chunks.
            if (completion == AuthoredLocationChunkLoadPolicy.Completion.FINISHED) {
                request.handle.future().complete(List.copyOf(request.loadedChunks));
            }
            return;
        }
        scheduler.policy.cancel(claim.requestId());
        request.handle.future().complete(List.of());
    }

    private static Scheduler scheduler(MinecraftServer server) {
        synchronized (SCHEDULERS) {
            return SCHEDULERS.computeIfAbsent(server, ignored -> new Scheduler());
        }
    }

    /**
     * True once the difficulty selection stored for the overworld is confirmed.
     */
    private static boolean initialSetupComplete(MinecraftServer server) {
        return CampaignDifficultyData.get(server.overworld()).selectionConfirmed();
    }

    private static Scheduler schedulerIfPresent(MinecraftServer server) {
        synchronized (SCHEDULERS) {
            return SCHEDULERS.get(server);
        }
    }

    /**
     * The two-argument remove drops the entry only if it still maps to this scheduler, so a
     * replacement made after a reset survives. A discarded scheduler takes its barrier latch with
     * it.
     */
    private static void discardIdleScheduler(MinecraftServer server, Scheduler scheduler) {
        if (scheduler.policy.isIdle() && scheduler.requests.isEmpty()) {
            synchronized (SCHEDULERS) {
                SCHEDULERS.remove(server, scheduler);
            }
        }
    }

    /**
     * Uses the same type, radius and UUID as the matching addRegionTicket call.
     */
    private static void removeTickets(ServerLevel level, UUID ticketId, List<ChunkPos> chunks) {
        for (ChunkPos chunk : chunks) {
            level.getChunkSource().removeRegionTicket(AUTHORED_LOCATION_PRELOAD_TICKET, chunk, 0, ticketId);
        }
    }

    /**
     * The budget is checked in the RetentionHandle constructor. The fresh UUID keeps these tickets
     * apart from every preload's tickets.
     */
    public static RetentionHandle beginRetention(int maximumChunks) {
        return new RetentionHandle(UUID.randomUUID(), maximumChunks);
    }

    /**
     * A ticket is added only when the chunk is newly retained, so repeats add nothing. Going over
     * budget or retaining after releaseRetention throws before any ticket is added.
     */
    public static void retain(ServerLevel level, RetentionHandle handle, ChunkPos chunk) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Authored location retention must run on the server thread");
        }
        if (handle.retention.retain(chunk)) {
            level.getChunkSource().addRegionTicket(AUTHORED_LOCATION_PRELOAD_TICKET,
                    chunk, 0, handle.ticketId);
        }
    }

    /**
     * Removes one ticket per retained chunk; the retention then closes, so a second call removes
     * nothing.
     */
    public static void releaseRetention(ServerLevel level, RetentionHandle handle) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Authored location retention release must run on the server thread");
        }
        handle.retention.releaseAll(chunk -> level.getChunkSource().removeRegionTicket(
                AUTHORED_LOCATION_PRELOAD_TICKET, chunk, 0, handle.ticketId));
    }

    /**
     * ticketId is the policy request id, the key in Scheduler.requests and the value on each of
     * the request's tickets.
     */
    public record PreloadHandle(
            UUID ticketId,
            List<ChunkPos> chunks,
            CompletableFuture<List<LevelChunk>> future) {
    }

    private static final class Scheduler {
        private final AuthoredLocationChunkLoadPolicy.State<ChunkPos> policy =
                new AuthoredLocationChunkLoadPolicy.State<>();
        private final Map<UUID, PreloadRequest> requests = new HashMap<>();
        /**
         * Set once the difficulty selection check succeeds during a preload or
         * resumeAfterInitialSetup; pump does nothing until then.
         */
        private boolean setupBarrierReleased;

        /**
         * The policy is called first, so an empty or duplicate submission throws before a request
         * is recorded.
         */
        private void submit(ServerLevel level, PreloadHandle handle) {
            policy.submit(handle.ticketId(), handle.chunks());
            requests.put(handle.ticketId(), new PreloadRequest(level, handle));
        }
    }

    private static final class PreloadRequest {
        private final ServerLevel level;
        private final PreloadHandle handle;
        /**
         * Chunks that received a ticket, in claim order; cleared once their tickets are removed.
         */
        private final List<ChunkPos> ticketedChunks = new ArrayList<>();
        private final List<LevelChunk> loadedChunks = new ArrayList<>();
        /**
         * Set by release and reset so a load still in flight is discarded in completeChunk.
         */
        private boolean released;

        private PreloadRequest(ServerLevel level, PreloadHandle handle) {
            this.level = level;
            this.handle = handle;
        }
    }

    public static final class RetentionHandle {
        private final UUID ticketId;
        private final BoundedChunkRetention<ChunkPos> retention;

        private RetentionHandle(UUID ticketId, int maximumChunks) {
            if (maximumChunks < 1) {
                throw new IllegalArgumentException("Authored location retention budget must be positive");
            }
            this.ticketId = ticketId;
            this.retention = new BoundedChunkRetention<>(maximumChunks);
        }

        public int retainedChunkCount() {
            return retention.size();
        }

        public int maximumChunkCount() {
            return retention.maximum();
        }
    }
}
