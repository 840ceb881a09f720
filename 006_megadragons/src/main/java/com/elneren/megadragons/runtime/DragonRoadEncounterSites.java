/*
 * Finds and claims a walkable road point for each dragon's appearance quest. The point is kept
 * within the spawn distance limits, away from the dragon's lair and away from other points of
 * interest. roadsReady caches the overworld road points once road geometry is complete. request
 * turns them into a Search that filters the points, shuffles them deterministically and groups
 * them by chunk, and tick advances one search at a time. Each search step preloads one chunk and
 * tests its points with physicalAnchor, then claims the first passing point through the location
 * authority and tells online players. The shared static state (road level, points and SEARCHES)
 * lives until reset, which also releases any held chunk preload.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLocationDefinition;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.quest.api.AuthoredQuestLocationProvider;
import com.elneren.megacore.quest.api.AuthoredQuestLocationRegistry;
import com.elneren.megacore.world.road.RoadTerrainReadyEvent;
import com.elneren.megadragons.MegaDragons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

final class DragonRoadEncounterSites {
    /**
     * Level and points come from the last complete overworld road event; request compares the
     * level by identity, so searches only start for that exact level.
     */
    private static ServerLevel roadLevel;
    private static List<BlockPos> roadPoints = List.of();
    /**
     * Keyed by appearance quest id in insertion order. Entries stay after their search finishes,
     * so request will not start a second search for the same quest until reset.
     */
    private static final Map<ResourceLocation, Search> SEARCHES = new LinkedHashMap<>();

    private DragonRoadEncounterSites() {}

    /**
     * Looks up the profile whose appearance quest is questId, throwing if none matches, and
     * registers a provider that maps locationId to that quest's planned target.
     */
    static void register(ResourceLocation locationId, ResourceLocation questId) {
        DragonEncounterProfile profile = Arrays.stream(DragonEncounterProfile.values())
                .filter(value -> value.appearanceQuest().equals(questId)).findFirst().orElseThrow();
        AuthoredQuestLocationRegistry.register(new AuthoredQuestLocationProvider() {
            @Override
            public ResourceLocation id() {
                return locationId;
            }

            @Override
            public QuestTarget resolve(ServerLevel level, ServerPlayer player, QuestDefinition quest, BlockPos physicalTarget) {
                // Resolution first asks for evidence planning for the player, then returns the
                // planned target, or null while planning is still pending.
                DragonEvidencePlanningService.requestForActivePlayer(player);
                return WorldQuestLocationPlanning.target(level, questId).orElse(null);
            }

            @Override
            public boolean isPreparing(ServerPlayer player, QuestDefinition quest) {
                // Preparing only while the world's current dragon profile is this one and its
                // appearance quest has no ready location yet.
                return DragonWorldData.get(player.getServer().overworld()).currentProfile() == profile
                        && !WorldQuestLocationPlanning.isReady(player.getServer().overworld(), questId);
            }

            @Override
            public void initializePlayer(ServerPlayer player) {
                DragonEvidencePlanningService.requestForActivePlayer(player);
            }
        });
    }

    static void roadsReady(RoadTerrainReadyEvent event) {
        // Ignores partial road geometry and other dimensions, so only a complete overworld network
        // feeds candidates.
        if (!event.initialGeometryComplete() || !event.level().dimension().equals(Level.OVERWORLD)) return;
        roadLevel = event.level();
        // Flattens every route into one list, making positions immutable and dropping duplicate
        // points shared by routes.
        roadPoints = event.routes().stream().flatMap(Collection::stream).map(BlockPos::immutable).distinct().toList();
    }

    static void reset() {
        // Handles are released before the map is cleared, otherwise in-flight chunk preloads would
        // stay held.
        SEARCHES.values().forEach(Search::release);
        SEARCHES.clear();
        roadPoints = List.of();
        roadLevel = null;
    }

    static void request(ServerLevel level, DragonEncounterProfile profile) {
        // Returns early when the location is already planned, a search for it exists, the level is
        // not the one the roads were read from, or no road points are known.
        if (WorldQuestLocationPlanning.isReady(level, profile.appearanceQuest())
                || SEARCHES.containsKey(profile.appearanceQuest()) || roadLevel != level || roadPoints.isEmpty()) return;
        QuestDefinition quest = QuestRepository.get(profile.appearanceQuest()).orElseThrow();
        ResourceLocation locationId = AuthoredLocationQuestReferences.definitionId(quest).orElseThrow();
        AuthoredLocationRecord existing = AuthoredLocationAuthority.unfinished(level.getServer(), locationId).orElse(null);
        // An unfinished claim from an earlier run is resumed at its own spot. The primary anchor
        // sits one block above the road surface, so below() gives a road position, and the search
        // tests only that single point.
        if (existing != null) {
            List<BlockPos> exact = List.of(existing.requireAnchor(LocationAnchorRole.PRIMARY).below());
            Map<ChunkPos, List<BlockPos>> existingChunks = new LinkedHashMap<>();
            for (BlockPos road : exact) existingChunks.computeIfAbsent(new ChunkPos(road), ignored -> new ArrayList<>()).add(road);
            SEARCHES.put(profile.appearanceQuest(), new Search(level, profile, locationId, new ArrayList<>(existingChunks.values())));
            return;
        }
        // Without a lair position the separation rule cannot be checked, so no search starts and
        // no entry is stored; a later request can try again.
        BlockPos lair = lairAnchor(level, profile);
        if (lair == null) return;
        List<AuthoredLocationRecord> claims = AuthoredLocationAuthority.snapshot(level.getServer()).records();
        // Candidates must pass the spawn distance and lair separation rules, and must then not sit
        // near any point-of-interest record in this dimension.
        List<BlockPos> eligible = new ArrayList<>(roadPoints.stream()
                .filter(candidate -> eligible(candidate, level.getSharedSpawnPos(), lair, quest.location()))
                .filter(candidate -> claims.stream().noneMatch(record -> {
                    if (!record.dimension().equals(level.dimension().location())
                            || !AuthoredLocationCatalog.require(record.key().definitionId()).isPointOfInterest()) return false;
                    // Structure bounds are widened by 24 blocks on X and Z. For bounds from minX
                    // 100 to maxX 140, any candidate X from 76 to 164 inside the widened Z range
                    // is rejected.
                    if (record.structureBounds().filter(bounds -> candidate.getX() >= bounds.minX() - 24
                            && candidate.getX() <= bounds.maxX() + 24 && candidate.getZ() >= bounds.minZ() - 24
                            && candidate.getZ() <= bounds.maxZ() + 24).isPresent()) return true;
                    // Keep clear of existing point-of-interest footprints.
                    BlockPos sitePrimary = record.anchors().get(LocationAnchorRole.PRIMARY);
                    // Compared squared: a record anchor 70 blocks away gives 4900, below 6400, so
                    // the candidate is dropped; one 90 blocks away gives 8100 and stays.
                    return sitePrimary != null && horizontalDistanceSquared(candidate, sitePrimary) < 80.0D * 80.0D;
                }))
                .toList());
        // The seed mixes the world seed with the location id hash shifted into the upper 32 bits.
        // The same world and location therefore always give the same order, while different
        // locations in one world get different orders.
        Collections.shuffle(eligible, new Random(level.getSeed() ^ ((long) locationId.hashCode() << 32)));
        Map<ChunkPos, List<BlockPos>> chunks = new LinkedHashMap<>();
        // Grouping keeps chunks in the shuffled order of their first point, so each search step
        // needs only one chunk loaded to test several points.
        for (BlockPos point : eligible) chunks.computeIfAbsent(new ChunkPos(point), ignored -> new ArrayList<>()).add(point);
        SEARCHES.put(profile.appearanceQuest(), new Search(level, profile, locationId, new ArrayList<>(chunks.values())));
    }

    @Nullable
    static BlockPos lairAnchor(ServerLevel level, DragonEncounterProfile profile) {
        QuestTarget active = WorldQuestLocationPlanning.target(level, profile.lairQuest()).orElse(null);
        if (active != null) return new BlockPos(active.x(), active.y(), active.z());
        QuestDefinition quest = QuestRepository.get(profile.lairQuest()).orElseThrow();
        ResourceLocation locationId = AuthoredLocationQuestReferences.definitionId(quest).orElseThrow();
        return PreparedLocationWorldgen.plan(level, locationId)
                .map(plan -> plan.anchors().get(LocationAnchorRole.PRIMARY)).orElse(null);
    }

    /**
     * All comparisons use squared horizontal distance, avoiding a square root, and the double cast
     * keeps products of large block counts from overflowing int. With minimum 500, maximum 2000
     * and separation 300, a point 600 blocks from origin (360000) and 400 from the lair (160000)
     * passes. All three bounds are inclusive.
     */
    static boolean eligible(BlockPos candidate, BlockPos origin, BlockPos lair, QuestLocationDefinition location) {
        double distance = horizontalDistanceSquared(candidate, origin);
        return distance >= (double) location.minimumDistanceFromOriginBlocks()
                * location.minimumDistanceFromOriginBlocks()
                && distance <= (double) location.maxDistanceFromOriginBlocks()
                * location.maxDistanceFromOriginBlocks()
                && horizontalDistanceSquared(candidate, lair) >= (double) location.minimumSeparationBlocks()
                * location.minimumSeparationBlocks();
    }

    /**
     * Ignores Y, so height differences between road, spawn and lair never affect distance.
     */
    static double horizontalDistanceSquared(BlockPos left, BlockPos right) {
        double dx = (double) left.getX() - right.getX();
        double dz = (double) left.getZ() - right.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Steps only the first unfinished search of this server per call, in insertion order. Searches
     * therefore run one after another, and at most one search step happens per call.
     */
    static void tick(MinecraftServer server) {
        for (Search search : SEARCHES.values()) {
            if (search.level.getServer() != server || search.finished) continue;
            search.tick();
            break;
        }
    }

    @Nullable
    static BlockPos physicalAnchor(ServerLevel level, BlockPos road) {
        // Returns null without loading anything when the chunk is not already loaded; shifting by
        // 4 converts block to chunk coordinates.
        if (level.getChunkSource().getChunkNow(road.getX() >> 4, road.getZ() >> 4) == null) return null;
        // The heightmap gives the first position above the top motion-blocking non-leaf block, so
        // below() is the surface block, which must be a dirt path.
        BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, road).below();
        BlockPos anchor = ground.above();
        // The anchor and the block above it need no collision shape and no fluid, giving two
        // blocks of free standing room on the path.
        return level.getBlockState(ground).is(Blocks.DIRT_PATH)
                && level.getBlockState(anchor).getCollisionShape(level, anchor).isEmpty()
                && level.getBlockState(anchor.above()).getCollisionShape(level, anchor.above()).isEmpty()
                && level.getFluidState(anchor).isEmpty() && level.getFluidState(anchor.above()).isEmpty()
                ? anchor.immutable() : null;
    }

    /**
     * One pass over a quest's candidate chunks: cursor indexes the chunk being tested, and preload
     * holds that chunk while it loads and is checked.
     */
    private static final class Search {
        private final ServerLevel level;
        private final DragonEncounterProfile profile;
        private final ResourceLocation locationId;
        private final List<List<BlockPos>> chunks;
        private int cursor;
        private boolean finished;
        private AuthoredLocationChunkService.PreloadHandle preload;

        private Search(ServerLevel level, DragonEncounterProfile profile, ResourceLocation locationId,
                List<List<BlockPos>> chunks) {
            this.level = level;
            this.profile = profile;
            this.locationId = locationId;
            this.chunks = chunks;
        }

        private void tick() {
            // Another path may have planned the location meanwhile; the search then stops and
            // drops its chunk hold.
            if (WorldQuestLocationPlanning.isReady(level, profile.appearanceQuest())) {
                release();
                finished = true;
                return;
            }
            // All chunks were tried without a usable point, so cursor equals the chunk count here,
            // and the search stays finished until reset.
            if (cursor >= chunks.size()) {
                finished = true;
                MegaDragons.LOGGER.error("DRAGON_ROAD_SITE no physical road candidate: profile={} chunks={}",
                        profile.id(), cursor);
                return;
            }
            List<BlockPos> candidates = chunks.get(cursor);
            // The first step for a chunk only starts its preload; checking waits for later ticks.
            if (preload == null) {
                preload = AuthoredLocationChunkService.preload(level, List.of(new ChunkPos(candidates.getFirst())));
                return;
            }
            if (!preload.future().isDone()) return;
            try {
                // Returning inside the try still runs finally, so a failed or cancelled load moves
                // on to the next chunk.
                if (preload.future().isCompletedExceptionally() || preload.future().isCancelled()) {
                    MegaDragons.LOGGER.warn("DRAGON_ROAD_SITE chunk unavailable: profile={} chunk={}",
                            profile.id(), new ChunkPos(candidates.getFirst()));
                    return;
                }
                // Points are tried in shuffled order, and the first one passing physicalAnchor
                // wins.
                for (BlockPos road : candidates) {
                    BlockPos anchor = physicalAnchor(level, road);
                    if (anchor == null) continue;
                    Map<ResourceLocation, BlockPos> anchors = Map.of(LocationAnchorRole.PRIMARY, anchor);
                    // Claims the location as a world singleton at this anchor and commits it at
                    // once, then reports the target to every online player.
                    AuthoredLocationBeginResult claim =
                            AuthoredLocationAuthority.beginWorldSingleton(level, locationId, locationId, anchors);
                    AuthoredLocationAuthority.commit(level, locationId, claim.record().key(), anchors);
                    QuestTarget target = new QuestTarget(level.dimension().location(), anchor.getX(), anchor.getY(), anchor.getZ());
                    for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                        QuestService.authoredLocationReady(player, locationId, target);
                    }
                    finished = true;
                    MegaDragons.LOGGER.info("DRAGON_ROAD_SITE ready: profile={} anchor={} ground=minecraft:dirt_path",
                            profile.id(), anchor);
                    return;
                }
            } finally {
                release();
                cursor++;
            }
        }

        /**
         * Clearing the handle lets tick start a new preload for the next chunk and makes repeated
         * calls do nothing.
         */
        private void release() {
            if (preload != null) {
                AuthoredLocationChunkService.release(level, preload);
                preload = null;
            }
        }
    }
}
