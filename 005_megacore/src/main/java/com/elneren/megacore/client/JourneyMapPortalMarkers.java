/*
 * Finds portal blocks in loaded chunks around the player and turns them into portal endpoint
 * markers for the JourneyMap overlay. tick is meant to be called repeatedly. It follows the client
 * level and rebuilds a square of chunk positions around the player's chunk when the player enters
 * another chunk or the wanted radius changes. It then rescans a few of those chunks per call,
 * nearest ring first. Results per chunk are cached in shared static state, and only when some
 * chunk's portal set changes are all cached cells merged and passed to project, which groups
 * touching cells into one marker each. markers returns the latest projection, and reset clears
 * every field, which tick also does when the level changes.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestPortalEndpoint;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestTarget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import journeymap.client.JourneymapClient;
import journeymap.client.properties.MiniMapProperties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class JourneyMapPortalMarkers {
    /**
     * At most this many chunks are scanned per tick, and the one-millisecond TIME_BUDGET_NS can
     * end a tick's scanning sooner, but never before the first chunk.
     */
    private static final int CHUNK_BUDGET = 4;
    private static final long TIME_BUDGET_NS = 1_000_000L;
    private static final int MAX_MARKERS = 64;
    /**
     * Caps the portal cells kept from one chunk; scan returns as soon as it reaches this count, so
     * a larger portal area in one chunk is recorded only in part.
     */
    private static final int MAX_MARKERS_PER_CHUNK = 512;
    private static final int MAX_CHUNK_RADIUS = 16;
    private static ClientLevel level;
    /**
     * Portal cells per chunk, keyed by ChunkPos.toLong() and mapped to the block's registry id; a
     * chunk with no portals has no entry rather than an empty map.
     */
    private static final Map<Long, Map<BlockPos, ResourceLocation>> chunks = new HashMap<>();
    private static List<ChunkPos> area = List.of();
    private static List<QuestPortalEndpoint> markers = List.of();
    private static ChunkPos center;
    /**
     * cursor is the index in area of the next chunk to scan and wraps around; radius is the chunk
     * radius that area was built for.
     */
    private static int cursor, radius;

    private JourneyMapPortalMarkers() {
    }

    static void tick(Minecraft client) {
        // Identity comparison: a new or absent client level drops every cache, so chunks from the
        // previous level never feed markers.
        if (client.level != level) {
            reset();
            level = client.level;
        }
        if (level == null || client.player == null) {
            return;
        }
        JourneymapClient journeyMap = JourneymapClient.getInstance();
        if (journeyMap == null || !Boolean.TRUE.equals(journeyMap.isInitialized())) {
            return;
        }
        MiniMapProperties minimap = journeyMap.getMiniMapProperties1();
        // Chunk radius covering the minimap view, widened to the dungeon layer's block radius.
        int desiredRadius = Math.clamp(
                (int) Math.ceil(minimap.getSize() * 16.0 / Math.max(1, minimap.zoomLevel.get().intValue())) + 2,
                2, Math.min(MAX_CHUNK_RADIUS, Math.max(2, journeyMap.getGameRenderDistance())));
        // The dungeon radius is in blocks, rounded up to whole chunks: 40 blocks gives (40 + 15) /
        // 16 = 3. Before this, a minimap size of 256 at zoom 1024 gives ceil(4) + 2 = 6, then the
        // clamp; the larger of the two wins, and this step comes after the clamp.
        desiredRadius = Math.max(desiredRadius, (JourneyMapDungeonLayer.radius() + 15) / 16);
        ChunkPos playerChunk = client.player.chunkPosition();
        boolean changed = false;
        // The area is rebuilt only on a chunk or radius change; otherwise scanning carries on from
        // the current cursor.
        if (!playerChunk.equals(center) || desiredRadius != radius) {
            center = playerChunk;
            radius = desiredRadius;
            var nextArea = new ArrayList<ChunkPos>();
            for (int z = -radius; z <= radius; z++) {
                for (int x = -radius; x <= radius; x++) {
                    nextArea.add(new ChunkPos(playerChunk.x + x, playerChunk.z + z));
                }
            }
            // Sorting by the larger axis distance puts the player's chunk first and then each ring
            // outward, so after a move nearby chunks are rescanned before distant ones; radius 6
            // gives 13 x 13 = 169 positions.
            nextArea.sort(
                    Comparator.comparingInt(pos -> Math.max(Math.abs(pos.x - playerChunk.x), Math.abs(pos.z - playerChunk.z))));
            area = nextArea;
            cursor = 0;
            // Cached chunks outside the new square are dropped, and removing any counts as a
            // change so their markers disappear.
            changed = chunks.keySet().removeIf(
                    key -> Math.abs(ChunkPos.getX(key) - playerChunk.x) > radius
                            || Math.abs(ChunkPos.getZ(key) - playerChunk.z) > radius);
        }
        long deadline = System.nanoTime() + TIME_BUDGET_NS;
        // The scanned == 0 test makes each tick scan at least one chunk even if the clock has
        // already passed the deadline; radius is at least 2 here, so area is never empty.
        for (int scanned = 0; scanned < CHUNK_BUDGET && (scanned == 0 || System.nanoTime() < deadline); scanned++) {
            ChunkPos pos = area.get(cursor);
            cursor = (cursor + 1) % area.size();
            Map<BlockPos, ResourceLocation> found = scan(pos);
            // An empty result also covers chunks that are not loaded, so an unloaded chunk loses
            // its cached portals.
            if (found.isEmpty()) {
                changed |= chunks.remove(pos.toLong()) != null;
            } else if (!Objects.equals(chunks.get(pos.toLong()), found)) {
                chunks.put(pos.toLong(), found);
                changed = true;
            }
        }
        // Merging every chunk's map gives project one flat position map; chunks never share
        // positions, so putAll overwrites nothing across chunks.
        if (changed) {
            var blocks = new HashMap<BlockPos, ResourceLocation>();
            chunks.values().forEach(blocks::putAll);
            markers = project(level.dimension().location(), blocks);
        }
    }

    private static Map<BlockPos, ResourceLocation> scan(ChunkPos chunkPos) {
        var found = new HashMap<BlockPos, ResourceLocation>();
        // The false argument asks for an already loaded, fully generated chunk without loading it;
        // otherwise null comes back and the result is empty.
        LevelChunk chunk = level.getChunkSource().getChunk(chunkPos.x, chunkPos.z, ChunkStatus.FULL, false);
        if (chunk == null) {
            return found;
        }
        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // maybeHas tests the section's palette, so sections that cannot hold a portal block
            // skip the 4096-cell loop.
            if (section.hasOnlyAir() || !section.maybeHas(JourneyMapPortalMarkers::isPortal)) {
                continue;
            }
            // The level turns the array index into a section Y; multiplied by 16 it is the world Y
            // of the section's bottom layer.
            int sectionOriginY = level.getSectionYFromSectionIndex(sectionIndex) * 16;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (!isPortal(state)) {
                            continue;
                        }
                        found.put(
                                new BlockPos(chunkPos.getMinBlockX() + x, sectionOriginY + y, chunkPos.getMinBlockZ() + z),
                                BuiltInRegistries.BLOCK.getKey(state.getBlock()));
                        if (found.size() >= MAX_MARKERS_PER_CHUNK) {
                            return found;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * A block counts as a portal if its class implements Portal or it carries the portals tag, so
     * tagged blocks without the interface are found too.
     */
    private static boolean isPortal(BlockState state) {
        return state.getBlock() instanceof Portal || state.is(BlockTags.PORTALS);
    }

    /**
     * Each group starts from the smallest remaining position by x, then y, then z, so the marker
     * order does not depend on HashSet order. At most MAX_MARKERS markers are produced, and the
     * returned list cannot be modified.
     */
    static List<QuestPortalEndpoint> project(ResourceLocation dimension, Map<BlockPos, ResourceLocation> blocks) {
        var remaining = new HashSet<>(blocks.keySet());
        var projected = new ArrayList<QuestPortalEndpoint>();
        while (!remaining.isEmpty() && projected.size() < MAX_MARKERS) {
            BlockPos start = remaining.stream()
                    .min(Comparator.comparingInt(Vec3i::getX).thenComparingInt(Vec3i::getY)
                            .thenComparingInt(Vec3i::getZ))
                    .orElseThrow();
            ResourceLocation block = blocks.get(start);
            var component = new HashSet<BlockPos>();
            var marker = new QuestPortalEndpoint(PortalEndpointRole.ENTRY, block,
                    new QuestTarget(dimension, start.getX(), start.getY(), start.getZ()));
            // Collect every cell of the same portal block reached while building the presentation.
            projected.add(QuestPortalEndpointService.connectedPortalPresentation(marker, pos -> {
                // Only cells with the start's registry id count as connected, so two different
                // portal blocks that touch give separate markers; immutable() is stored because a
                // position passed in could be a mutable one.
                boolean same = block.equals(blocks.get(pos));
                if (same) {
                    component.add(pos.immutable());
                }
                return same;
            }));
            // Removing the cells the predicate accepted keeps the next iteration from starting
            // inside a portal that already has a marker.
            remaining.removeAll(component);
        }
        return List.copyOf(projected);
    }

    /**
     * Returns the list built by the last tick that saw a change, or an empty list after reset.
     */
    static List<QuestPortalEndpoint> markers() {
        return markers;
    }

    static void reset() {
        level = null;
        chunks.clear();
        area = List.of();
        markers = List.of();
        center = null;
        radius = cursor = 0;
    }
}
