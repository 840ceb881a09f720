/*
 * Runs bounded searches for the nearest naturally generated structure from a structure tag, one
 * small step at a time on the server thread. A request stores a search record in
 * NaturalStructureSearchData and registers a RuntimeSearch in the static ACTIVE map, and tick then
 * advances active searches round-robin within a per-tick step and time budget. Each search turns
 * the tag's random-spread placements into lanes and walks each lane's placement regions around the
 * origin to collect candidate chunks. It then loads candidates nearest-first to the
 * structure-starts stage and checks each for a valid start, writing FOUND or NOT_FOUND back into
 * the shared record that request reads. ACTIVE and roundRobinStart are unsynchronized static
 * state, and every public entry point except suspend and reset checks for the server thread.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Bounded, incremental Minecraft-native structure search on the normal server chunk scheduler. */
public final class NaturalStructureSearchService {
    /**
     * Owner id for shared quest routes; questRequestValidity treats it as always active and never
     * looks up a player for it.
     */
    private static final UUID SHARED_OWNER = new UUID(0L, 0L);
    /**
     * Runtime searches keyed by request id. Insertion order keeps tick's snapshot order stable
     * between ticks so the round-robin offset stays meaningful.
     */
    private static final Map<String, RuntimeSearch> ACTIVE = new LinkedHashMap<>();
    /**
     * Where the next tick starts in the snapshot of ACTIVE keys; it is reduced modulo the current
     * count at use because entries come and go.
     */
    private static int roundRobinStart;

    private NaturalStructureSearchService() {
    }

    /**
     * Request ids have the form kind|questId|ownerUuid; questRequestValidity splits them back
     * apart with a limit of three parts.
     */
    public static String questRouteRequestId(ResourceLocation questId, UUID ownerId) {
        return "quest_route|" + questId + '|' + ownerId;
    }

    public static String sharedQuestRouteRequestId(ResourceLocation questId) {
        return questRouteRequestId(questId, SHARED_OWNER);
    }

    public static String lootAnchorRequestId(ResourceLocation questId, UUID ownerId) {
        return "loot_anchor|" + questId + '|' + ownerId;
    }

    /**
     * Replaces the stored search whenever the origin differs from the stored one.
     */
    public static SearchResult request(ServerLevel level, String requestId, ResourceLocation structureTag,
            BlockPos origin, int radiusChunks) {
        return request(level, requestId, structureTag, origin, radiusChunks, true);
    }

    /**
     * Keeps an existing matching search even if the suggested origin moved, so progress is not
     * thrown away; the origin is only used when a new record has to be created.
     */
    public static SearchResult requestKeepingOrigin(ServerLevel level, String requestId,
            ResourceLocation structureTag, BlockPos suggestedOrigin, int radiusChunks) {
        return request(level, requestId, structureTag, suggestedOrigin, radiusChunks, false);
    }

    /**
     * Reuses the persisted record when dimension, tag and bounded radius match, and also the
     * origin when replaceWhenOriginChanges is set; otherwise it overwrites the record with a fresh
     * PENDING one. A pending record with no runtime, for example after a restart, gets one here,
     * so a repeated request resumes it.
     */
    private static SearchResult request(ServerLevel level, String requestId,
            ResourceLocation structureTag, BlockPos origin, int radiusChunks,
            boolean replaceWhenOriginChanges) {
        requireServerThread(level);
        // Radius zero or negative becomes 1, and the stored record is compared against this
        // bounded value, so a request for 0 matches a record of 1.
        int boundedRadius = Math.max(1, radiusChunks);
        NaturalStructureSearchData data = NaturalStructureSearchData.get(level);
        NaturalStructureSearchData.SearchRecord record = data.get(requestId);
        boolean sameRequest = record != null
                && record.dimension.equals(level.dimension().location())
                && record.structureTag.equals(structureTag)
                && record.radiusChunks == boundedRadius
                && (!replaceWhenOriginChanges || record.origin.equals(origin));
        if (!sameRequest) {
            // Drops the old runtime first, since it still holds the old record object and would
            // otherwise keep stepping and writing into it.
            suspend(requestId);
            record = new NaturalStructureSearchData.SearchRecord(
                    level.dimension().location(), structureTag, origin, boundedRadius);
            data.put(requestId, record);
        }
        if (record.status == NaturalStructureSearchData.SearchStatus.PENDING) {
            var currentRecord = record;
            // computeIfAbsent leaves a running search untouched, so callers may repeat the request
            // every tick without restarting enumeration.
            ACTIVE.computeIfAbsent(requestId, ignored -> new RuntimeSearch(requestId, currentRecord));
        }
        return result(record);
    }

    /**
     * Works through a snapshot of ACTIVE keys starting at the rotating offset, and can visit one
     * request several times. It stops after MAX_STEPS_PER_TICK completed steps or the nanosecond
     * budget. Example: three searches with offset 1 run 1,2,0,1,2,0,1,2 and the next tick starts
     * at (1+8)%3 = 0.
     */
    public static void tick(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Natural structure searches must tick on the server thread");
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        long started = System.nanoTime();
        int completedSteps = 0;
        List<String> requestIds = new ArrayList<>(ACTIVE.keySet());
        int count = requestIds.size();
        int offset = Math.floorMod(roundRobinStart, count);
        int attempts = 0;
        while (attempts < count * NaturalStructureSearchTickPolicy.MAX_STEPS_PER_TICK
                && NaturalStructureSearchTickPolicy.mayContinue(completedSteps,
                System.nanoTime() - started)) {
            String requestId = requestIds.get((offset + attempts) % count);
            // advance can remove entries mid-loop; a removed one uses up an attempt but not a
            // step.
            RuntimeSearch runtime = ACTIVE.get(requestId);
            if (runtime != null) {
                advance(server, runtime);
                completedSteps++;
            }
            attempts++;
        }
        // Math.max(1, attempts) moves the start forward even when the time budget stopped the loop
        // before any attempt, so one slow search cannot always go first.
        roundRobinStart = count == 0 ? 0 : (offset + Math.max(1, attempts)) % count;
    }

    /**
     * Removes both runtime and persisted record, so the next request for this id starts from
     * scratch.
     */
    public static void cancel(ServerLevel level, String requestId) {
        requireServerThread(level);
        suspend(requestId);
        NaturalStructureSearchData.get(level).remove(requestId);
    }

    /**
     * Converts an unusable terminal success back into resumable work. The persisted endpoints and cursor
     * remain available so recovery can never jump outside the original bounded search area.
     */
    public static boolean continueAfterRejectedResult(ServerLevel level, String requestId) {
        // The new runtime rehydrates the remaining persisted candidates and then continues where
        // the record's cursor and lane index left off.
        requireServerThread(level);
        NaturalStructureSearchData data = NaturalStructureSearchData.get(level);
        NaturalStructureSearchData.SearchRecord record = data.get(requestId);
        if (!continueAfterRejectedResult(record)) {
            return false;
        }
        data.changed();
        ACTIVE.computeIfAbsent(requestId, ignored -> new RuntimeSearch(requestId, record));
        return true;
    }

    /**
     * Only a FOUND record is reopened. Enumeration progress, the counters and the unchecked
     * candidates are kept, and the found candidate was already removed in completeCandidate, so
     * the next inspection is a different chunk.
     */
    static boolean continueAfterRejectedResult(NaturalStructureSearchData.SearchRecord record) {
        if (record == null || record.status != NaturalStructureSearchData.SearchStatus.FOUND) {
            return false;
        }
        record.status = NaturalStructureSearchData.SearchStatus.PENDING;
        record.result = null;
        record.failure = "";
        return true;
    }

    /**
     * Stops runtime work only; the record stays PENDING, so a later request or
     * continueAfterRejectedResult recreates the runtime.
     */
    public static void suspend(String requestId) {
        RuntimeSearch runtime = ACTIVE.remove(requestId);
        if (runtime != null && runtime.chunkFuture != null) {
            // cancel(false) only abandons the future; completeCandidate is never reached for this
            // runtime again.
            runtime.chunkFuture.cancel(false);
        }
    }

    /** Cancels runtime state only; persisted search records are left untouched. */
    public static void reset() {
        ACTIVE.values().forEach(runtime -> {
            if (runtime.chunkFuture != null) {
                runtime.chunkFuture.cancel(false);
            }
        });
        ACTIVE.clear();
        roundRobinStart = 0;
    }

    /**
     * Performs at most one unit of work per call: rehydrating one candidate, polling a load,
     * enumerating one region or starting one load. The checks run first so a search that is
     * offline, cancelled or over budget does no work.
     */
    private static void advance(MinecraftServer server, RuntimeSearch runtime) {
        NaturalStructureSearchData.SearchRecord record = runtime.record;
        ServerLevel level = level(server, record.dimension);
        if (level == null) {
            // The record is still marked NOT_FOUND, and the overworld's data instance is the one
            // marked changed.
            terminal(runtime, NaturalStructureSearchData.get(server.overworld()), "dimension_unavailable");
            return;
        }
        NaturalStructureSearchData data = NaturalStructureSearchData.get(level);
        RequestValidity validity = questRequestValidity(server, runtime.requestId);
        if (validity == RequestValidity.OFFLINE) {
            // Keep the persisted frontier resumable; its request ID contains the owner UUID.
            suspend(runtime.requestId);
            return;
        }
        if (validity == RequestValidity.CANCELLED) {
            suspend(runtime.requestId);
            data.remove(runtime.requestId);
            return;
        }
        // Counts distinct game ticks in which the search ran, not calls; the Long.MIN_VALUE start
        // makes the first call count.
        if (runtime.lastActiveGameTime != level.getGameTime()) {
            runtime.lastActiveGameTime = level.getGameTime();
            record.activeTicks++;
            data.changed();
        }
        // Remaining plus inspected candidates gives the total collected so far, so the 4096 cap
        // cannot be dodged by inspecting candidates as they arrive.
        if (NaturalStructureSearchTickPolicy.requestExhausted(
                record.candidates.size() + record.inspectedCandidates,
                record.enumerationSteps, record.activeTicks)) {
            terminal(runtime, data, "bounded_search_exhausted");
            return;
        }
        // Lanes are not persisted, so each new runtime rebuilds them once before its record's lane
        // index is used.
        if (!runtime.initialized) {
            if (!initialize(level, runtime)) {
                terminal(runtime, data, "missing_or_unsupported_structure_placement");
                return;
            }
        }
        // Copies persisted candidates into the priority queue one per step, spreading a large
        // backlog over several steps.
        if (runtime.rehydrateIndex < record.candidates.size()) {
            runtime.candidates.add(record.candidates.get(runtime.rehydrateIndex++));
            return;
        }
        // A pending load is polled before anything else, and only one is in flight per search.
        if (runtime.chunkFuture != null) {
            completeCandidate(level, data, runtime);
            return;
        }
        if (!record.enumerationComplete) {
            enumerateCandidate(level, data, runtime);
            return;
        }
        // Enumeration is finished and the queue is empty, so every candidate was inspected without
        // a valid start.
        if (runtime.candidates.isEmpty()) {
            terminal(runtime, data, "not_found_within_bounded_radius");
            return;
        }
        // Caps outstanding chunk loads across all searches; the search waits for a later step.
        if (inFlightCount() >= NaturalStructureSearchTickPolicy.MAX_IN_FLIGHT_CHUNKS) {
            return;
        }
        startCandidate(level, runtime);
    }

    /**
     * Builds one lane per random-spread placement of each keyed structure in the tag; other
     * placement types and unkeyed holders are skipped. Returns false when the tag is missing,
     * empty or yields no lane.
     */
    private static boolean initialize(ServerLevel level, RuntimeSearch runtime) {
        NaturalStructureSearchData.SearchRecord record = runtime.record;
        TagKey<Structure> tag = TagKey.create(Registries.STRUCTURE, record.structureTag);
        HolderSet.Named<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .getTag(tag).orElse(null);
        if (structures == null || structures.size() == 0) {
            return false;
        }
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        for (Holder<Structure> structure : structures) {
            ResourceLocation structureId = structure.unwrapKey()
                    .map(ResourceKey::location).orElse(null);
            if (structureId == null) {
                continue;
            }
            List<StructurePlacement> placements = state.getPlacementsForStructure(structure);
            for (int i = 0; i < placements.size(); i++) {
                if (placements.get(i) instanceof RandomSpreadStructurePlacement placement) {
                    runtime.lanes.add(new SearchLane(structureId, structure, i, placement));
                }
            }
        }
        // Sorting by structure id and placement index makes the persisted laneIndex refer to the
        // same lane after a reload, whatever order the tag iterates in.
        runtime.lanes.sort(Comparator.comparing((SearchLane lane) -> lane.structureId.toString())
                .thenComparingInt(lane -> lane.placementIndex));
        runtime.lanes.forEach(lane -> runtime.lanesByKey.put(lane.key(), lane));
        runtime.initialized = !runtime.lanes.isEmpty();
        return runtime.initialized;
    }

    /**
     * Checks one placement region of the current lane per call, scanning Z inside X. Example:
     * origin chunk 10, radius 8, spacing 32 gives floorDiv(2,32)-1 = -1 to floorDiv(18,32)+1 = 1,
     * three regions per axis, nine steps for the lane.
     */
    private static void enumerateCandidate(ServerLevel level, NaturalStructureSearchData data,
            RuntimeSearch runtime) {
        NaturalStructureSearchData.SearchRecord record = runtime.record;
        if (record.laneIndex >= runtime.lanes.size()) {
            record.enumerationComplete = true;
            data.changed();
            return;
        }
        SearchLane lane = runtime.lanes.get(record.laneIndex);
        int spacing = lane.placement.spacing();
        int originChunkX = SectionPos.blockToSectionCoord(record.origin.getX());
        int originChunkZ = SectionPos.blockToSectionCoord(record.origin.getZ());
        int minRegionX = Math.floorDiv(originChunkX - record.radiusChunks, spacing) - 1;
        int maxRegionX = Math.floorDiv(originChunkX + record.radiusChunks, spacing) + 1;
        int minRegionZ = Math.floorDiv(originChunkZ - record.radiusChunks, spacing) - 1;
        int maxRegionZ = Math.floorDiv(originChunkZ + record.radiusChunks, spacing) + 1;
        // The cursor lives in the record so enumeration resumes mid-lane after a restart; it is
        // reset for each new lane because bounds depend on the lane's spacing.
        if (!record.cursorInitialized) {
            record.regionX = minRegionX;
            record.regionZ = minRegionZ;
            record.cursorInitialized = true;
        }

        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        ChunkPos candidate = lane.placement.getPotentialStructureChunk(
                state.getLevelSeed(), record.regionX * spacing, record.regionZ * spacing);
        record.enumerationSteps++;
        // The potential chunk must lie inside the square radius around the origin chunk and pass
        // the placement's own structure-chunk check before it is kept.
        if (Math.abs(candidate.x - originChunkX) <= record.radiusChunks
                && Math.abs(candidate.z - originChunkZ) <= record.radiusChunks
                && lane.placement.isStructureChunk(state, candidate.x, candidate.z)) {
            NaturalStructureSearchData.CandidateRecord stored =
                    new NaturalStructureSearchData.CandidateRecord(
                            lane.structureId, lane.placementIndex, candidate.x, candidate.z);
            record.candidates.add(stored);
            runtime.candidates.add(stored);
            // Keeps the rehydrate branch from adding this candidate to the queue a second time.
            runtime.rehydrateIndex++;
        }

        if (record.regionZ < maxRegionZ) {
            record.regionZ++;
        } else if (record.regionX < maxRegionX) {
            record.regionX++;
            record.regionZ = minRegionZ;
        } else {
            // The last region of a lane moves to the next lane, and the last lane marks
            // enumeration complete.
            record.laneIndex++;
            record.cursorInitialized = false;
            if (record.laneIndex >= runtime.lanes.size()) {
                record.enumerationComplete = true;
            }
        }
        data.changed();
    }

    /**
     * Takes the nearest queued candidate; one whose structure and placement key matches no current
     * lane is dropped from the record uninspected.
     */
    private static void startCandidate(ServerLevel level, RuntimeSearch runtime) {
        NaturalStructureSearchData.CandidateRecord candidate = runtime.candidates.poll();
        SearchLane lane = runtime.lanesByKey.get(SearchLane.key(candidate.structureId(), candidate.placementIndex()));
        if (lane == null) {
            runtime.record.candidates.remove(candidate);
            NaturalStructureSearchData.get(level).changed();
            return;
        }
        runtime.inFlight = candidate;
        ServerChunkCache chunkSource = level.getChunkSource();
        // Only the lookup enters Minecraft's worker-to-main handoff. Generation itself remains on server threads.
        runtime.chunkFuture = CompletableFuture
                .supplyAsync(() -> chunkSource.getChunkFuture(candidate.chunkX(), candidate.chunkZ(),
                        ChunkStatus.STRUCTURE_STARTS, true))
                .thenCompose(future -> future);
    }

    /**
     * Returns until the load is done. The candidate is then removed and counted as inspected
     * whatever the outcome, so a failed or empty chunk is never retried. A valid start for the
     * lane's structure finishes the search as FOUND at the placement's locate position.
     */
    private static void completeCandidate(ServerLevel level, NaturalStructureSearchData data,
            RuntimeSearch runtime) {
        if (!runtime.chunkFuture.isDone()) {
            return;
        }
        NaturalStructureSearchData.CandidateRecord candidate = runtime.inFlight;
        SearchLane lane = runtime.lanesByKey.get(SearchLane.key(candidate.structureId(), candidate.placementIndex()));
        ChunkAccess chunk = null;
        try {
            // getNow on a done future returns its value or throws for an exceptional or cancelled
            // one; both are RuntimeExceptions, caught below.
            ChunkResult<ChunkAccess> result = runtime.chunkFuture.getNow(null);
            chunk = result == null ? null : result.orElse(null);
        } catch (RuntimeException e) {
            MegaCore.LOGGER.warn("Asynchronous structure-start check failed for request {} at chunk {},{}",
                    runtime.requestId, candidate.chunkX(), candidate.chunkZ(), e);
        }
        runtime.chunkFuture = null;
        runtime.inFlight = null;
        runtime.record.candidates.remove(candidate);
        runtime.record.inspectedCandidates++;
        data.changed();
        if (chunk == null || lane == null) {
            return;
        }
        StructureStart start = chunk.getStartForStructure(lane.structure.value());
        if (start == null || !start.isValid()) {
            return;
        }
        BlockPos found = lane.placement.getLocatePos(start.getChunkPos());
        runtime.record.status = NaturalStructureSearchData.SearchStatus.FOUND;
        runtime.record.result = found.immutable();
        runtime.record.failure = "";
        data.changed();
        // Unchecked candidates stay in the record, which lets continueAfterRejectedResult resume
        // from them.
        ACTIVE.remove(runtime.requestId);
        MegaCore.LOGGER.info("Bounded natural structure search {} found {} at {} after {} candidate checks and {} ticks",
                runtime.requestId, lane.structureId, found, runtime.record.inspectedCandidates,
                runtime.record.activeTicks);
    }

    /**
     * Marks the search NOT_FOUND with a reason code that result later hands back as the failure
     * text, and removes its runtime.
     */
    private static void terminal(RuntimeSearch runtime, NaturalStructureSearchData data, String failure) {
        runtime.record.status = NaturalStructureSearchData.SearchStatus.NOT_FOUND;
        runtime.record.failure = failure;
        // The data argument may be null, so the changed() call is guarded.
        if (data != null) {
            data.changed();
        }
        ACTIVE.remove(runtime.requestId);
        MegaCore.LOGGER.warn("Bounded natural structure search {} ended without a result: {} ({} candidates, {} enumeration steps, {} ticks)",
                runtime.requestId, failure, runtime.record.inspectedCandidates, runtime.record.enumerationSteps,
                runtime.record.activeTicks);
    }

    /**
     * Position is filled only for FOUND and failure only for NOT_FOUND.
     */
    private static SearchResult result(NaturalStructureSearchData.SearchRecord record) {
        return switch (record.status) {
            case PENDING -> new SearchResult(SearchState.PENDING, null, "");
            case FOUND -> new SearchResult(SearchState.FOUND, record.result, "");
            case NOT_FOUND -> new SearchResult(SearchState.NOT_FOUND, null, record.failure);
        };
    }

    /**
     * Linear scan of all runtimes; a runtime counts while its chunkFuture is non-null.
     */
    private static int inFlightCount() {
        return (int) ACTIVE.values().stream().filter(runtime -> runtime.chunkFuture != null).count();
    }

    /**
     * Returns null when no loaded level has that dimension id.
     */
    private static ServerLevel level(MinecraftServer server, ResourceLocation dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    private static void requireServerThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Natural structure search requests must use the server thread");
        }
    }

    /**
     * Ids without three parts or with another prefix are always ACTIVE. Unparseable quest or owner
     * ids give CANCELLED, which deletes the record. An offline owner gives OFFLINE. An online
     * owner keeps the search only while the quest is active and is their tracked quest.
     */
    private static RequestValidity questRequestValidity(MinecraftServer server, String requestId) {
        String[] parts = requestId.split("\\|", 3);
        if (parts.length != 3
                || !"quest_route".equals(parts[0]) && !"loot_anchor".equals(parts[0])) {
            return RequestValidity.ACTIVE;
        }
        ResourceLocation questId = ResourceLocation.tryParse(parts[1]);
        UUID ownerId;
        try {
            ownerId = UUID.fromString(parts[2]);
        } catch (IllegalArgumentException e) {
            return RequestValidity.CANCELLED;
        }
        if (questId == null) {
            return RequestValidity.CANCELLED;
        }
        if (SHARED_OWNER.equals(ownerId)) {
            return RequestValidity.ACTIVE;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(ownerId);
        if (player == null) {
            return RequestValidity.OFFLINE;
        }
        return QuestProgress.status(player, questId) == QuestStatus.ACTIVE
                && questId.equals(QuestProgress.trackedQuestId(player))
                ? RequestValidity.ACTIVE : RequestValidity.CANCELLED;
    }

    public enum SearchState { PENDING, FOUND, NOT_FOUND }

    public record SearchResult(SearchState state, BlockPos position, String failure) {
    }

    private enum RequestValidity {
        ACTIVE,
        OFFLINE,
        CANCELLED
    }

    /**
     * Transient side of a search. It holds the same record object as the persisted data, so its
     * writes go straight into saved state. The queue orders candidates by squared block distance
     * from the origin to the chunk's corner, with ties broken by id, placement index, x and z.
     * Example: origin (0,64,0) and chunk (2,-1) give 32² + 16² = 1280. The long arithmetic keeps
     * the squares from overflowing int.
     */
    private static final class RuntimeSearch {
        private final String requestId;
        private final NaturalStructureSearchData.SearchRecord record;
        private final List<SearchLane> lanes = new ArrayList<>();
        private final Map<String, SearchLane> lanesByKey = new HashMap<>();
        private final PriorityQueue<NaturalStructureSearchData.CandidateRecord> candidates;
        private boolean initialized;
        private int rehydrateIndex;
        private long lastActiveGameTime = Long.MIN_VALUE;
        private NaturalStructureSearchData.CandidateRecord inFlight;
        private CompletableFuture<ChunkResult<ChunkAccess>> chunkFuture;

        private RuntimeSearch(String id, NaturalStructureSearchData.SearchRecord sourceRecord) {
            this.requestId = id;
            this.record = sourceRecord;
            this.candidates = new PriorityQueue<>(Comparator
                    .comparingLong((NaturalStructureSearchData.CandidateRecord candidate) -> {
                        long x = ((long) candidate.chunkX() << 4) - sourceRecord.origin.getX();
                        long z = ((long) candidate.chunkZ() << 4) - sourceRecord.origin.getZ();
                        return x * x + z * z;
                    })
                    .thenComparing(candidate -> candidate.structureId().toString())
                    .thenComparingInt(NaturalStructureSearchData.CandidateRecord::placementIndex)
                    .thenComparingInt(NaturalStructureSearchData.CandidateRecord::chunkX)
                    .thenComparingInt(NaturalStructureSearchData.CandidateRecord::chunkZ));
        }
    }

    /**
     * Pairs one structure with one of its random-spread placements. The key id|index is what
     * candidate records are matched against.
     */
    private record SearchLane(ResourceLocation structureId, Holder<Structure> structure, int placementIndex,
            RandomSpreadStructurePlacement placement) {
        String key() {
            return key(structureId, placementIndex);
        }

        static String key(ResourceLocation structureId, int placementIndex) {
            return structureId + "|" + placementIndex;
        }
    }
}
