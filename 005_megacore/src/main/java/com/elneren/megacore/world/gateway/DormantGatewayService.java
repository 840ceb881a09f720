/*
 * Tracks dormant gateway sites per level. At worldgen time it builds reserved-terrain structure
 * plans for each gateway id. At server start it gives each level a State holding, per id, a
 * pending site-preparation future and a ready future. Pending futures come either from fresh async
 * road planning or from progress saved in DormantGatewayStorage. tick, for the overworld only,
 * copies finished pending results into the matching ready futures and records failures in storage,
 * while callers poll ready or wait on prepareAsync. stop closes and cancels a server's states, and
 * clear then drops them from the map.
 */
package com.elneren.megacore.world.gateway;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megacore.world.road.OwnedRoadPlanning;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadTerrainSampler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DormantGatewayService {
    /**
     * Keyed by the ServerLevel instance itself (identity, not equals); start adds entries and only
     * clear removes them.
     */
    private static final Map<ServerLevel, State> STATES = new IdentityHashMap<>();

    private DormantGatewayService() {
    }

    public static List<PreparedLocationWorldgen.Plan> prepareWorldgen(
            ServerLevel level, AuthoredLocationSeedPlan.Snapshot sites) {
        // The registered structure is resolved once, and every plan's StructureStart shares it.
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .getHolderOrThrow(DormantGatewayWorldgen.STRUCTURE_KEY).value();
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(level);
        List<PreparedLocationWorldgen.Plan> plans = new ArrayList<>();
        // Every dormant gateway id must already have a seeded site; a missing one aborts the whole
        // preparation instead of skipping that id.
        for (ResourceLocation id : AuthoredLocationSeedPolicy.dormantGatewayIds()) {
            AuthoredLocationSeedPlan.Site site = sites.site(id)
                    .orElseThrow(() -> new IllegalStateException("Missing gateway site: " + id));
            // One block above the primary position, the same derivation DormantGatewayWork.anchor
            // uses, so the reserved footprint and the later block placements line up.
            BlockPos anchor = site.primary().above();
            BlockPos approach = AuthoredLocationSeedPlan.roadApproach(site, terrain);
            ChunkPos chunk = new ChunkPos(anchor);
            // A single piece whose bounding box reserves the footprint around the anchor.
            StructureStart start = new StructureStart(structure, chunk, 0,
                    new PiecesContainer(List.of(new DormantGatewayStructurePiece(anchor))));
            // PRIMARY and ENTRANCE both resolve to the anchor, APPROACH and SAFE_ARRIVAL both to
            // the road approach, and the placement predicate accepts every world.
            plans.add(new PreparedLocationWorldgen.Plan(id, start, chunk,
                    Map.of(LocationAnchorRole.PRIMARY, anchor,
                            LocationAnchorRole.ENTRANCE, anchor,
                            LocationAnchorRole.APPROACH, approach,
                            LocationAnchorRole.SAFE_ARRIVAL, approach),
                    (world, plan) -> true, false,
                    PreparedLocationWorldgen.Materialization.RESERVED_TERRAIN));
        }
        return List.copyOf(plans);
    }

    public static void start(ServerLevel level) {
        // A second call for the same level returns without touching the existing state.
        if (STATES.containsKey(level)) {
            return;
        }
        State state = new State(DormantGatewayStorage.get(level));
        STATES.put(level, state);
        // Ids with a native worldgen plan always re-run road planning and ignore saved work; other
        // ids reuse a saved record when one exists.
        for (ResourceLocation id : AuthoredLocationSeedPolicy.dormantGatewayIds()) {
            if (PreparedLocationWorldgen.plan(level, id).isPresent()) {
                state.nativeIds.add(id);
            }
            DormantGatewayWork saved = state.nativeIds.contains(id) ? null : state.storage.work.get(id);
            state.pending.put(id, saved == null
                    ? OwnedRoadPlanning.prepareSiteAsync(level, id)
                    : CompletableFuture.completedFuture(saved.site));
            // Callers only ever see this future; it stays incomplete until acceptReadySites fills
            // it, unless the saved record already settles the outcome below.
            CompletableFuture<OwnedRoadPlanning.SitePreflight> ready = new CompletableFuture<>();
            state.ready.put(id, ready);
            // Saved committed work completes at once with the saved site, and acceptReadySites
            // then skips the id because ready is already done.
            if (saved != null && saved.committed) {
                ready.complete(saved.site);
                continue;
            }
            // A saved failure message fails ready immediately, so the already-completed pending
            // future is never accepted.
            if (saved != null && !saved.failure.isEmpty()) {
                ready.completeExceptionally(new IllegalStateException(saved.failure));
            }
        }
    }

    public static CompletableFuture<OwnedRoadPlanning.SitePreflight> prepareAsync(
            ServerLevel level, ResourceLocation id) {
        State state = STATES.get(level);
        // Fails fast when the level has no open state or the id was not registered by start.
        if (state == null || state.closed || !state.ready.containsKey(id)) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Dormant gateway owner unavailable: " + id));
        }
        // thenApply hands out a dependent future, so a caller cancelling or completing it leaves
        // the shared ready future unchanged.
        return state.ready.get(id).thenApply(site -> site);
    }

    static Optional<OwnedRoadPlanning.SitePreflight> ready(ServerLevel level, ResourceLocation id) {
        State state = STATES.get(level);
        if (state == null || state.closed) {
            return Optional.empty();
        }
        // Non-blocking: join below cannot wait, because only futures that are done and neither
        // failed nor cancelled reach it.
        CompletableFuture<OwnedRoadPlanning.SitePreflight> future = state.ready.get(id);
        return future != null && future.isDone() && !future.isCompletedExceptionally()
                ? Optional.of(future.join()) : Optional.empty();
    }

    public static void tick(ServerTickEvent.Post event) {
        // Only the overworld state is advanced here; states of other levels are not ticked by this
        // method.
        ServerLevel level = event.getServer().overworld();
        State state = STATES.get(level);
        if (state == null || state.closed) {
            return;
        }
        acceptReadySites(state);
        return;
    }

    static void acceptReadySites(State state) {
        if (state.closed) {
            return;
        }
        // Walks ids in start order, since pending is a LinkedHashMap.
        for (Map.Entry<ResourceLocation, CompletableFuture<OwnedRoadPlanning.SitePreflight>> entry
                : state.pending.entrySet()) {
            ResourceLocation id = entry.getKey();
            // Skips unfinished planning and ids whose ready future is already settled (committed,
            // failed, cancelled or accepted earlier), so each id is accepted at most once.
            if (!entry.getValue().isDone() || state.ready.get(id).isDone()) {
                continue;
            }
            try {
                // join rethrows a failed planning future as CompletionException and a cancelled
                // one as CancellationException; both are RuntimeExceptions and are caught below.
                state.ready.get(id).complete(entry.getValue().join());
            } catch (RuntimeException failure) {
                fail(state, id, failure);
            }
        }
    }

    private static void fail(State state, ResourceLocation id, RuntimeException failure) {
        // The failure text is persisted only when a saved work record exists for the id; otherwise
        // the failure lives in memory only.
        DormantGatewayWork work = state.storage.work.get(id);
        if (work != null) {
            work.failure = failure.toString();
            state.storage.setDirty();
        }
        // Settling ready exceptionally keeps acceptReadySites from revisiting this id while the
        // other ids carry on.
        state.ready.get(id).completeExceptionally(failure);
        MegaCore.LOGGER.error("Deferred dormant gateway {} failed; other landmarks continue", id, failure);
    }

    /**
     * Returns any held chunk preload to the chunk service and clears both the preload and the
     * active slot.
     */
    private static void release(ServerLevel level, State state) {
        if (state.preload != null) {
            AuthoredLocationChunkService.release(level, state.preload);
        }
        state.preload = null;
        state.active = null;
    }

    public static void stop(MinecraftServer server) {
        STATES.forEach((level, state) -> {
            if (level.getServer() != server) {
                return;
            }
            // Marked closed first, so ready, prepareAsync, tick and acceptReadySites all turn this
            // state away from now on.
            state.closed = true;
            release(level, state);
            // Cancelling the ready futures makes callers already waiting through prepareAsync
            // finish exceptionally.
            state.pending.values().forEach(f -> f.cancel(false));
            state.ready.values().forEach(f -> f.cancel(false));
        });
    }

    public static void clear(MinecraftServer server) {
        // Only removes entries; nothing is released or cancelled here, so a later start on a new
        // level instance builds fresh state.
        STATES.keySet().removeIf(level -> level.getServer() == server);
    }

    /**
     * Mutable per-level record; once start finishes, pending and ready hold the same ids in the
     * same order, and nativeIds marks ids that had a native worldgen plan.
     */
    static final class State {
        final DormantGatewayStorage storage;
        final Set<ResourceLocation> nativeIds = new HashSet<>();
        final Map<ResourceLocation, CompletableFuture<OwnedRoadPlanning.SitePreflight>> pending =
                new LinkedHashMap<>();
        final Map<ResourceLocation, CompletableFuture<OwnedRoadPlanning.SitePreflight>> ready =
                new LinkedHashMap<>();
        ResourceLocation active;
        AuthoredLocationChunkService.PreloadHandle preload;
        boolean closed;

        State(DormantGatewayStorage storage) {
            this.storage = storage;
        }
    }
}
