/*
 * Tracks naturally generated pebbles and regrows them a fixed time after they disappear. Each
 * chunk carries a SurfacePebbleIndex attachment. natural and the chunk load event add chunks
 * holding one to a per-level queue, and unload events remove them. Every level tick then visits a
 * few queued chunks round-robin through tickChunk, which notices missing pebbles and replaces due
 * ones. The queue is only a work list rebuilt from load events, while the deadlines persist with
 * the chunk data.
 */
package com.elneren.megacore.travel;

import com.elneren.megacore.world.road.OwnedRoadVegetationPlacementGuard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class SurfacePebbleRenewal {
    /**
     * One full day-night cycle in ticks, also used by SurfacePebbleIndex.removed to set the
     * deadline.
     */
    public static final long RENEWAL_TICKS = 24_000L;
    /**
     * Delay before trying again when a due pebble could not be placed.
     */
    public static final long RETRY_TICKS = 1_200L;
    private static final int CHUNKS_PER_TICK = 8;
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "megacore");
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SurfacePebbleIndex>> INDEX =
            TYPES.register("surface_pebble_sources", () -> AttachmentType.serializable(SurfacePebbleIndex::new).build());
    /**
     * For each level, holds the keys of loaded chunks that carry an index. Insertion order serves
     * as the visiting queue.
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, Boolean>> LOADED = new HashMap<>();

    private SurfacePebbleRenewal() {}

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        NeoForge.EVENT_BUS.addListener(SurfacePebbleRenewal::loaded);
        NeoForge.EVENT_BUS.addListener(SurfacePebbleRenewal::unloaded);
        NeoForge.EVENT_BUS.addListener(SurfacePebbleRenewal::levelUnloaded);
        NeoForge.EVENT_BUS.addListener(SurfacePebbleRenewal::tick);
    }

    public static void natural(WorldGenLevel level, BlockPos position) {
        ChunkAccess chunk = level.getChunk(position);
        // Locking the chunk serialises creating and updating its attachment with other callers
        // that lock the same chunk.
        synchronized (chunk) {
            chunk.getData(INDEX).natural(position.asLong());
            chunk.setUnsaved(true);
        }
        // Only a server level can be queued here. Otherwise the chunk is queued by loaded once it
        // loads with the attachment.
        if (level instanceof ServerLevel server) {
            LOADED.computeIfAbsent(server, ignored -> new LinkedHashMap<>()).put(chunk.getPos().toLong(), true);
        }
    }

    public static void removed(ServerLevel level, BlockPos position) {
        // getChunkNow does not load chunks, so nothing happens for an unloaded one.
        LevelChunk chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
        if (chunk != null && chunk.hasData(INDEX) && chunk.getData(INDEX).removed(position.asLong(), level.getGameTime())) {
            chunk.setUnsaved(true);
        }
    }

    private static void loaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk && chunk.hasData(INDEX)) {
            LOADED.computeIfAbsent(level, ignored -> new LinkedHashMap<>()).put(chunk.getPos().toLong(), true);
        }
    }

    private static void unloaded(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            LinkedHashMap<Long, Boolean> loaded = LOADED.get(level);
            if (loaded != null) loaded.remove(event.getChunk().getPos().toLong());
        }
    }

    private static void levelUnloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) LOADED.remove(level);
    }

    private static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        LinkedHashMap<Long, Boolean> loaded = LOADED.get(level);
        if (loaded == null) return;
        // Visits at most eight chunks per tick, so with 100 queued chunks each one is revisited
        // every 12 or 13 ticks.
        int visited = Math.min(CHUNKS_PER_TICK, loaded.size());
        for (int index = 0; index < visited; index++) {
            long key = loaded.firstEntry().getKey();
            loaded.remove(key);
            loaded.put(key, true); // move to the back for round-robin visiting
            // Decodes the chunk key: the low 32 bits hold chunk x and the high 32 bits hold chunk
            // z.
            LevelChunk chunk = level.getChunkSource().getChunkNow((int) key, (int) (key >> 32));
            if (chunk != null) tickChunk(level, chunk);
        }
    }

    /**
     * Iterates a snapshot, so entries changed during the loop are not revisited in the same pass.
     */
    public static void tickChunk(ServerLevel level, LevelChunk chunk) {
        if (!chunk.hasData(INDEX)) return;
        SurfacePebbleIndex index = chunk.getData(INDEX);
        long now = level.getGameTime();
        BlockState pebbles = SurfacePebbles.BLOCK.get().defaultBlockState();
        for (Map.Entry<Long, Long> entry : index.snapshot().entrySet()) {
            BlockPos position = BlockPos.of(entry.getKey());
            // Skips any stored position that does not fall inside this chunk.
            if ((position.getX() >> 4) != chunk.getPos().x || (position.getZ() >> 4) != chunk.getPos().z) continue;
            long due = entry.getValue();
            if (due == SurfacePebbleIndex.PRESENT) {
                // A pebble recorded as present but gone from the world starts its renewal timer
                // here. This also covers removals that were never reported through removed.
                if (!chunk.getBlockState(position).is(pebbles.getBlock()) && index.removed(position.asLong(), now)) {
                    chunk.setUnsaved(true);
                }
            } else if (now >= due) {
                // A pebble regrows only into air with no fluid, on ground that supports it, and
                // where the road guard does not suppress it. Otherwise it retries later: a pebble
                // due at 25000 and blocked at 25003 gets its next try at 26203.
                if (chunk.getBlockState(position).isAir() && chunk.getFluidState(position).isEmpty()
                        && pebbles.canSurvive(level, position)
                        && !OwnedRoadVegetationPlacementGuard.suppress(level, position)
                        && level.setBlock(position, pebbles, Block.UPDATE_CLIENTS)) {
                    index.set(position.asLong(), SurfacePebbleIndex.PRESENT);
                } else {
                    index.set(position.asLong(), now + RETRY_TICKS);
                }
                chunk.setUnsaved(true);
            }
        }
    }
}
