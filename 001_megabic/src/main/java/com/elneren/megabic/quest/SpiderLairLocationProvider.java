/*
 * Places one seed-planned spider rift ruin on the overworld surface for the spider lair quest
 * chain, and builds a per-party underground instance in a separate dimension that the rift leads
 * into. Each call to resolve starts an asynchronous road preflight once per server and reads its
 * site once it finishes. It then preloads the chunks around that site and audits them. Next it
 * either resumes an unfinished authored-location record, generates a fresh lair, or restores a
 * saved one, and finally registers portal endpoints. Static per-server maps hold the pending
 * preflight, the chunk preload, the players deferred until those finish, and a terminal-failure
 * set that stops all further attempts for that server session. Instances sit on a grid of cells
 * chosen from a per-party slot, and wall and surface blocks are picked from a hash of their
 * position, so a rebuild reproduces the same pattern.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megabic.content.SpiderRiftBlock;
import com.elneren.megabic.location.BicAuthoredLocations;
import com.elneren.megabic.world.DungeonDefenders;
import com.elneren.megabic.world.DungeonFixtureService;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLocationDefinition;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.quest.api.AuthoredQuestLocationProvider;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megacore.world.gateway.PreparedBlockLocation;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.OwnedRoadPlanning;
import com.elneren.megacore.world.road.RoadNetworkSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Every piece of state is static, so the throwaway instance that deferInitialization creates to
 * rerun initializePlayer sees the same preflights, preloads and failures.
 */
public final class SpiderLairLocationProvider implements AuthoredQuestLocationProvider {

    public static final ResourceLocation SPIDER_LAIR = BicAuthoredLocations.SPIDER_LAIR.id();
    /**
     * Road id that isOwnedRoadColumn looks up in a road snapshot; construction blocks that sit on
     * this branch's surface are not counted against the site.
     */
    private static final String SPIDER_ROAD_ID = "owned:branch:" + SPIDER_LAIR;
    /**
     * Entity that spawnLairGuards requires; if it is not registered, building an instance throws.
     */
    private static final ResourceLocation BABY_SPIDER = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "baby_spider"
    );
    /**
     * Optional block; Palette falls back to mossy cobblestone when the registry has no entry for
     * it.
     */
    private static final ResourceLocation WEBBED_COBBLESTONE = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "webbed_cobblestone"
    );
    /**
     * Optional block; Palette falls back to a plain cobweb when the registry has no entry for it.
     */
    private static final ResourceLocation COBWEB_COVER = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "cobweb_cover"
    );

    /**
     * Quest whose definition supplies the dimension that initializePlayer resolves the entrance
     * in.
     */
    static final ResourceLocation SPIDER_LAIR_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megacore",
            "missing_watch_09_infested_farm"
    );
    /**
     * Quest for entering the rift; successorAnchor sends it on to the boss arena, and entry portal
     * endpoints are registered under it.
     */
    static final ResourceLocation SPIDER_LAIR_ENTRY_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megacore",
            "missing_watch_09_enter_spider_rift"
    );
    /**
     * Boss quest; initializePlayer fills in its hunt anchor and target, and return portal
     * endpoints are registered under it.
     */
    static final ResourceLocation MOTHER_SPIDER_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megacore",
            "missing_watch_10_mother_spider"
    );

    /**
     * One preflight future per server, created by the first roadPreflightSite call and kept after
     * it completes, so later calls join the same result instead of planning again.
     */
    private static final Map<MinecraftServer, CompletableFuture<OwnedRoadPlanning.SitePreflight>>
            ROAD_PREFLIGHTS = new ConcurrentHashMap<>();
    /**
     * At most one chunk preload per server, tagged with the site it was started for;
     * releaseSitePreload removes it and frees its chunks.
     */
    private static final Map<MinecraftServer, SpiderPreload> SITE_PRELOADS = new ConcurrentHashMap<>();
    /**
     * Once a server is in this set, roadPreflightSite returns null and isPreparing returns false,
     * so nothing is retried until reset runs.
     */
    private static final Set<MinecraftServer> TERMINAL_SEED_FAILURES = ConcurrentHashMap.newKeySet();
    /**
     * Players per server whose initialization is waiting on a future; a player is queued at most
     * once until the callback removes them.
     */
    private static final Map<MinecraftServer, Set<UUID>> PREFLIGHT_INITIALIZATION_WAITERS =
            new ConcurrentHashMap<>();

    /**
     * Clears the waiter sets before dropping them, so a completion callback still in flight fails
     * its remove check and returns without rerunning initialization; futures are cancelled without
     * interrupting their threads.
     */
    static void reset() {
        PREFLIGHT_INITIALIZATION_WAITERS.values().forEach(Set::clear);
        PREFLIGHT_INITIALIZATION_WAITERS.clear();
        ROAD_PREFLIGHTS.values().forEach(future -> future.cancel(false));
        ROAD_PREFLIGHTS.clear();
        SITE_PRELOADS.values().forEach(preload -> preload.handle().future().cancel(false));
        SITE_PRELOADS.clear();
        TERMINAL_SEED_FAILURES.clear();
    }

    /**
     * Registers a generator that returns the ruin and portal as a position-to-state map instead of
     * writing blocks. Because put overwrites, a later write at the same position wins, just as
     * with direct placement where the portal is built over the ruin.
     */
    static void registerWorldgen() {
        PreparedBlockLocation.register(SPIDER_LAIR, (anchor, approach) -> {
            Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
            // The positions given by BlockPos.betweenClosed are one mutable object that is reused,
            // so each key is copied; without it, every entry would alias the last position.
            java.util.function.BiConsumer<BlockPos, BlockState> sink = (pos, state) ->
                    blocks.put(pos.immutable(), state);
            buildSurfaceRuin(sink, anchor, approach, Palette.create());
            buildPortal(sink, anchor, Palette.create());
            return blocks;
        });
    }

    /**
     * Dimension that holds every party's instance; instanceOrigin logs an error and returns null
     * when the server has no such level.
     */
    public static final ResourceKey<Level> SPIDER_LAIR_DIMENSION = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("megabic", "spider_lair_instance")
    );

    /**
     * Stored per party once a build completes; ensureInstance rebuilds any instance whose stored
     * version is lower, so raising this rebuilds old instances when they are next visited.
     */
    private static final int INSTANCE_LAYOUT_VERSION = 3;
    /**
     * Distance between instance cells on both axes, and the grid that emergencyDestination and
     * deathArrival snap positions to.
     */
    static final int INSTANCE_SPACING = 192;
    /**
     * Slots fill a row of this many cells before moving one cell south; slot 1025 gives column 1,
     * row 1, origin (192, 80, 192).
     */
    private static final int INSTANCE_GRID_WIDTH = 1024;
    private static final int INSTANCE_FLOOR_Y = 80;
    /**
     * The instance portal stands 10 blocks north of the origin, inside the arrival chamber
     * centered 7 blocks north, whose floor runs from z -13 to -1.
     */
    private static final int INSTANCE_PORTAL_OFFSET_Z = -10;
    // Arrival point, measured south of the instance portal.
    static final int INSTANCE_ARRIVAL_OFFSET_Z = 6;
    /**
     * Boss arena center relative to the instance origin, shared by the arena builder, its
     * decoration, its fixtures and spiderBossAnchor.
     */
    private static final int ARENA_OFFSET_Z = 40;

    /**
     * Half-extents of the 17 by 17 column around the surface entrance that is preloaded and
     * audited; spiderChunks and inspectDetailedSite must build the same box.
     */
    private static final int FOOTPRINT_MIN_X = -8;
    private static final int FOOTPRINT_MAX_X = 8;
    private static final int FOOTPRINT_MIN_Z = -8;
    private static final int FOOTPRINT_MAX_Z = 8;
    /**
     * Construction blocks within this horizontal distance of the entrance are never excused as
     * road surface, even when they lie on the road.
     */
    private static final int ROAD_PROTECTED_FOOTPRINT_RADIUS = 3;

    @Override
    public ResourceLocation id() {
        return SPIDER_LAIR;
    }

    /**
     * Null-tolerant because it calls equals on the constant, so a definition with no authored
     * location is simply not supported.
     */
    private static boolean supports(@Nullable ResourceLocation authoredLocation) {
        return SPIDER_LAIR.equals(authoredLocation);
    }

    /**
     * Returns null whenever work is still pending (preflight, chunk preload, prepared worldgen) or
     * after a terminal failure, and otherwise returns the surface entrance. There are three cases:
     * an unfinished record is resumed and committed, no record at all leads to fresh generation,
     * and a saved entrance is checked against the seed plan and its surface and instance are
     * restored.
     */
    @Override
    public @Nullable QuestTarget resolve(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition definition,
            BlockPos origin
    ) {
        QuestLocationDefinition location = definition.location();
        if (location == null || !supports(location.authoredLocation())) {
            return null;
        }

        // Null until the asynchronous preflight completes, and null for good once the server has a
        // terminal failure.
        OwnedRoadPlanning.SitePreflight seedSite = roadPreflightSite(level);
        if (seedSite == null) {
            return null;
        }
        // When prepared worldgen has a plan but the authority has no current record, the placement
        // is requested from prepared worldgen and this call waits by returning null.
        if (PreparedLocationWorldgen.plan(level, SPIDER_LAIR).isPresent()
                && AuthoredLocationAuthority.current(level.getServer(), SPIDER_LAIR).isEmpty()) {
            PreparedLocationWorldgen.request(level, SPIDER_LAIR);
            return null;
        }

        // A saved entrance in a different dimension from this level is treated as if none were
        // saved, so the lair is recovered or generated here.
        QuestTarget saved = BicExteriorLocations.entrance(level, SPIDER_LAIR);
        if (saved == null || !level.dimension().location().equals(saved.dimension())) {
            // A record that was begun but not committed is resumed at its recorded anchors rather
            // than generated anew.
            AuthoredLocationRecord unfinished = AuthoredLocationAuthority.unfinished(
                    level.getServer(), SPIDER_LAIR).orElse(null);
            if (unfinished != null) {
                BlockPos anchor = unfinished.requireAnchor(LocationAnchorRole.ENTRANCE);
                BlockPos approach = unfinished.requireAnchor(LocationAnchorRole.APPROACH);
                BlockPos safeArrival = unfinished.requireAnchor(LocationAnchorRole.SAFE_ARRIVAL);
                // The recorded anchors must still match the seed plan exactly; a mismatch fails
                // the record and stops all retries for this server.
                try {
                    requireSeedOwnedAnchors(seedSite, anchor, approach, safeArrival);
                } catch (IllegalStateException failure) {
                    failUnfinished(level, unfinished, failure);
                    markTerminalSeedFailure(level, failure.getMessage(), failure);
                    return null;
                }
                // Null while the footprint chunks load; the record stays unfinished and a later
                // call resumes at this point.
                List<LevelChunk> loaded = preloadedFootprint(level, seedSite, player);
                if (loaded == null) {
                    return null;
                }
                // The loaded audit allows an existing lair here, because a partly built ruin
                // contains cobblestone and cracked stone bricks that the construction scan would
                // count; block entities and surface water still fail it.
                if (!inspectDetailedSite(level, anchor, approach, loaded, true).safe()) {
                    failUnfinished(level, unfinished, new IllegalStateException(
                            "Spider Lair recovery footprint failed its loaded audit"));
                    releaseSitePreload(level);
                    markTerminalSeedFailure(
                            level,
                            "Spider Lair recovery footprint failed its loaded audit",
                            null
                    );
                    return null;
                }
                // A FAILED record is passed to repair, and the record it returns is used for the
                // commit below.
                if (unfinished.lifecycle() == LocationLifecycle.FAILED) {
                    unfinished = AuthoredLocationAuthority.repair(
                            level, SPIDER_LAIR, unfinished.key());
                }
                QuestTarget target = targetAt(level, anchor);
                // Rebuilds the ruin and portal unless the rift block and its catalyst are both in
                // place.
                ensureSurfaceEntrance(level, target, approach);
                // The instance is rebuilt by force during recovery; if the instance dimension is
                // unavailable the record is failed and the server gives up.
                if (ensureInstance(player, true) == null) {
                    AuthoredLocationAuthority.fail(level, SPIDER_LAIR, unfinished.key());
                    releaseSitePreload(level);
                    markTerminalSeedFailure(level, "Spider Lair instance preparation failed", null);
                    return null;
                }
                // Commits with the anchors already stored on the record, which the checks above
                // proved equal to the seed plan.
                AuthoredLocationAuthority.commit(
                        level, SPIDER_LAIR, unfinished.key(), unfinished.anchors());
                registerEntryEndpoint(player, target);
                releaseSitePreload(level);
                return target;
            }
            // No record at all, so the lair is generated from the seed site once its chunks are
            // loaded.
            List<LevelChunk> loaded = preloadedFootprint(level, seedSite, player);
            if (loaded == null) {
                return null;
            }
            QuestTarget generated = generateSpiderLair(level, player, seedSite, loaded);
            releaseSitePreload(level);
            if (generated != null) {
                registerEntryEndpoint(player, generated);
            }
            return generated;
        }

        // A saved entrance without a record is an inconsistent state and throws here instead of
        // returning null.
        AuthoredLocationRecord current = AuthoredLocationAuthority.current(
                level.getServer(), SPIDER_LAIR).orElseThrow(() -> new IllegalStateException(
                        "Spider Lair entrance exists without its authored location record"));
        BlockPos savedEntrance = new BlockPos(saved.x(), saved.y(), saved.z());
        BlockPos savedApproach = current.requireAnchor(LocationAnchorRole.APPROACH);
        BlockPos savedSafeArrival = current.requireAnchor(LocationAnchorRole.SAFE_ARRIVAL);
        try {
            // Unlike recovery, a mismatch here only marks the terminal failure; no record is
            // failed.
            requireSeedOwnedAnchors(seedSite, savedEntrance, savedApproach, savedSafeArrival);
        } catch (IllegalStateException failure) {
            markTerminalSeedFailure(level, failure.getMessage(), failure);
            return null;
        }
        List<LevelChunk> loaded = preloadedFootprint(level, seedSite, player);
        if (loaded == null) {
            return null;
        }
        // ensureInstance without forcing rebuilds only when the party's layout version is out of
        // date, and its result is not checked on this path.
        ensureSurfaceEntrance(level, saved, savedApproach);
        ensureInstance(player, false);
        registerEntryEndpoint(player, saved);
        releaseSitePreload(level);
        return saved;
    }

    /**
     * True while the preflight, the chunk preload or prepared exterior worldgen is still running,
     * and false once the server has a terminal failure even if a future is still running, so a
     * null from resolve can be told apart as waiting or given up.
     */
    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition definition) {
        QuestLocationDefinition location = definition.location();
        if (location == null || !supports(location.authoredLocation())) {
            return false;
        }
        MinecraftServer server = player.getServer();
        return !TERMINAL_SEED_FAILURES.contains(server)
                && (roadPreflightPending(server)
                || sitePreloadPending(server)
                || BicExteriorLocations.preparing(server.overworld(), SPIDER_LAIR));
    }

    /**
     * For the rift entry quest only, the next target is the boss arena in the player's party
     * instance, with the party slot allowed to be created; if the instance dimension is
     * unavailable the entrance is kept.
     */
    @Override
    public QuestTarget successorAnchor(
            ServerPlayer player,
            QuestDefinition definition,
            QuestTarget entrance
    ) {
        QuestLocationDefinition location = definition.location();
        if (location != null
                && SPIDER_LAIR.equals(location.authoredLocation())
                && SPIDER_LAIR_ENTRY_QUEST.equals(definition.id())) {
            QuestTarget bossAnchor = spiderBossAnchor(player, true);
            return bossAnchor == null ? entrance : bossAnchor;
        }
        return entrance;
    }

    /**
     * Only the party's instance layout data is reset; the shared surface entrance and its authored
     * record are left alone.
     */
    @Override
    public void clearSavedLocation(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition definition
    ) {
        QuestLocationDefinition location = definition.location();
        if (location == null || !supports(location.authoredLocation())) {
            return;
        }
        SpiderLairInstanceData.get(level).resetLayout(PartyContext.partyId(player));
    }

    /**
     * Runs only when the location, entry or boss quest is active. It waits for the road preflight,
     * then restores the saved surface and instance. If the boss fight is live but has no hunt
     * anchor, it then resolves the entrance and points the boss quest at the arena.
     */
    @Override
    public void initializePlayer(ServerPlayer player) {
        boolean locationActive = QuestProgress.status(player, SPIDER_LAIR_QUEST)
                == QuestStatus.ACTIVE;
        boolean entryActive = QuestProgress.status(player, SPIDER_LAIR_ENTRY_QUEST)
                == QuestStatus.ACTIVE;
        boolean bossActive = QuestProgress.status(player, MOTHER_SPIDER_QUEST)
                == QuestStatus.ACTIVE;
        // The boss quest counts as combat only until it is waiting for an NPC turn-in; after that
        // no anchor is prepared.
        boolean bossCombatActive = bossActive
                && !QuestService.isAwaitingNpcTurnIn(player, MOTHER_SPIDER_QUEST);
        if (!locationActive && !entryActive && !bossActive) {
            return;
        }
        // Before the preflight finishes, the player is queued on its future and this method reruns
        // on the server thread once it completes; after a terminal failure the future is already
        // done, so nothing is queued.
        if (roadPreflightSite(player.getServer().overworld()) == null) {
            deferInitialization(player, ROAD_PREFLIGHTS.get(player.getServer()));
            return;
        }

        if (locationActive || entryActive || bossActive) {
            refreshSavedSpiderLairCombat(player);
        }
        // An existing hunt anchor means the boss quest was already set up, so the work stops here.
        if (!bossCombatActive
                || QuestProgress.huntAnchor(player, MOTHER_SPIDER_QUEST).isPresent()) {
            return;
        }

        QuestDefinition locationDefinition = QuestRepository.get(SPIDER_LAIR_QUEST)
                .orElse(null);
        if (locationDefinition == null || locationDefinition.location() == null) {
            return;
        }

        // The entrance is resolved in the dimension named by the location quest, not the dimension
        // of the boss quest.
        ResourceKey<Level> dimensionKey = ResourceKey.create(
                Registries.DIMENSION,
                locationDefinition.location().dimension()
        );
        ServerLevel targetLevel = player.getServer().getLevel(dimensionKey);
        if (targetLevel == null) {
            return;
        }

        // The player's own position is used only when they already stand in the target level;
        // otherwise the level's shared spawn is used.
        BlockPos origin = player.serverLevel() == targetLevel
                ? player.blockPosition()
                : targetLevel.getSharedSpawnPos();
        // Null while the site is still preparing; preloadedFootprint queues this player, so the
        // method runs again once the chunks are loaded.
        QuestTarget entrance = resolve(targetLevel, player, locationDefinition, origin);
        if (entrance == null) {
            return;
        }

        QuestTarget bossAnchor = spiderBossAnchor(player, true);
        if (bossAnchor == null) {
            return;
        }
        // The boss quest gets two positions: the hunt anchor and entity position are the arena,
        // while the navigation target is the surface entrance the player must walk to first.
        QuestProgress.setHuntAnchor(player, MOTHER_SPIDER_QUEST, bossAnchor);
        QuestProgress.setTarget(player, MOTHER_SPIDER_QUEST, entrance);
        QuestProgress.updateTargetEntityPosition(
                player,
                MOTHER_SPIDER_QUEST,
                bossAnchor
        );
        // Clears any entity bound to the target, so the boss quest tracks the anchor position
        // instead.
        QuestProgress.clearTargetEntityBinding(player, MOTHER_SPIDER_QUEST);
        MegaBornInChaos.LOGGER.info(
                "Prepared Spider Lair boss anchor for {} at {} {} {}",
                player.getGameProfile().getName(),
                bossAnchor.x(),
                bossAnchor.y(),
                bossAnchor.z()
        );
    }

    /**
     * Restores the lair for a player whose entrance and record already exist and returns false at
     * the first missing piece. It checks the anchors, preloads the chunks, repairs the surface,
     * ensures the instance, and registers the entry and return endpoints before reporting the
     * location ready. The preload is released on every path after it was obtained, except when it
     * is still loading, in which case this player is queued.
     */
    private static boolean refreshSavedSpiderLairCombat(ServerPlayer player) {
        ServerLevel overworld = player.getServer().overworld();
        QuestTarget entrance = surfaceEntrance(player);
        if (entrance == null) {
            return false;
        }
        OwnedRoadPlanning.SitePreflight seedSite = roadPreflightSite(overworld);
        if (seedSite == null) {
            return false;
        }
        AuthoredLocationRecord current = AuthoredLocationAuthority.current(
                player.getServer(), SPIDER_LAIR).orElse(null);
        if (current == null) {
            return false;
        }
        BlockPos savedEntrance = new BlockPos(entrance.x(), entrance.y(), entrance.z());
        BlockPos approach = current.requireAnchor(LocationAnchorRole.APPROACH);
        BlockPos safeArrival = current.requireAnchor(LocationAnchorRole.SAFE_ARRIVAL);
        try {
            requireSeedOwnedAnchors(seedSite, savedEntrance, approach, safeArrival);
        } catch (IllegalStateException failure) {
            markTerminalSeedFailure(overworld, failure.getMessage(), failure);
            return false;
        }
        List<LevelChunk> loaded = preloadedFootprint(overworld, seedSite, player);
        if (loaded == null) {
            return false;
        }
        ensureSurfaceEntrance(overworld, entrance, approach);

        QuestTarget instance = ensureInstance(player, false);
        if (instance == null) {
            releaseSitePreload(overworld);
            return false;
        }
        registerEntryEndpoint(player, entrance);
        registerReturnEndpoint(player);
        QuestService.authoredLocationReady(player, SPIDER_LAIR, entrance);
        releaseSitePreload(overworld);
        MegaBornInChaos.LOGGER.info(
                "Refreshed instanced Spider Lair for {} at {} {} {}",
                player.getGameProfile().getName(),
                instance.x(),
                instance.y(),
                instance.z()
        );
        return true;
    }

    /**
     * The endpoint is one block above the saved base because buildPortal puts the rift blocks at
     * heights 1 to 3 above its base center.
     */
    private static boolean registerEntryEndpoint(ServerPlayer player, QuestTarget surfaceBase) {
        QuestTarget portal = new QuestTarget(
                surfaceBase.dimension(),
                surfaceBase.x(),
                surfaceBase.y() + 1,
                surfaceBase.z()
        );
        return QuestPortalEndpointService.materialized(
                player,
                SPIDER_LAIR_ENTRY_QUEST,
                PortalEndpointRole.ENTRY,
                MegaBicContent.SPIDER_RIFT.getId(),
                portal
        );
    }

    /**
     * Uses create false, so no return endpoint is registered for a party whose instance was never
     * built.
     */
    static boolean registerReturnEndpoint(ServerPlayer player) {
        QuestTarget portal = instancePortal(player, false);
        return portal != null
                && QuestPortalEndpointService.materialized(
                player,
                MOTHER_SPIDER_QUEST,
                PortalEndpointRole.RETURN,
                MegaBicContent.SPIDER_RIFT.getId(),
                portal
        );
    }

    /**
     * One block above the arena floor center, 40 blocks south of the instance origin. With create
     * true the party slot is looked up even when no layout has been built yet.
     */
    public static @Nullable QuestTarget spiderBossAnchor(ServerPlayer player, boolean create) {
        QuestTarget origin = instanceOrigin(player, create);
        return origin == null
                ? null
                : new QuestTarget(
                origin.dimension(),
                origin.x(),
                origin.y() + 1,
                origin.z() + ARENA_OFFSET_Z
        );
    }

    static @Nullable QuestTarget surfaceEntrance(ServerPlayer player) {
        return savedSurfaceEntrance(player.getServer().overworld(), player.getUUID());
    }

    /**
     * The entrance is one per level for this lair, so the player id does not affect the result.
     */
    static @Nullable QuestTarget savedSurfaceEntrance(ServerLevel level, UUID playerId) {
        return BicExteriorLocations.entrance(level, SPIDER_LAIR);
    }

    /**
     * One block above the instance portal's base, 10 blocks north of the origin; null when the
     * dimension is unavailable, or when create is false and no layout has been built.
     */
    static @Nullable QuestTarget instancePortal(ServerPlayer player, boolean create) {
        QuestTarget origin = instanceOrigin(player, create);
        return origin == null
                ? null
                : new QuestTarget(
                origin.dimension(),
                origin.x(),
                origin.y() + 1,
                origin.z() + INSTANCE_PORTAL_OFFSET_Z
        );
    }

    /**
     * A player whose instance is built is sent 6 blocks south of their own portal. Any other
     * entity is snapped to the nearest grid cell: x 250 rounds 250/192 = 1.30 to 1, giving 192; z
     * -100 rounds -0.52 to -1, giving -192 - 10 + 6 = -196; y is the floor plus one, 81.
     */
    static BlockPos emergencyDestination(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            QuestTarget portal = instancePortal(player, false);
            if (portal != null) {
                return new BlockPos(portal.x(), portal.y(), portal.z() + INSTANCE_ARRIVAL_OFFSET_Z);
            }
        }
        int gridX = (int) Math.round(entity.getX() / (double) INSTANCE_SPACING);
        int gridZ = (int) Math.round(entity.getZ() / (double) INSTANCE_SPACING);
        return new BlockPos(
                gridX * INSTANCE_SPACING,
                INSTANCE_FLOOR_Y + 1,
                gridZ * INSTANCE_SPACING + INSTANCE_PORTAL_OFFSET_Z + INSTANCE_ARRIVAL_OFFSET_Z
        );
    }

    /**
     * Always snaps to the nearest grid cell's arrival point, with no slot lookup, so it works for
     * any entity standing inside some cell.
     */
    static BlockPos deathArrival(Entity entity) {
        int gridX = (int) Math.round(entity.getX() / (double) INSTANCE_SPACING);
        int gridZ = (int) Math.round(entity.getZ() / (double) INSTANCE_SPACING);
        return new BlockPos(
                gridX * INSTANCE_SPACING,
                INSTANCE_FLOOR_Y + 1,
                gridZ * INSTANCE_SPACING + INSTANCE_PORTAL_OFFSET_Z + INSTANCE_ARRIVAL_OFFSET_Z
        );
    }

    /**
     * Maps the party's slot to a cell with floorMod and floorDiv, which stay correct for negative
     * slots; slot 3 gives column 3, row 0, origin (576, 80, 0). With create false, a party whose
     * layout version is zero or below gets null.
     */
    private static @Nullable QuestTarget instanceOrigin(ServerPlayer player, boolean create) {
        ServerLevel instanceLevel = player.getServer().getLevel(SPIDER_LAIR_DIMENSION);
        if (instanceLevel == null) {
            MegaBornInChaos.LOGGER.error(
                    "Spider Lair instance dimension {} is unavailable",
                    SPIDER_LAIR_DIMENSION.location()
            );
            return null;
        }

        SpiderLairInstanceData data = SpiderLairInstanceData.get(instanceLevel);
        if (!create && data.layoutVersion(PartyContext.partyId(player)) <= 0) {
            return null;
        }

        int slot = data.slotFor(PartyContext.partyId(player));
        int gridX = Math.floorMod(slot, INSTANCE_GRID_WIDTH);
        int gridZ = Math.floorDiv(slot, INSTANCE_GRID_WIDTH);
        BlockPos origin = new BlockPos(
                gridX * INSTANCE_SPACING,
                INSTANCE_FLOOR_Y,
                gridZ * INSTANCE_SPACING
        );
        return targetAt(instanceLevel, origin);
    }

    /**
     * Rebuilds the instance when forced or when the stored layout version is older than the
     * current one, then returns the origin either way; null only when the dimension is
     * unavailable.
     */
    private static @Nullable QuestTarget ensureInstance(ServerPlayer player, boolean forceBuild) {
        QuestTarget originTarget = instanceOrigin(player, true);
        if (originTarget == null) {
            return null;
        }
        ServerLevel instanceLevel = player.getServer().getLevel(SPIDER_LAIR_DIMENSION);
        if (instanceLevel == null) {
            return null;
        }

        SpiderLairInstanceData data = SpiderLairInstanceData.get(instanceLevel);
        BlockPos origin = new BlockPos(originTarget.x(), originTarget.y(), originTarget.z());
        if (forceBuild
                || data.layoutVersion(PartyContext.partyId(player)) < INSTANCE_LAYOUT_VERSION) {
            // Before a forced rebuild, the defenders tracked for this instance's grid cell are
            // reset, so that cell's defenders are placed afresh by the new build.
            if (forceBuild) {
                DungeonDefenders.reset(
                        instanceLevel,
                        OwnedInstanceRegistry.gridCell(instanceLevel, origin, INSTANCE_SPACING)
                );
            }
            placeSpiderInstance(instanceLevel, origin);
            // The version is recorded only after placement returns; if spawnLairGuards throws,
            // nothing is recorded and the next call builds again.
            data.setLayoutVersion(PartyContext.partyId(player), INSTANCE_LAYOUT_VERSION);
            MegaBornInChaos.LOGGER.info(
                    "Built Spider Lair instance {} for {} at {} {} {}",
                    INSTANCE_LAYOUT_VERSION,
                    player.getGameProfile().getName(),
                    origin.getX(),
                    origin.getY(),
                    origin.getZ()
            );
        }
        return originTarget;
    }

    /**
     * Treats the rift block one above the base and the sculk catalyst four above, both placed by
     * buildPortal, as proof the entrance is intact; otherwise the whole ruin and portal are
     * written again over what is there.
     */
    private static void ensureSurfaceEntrance(
            ServerLevel level,
            QuestTarget entrance,
            BlockPos approach
    ) {
        BlockPos position = new BlockPos(entrance.x(), entrance.y(), entrance.z());
        if (level.getBlockState(position.above()).is(MegaBicContent.SPIDER_RIFT.get())
                && level.getBlockState(position.above(4)).is(Blocks.SCULK_CATALYST)) {
            return;
        }
        buildSurfaceRuin(level, position, approach, Palette.create());
        buildPortal(level, position, Palette.create());
    }

    /**
     * computeIfAbsent starts at most one preflight per server. Returns null until the future
     * completes, and also returns null when it completed with an exception, because join wraps
     * that in a CompletionException.
     */
    private static @Nullable OwnedRoadPlanning.SitePreflight roadPreflightSite(
            ServerLevel level
    ) {
        MinecraftServer server = level.getServer();
        if (TERMINAL_SEED_FAILURES.contains(server)) {
            return null;
        }
        final CompletableFuture<OwnedRoadPlanning.SitePreflight> preflight;
        try {
            preflight = ROAD_PREFLIGHTS.computeIfAbsent(server, ignored -> {
                MegaBornInChaos.LOGGER.info(
                        "Started seed-owned road preflight for Spider Lair ({})",
                        SPIDER_LAIR
                );
                CompletableFuture<OwnedRoadPlanning.SitePreflight> started =
                        OwnedRoadPlanning.prepareSiteAsync(level, SPIDER_LAIR);
                // An exceptional completion marks the server as failed from the callback itself,
                // so isPreparing turns false even before resolve runs again.
                started.whenComplete((site, failure) -> {
                    if (failure != null) {
                        markTerminalSeedFailure(
                                level,
                                "Spider Lair road preflight raised an exception",
                                failure
                        );
                    }
                });
                return started;
            });
        } catch (RuntimeException failure) {
            markTerminalSeedFailure(
                    level,
                    "Spider Lair seed plan could not be resolved",
                    failure
            );
            return null;
        }
        if (!preflight.isDone()) {
            return null;
        }
        try {
            return preflight.join();
        } catch (CompletionException failure) {
            return null;
        }
    }

    private static boolean roadPreflightPending(MinecraftServer server) {
        CompletableFuture<OwnedRoadPlanning.SitePreflight> preflight =
                ROAD_PREFLIGHTS.get(server);
        return preflight != null && !preflight.isDone();
    }

    private static boolean sitePreloadPending(MinecraftServer server) {
        SpiderPreload preload = SITE_PRELOADS.get(server);
        return preload != null && !preload.handle().future().isDone();
    }

    /**
     * Queues a player at most once per server, whatever future they are waiting on. When the
     * future completes, the callback runs on the server thread, removes the player, and drops the
     * server's set once it is empty. It reruns initializePlayer only if the future succeeded, the
     * server has no terminal failure, and the player is still online.
     */
    private static void deferInitialization(
            ServerPlayer player,
            @Nullable CompletableFuture<?> prerequisite
    ) {
        MinecraftServer server = player.getServer();
        // A missing or already completed prerequisite queues nothing, because the caller's state
        // will not change by waiting.
        if (prerequisite == null || prerequisite.isDone()) {
            return;
        }
        Set<UUID> waiters = PREFLIGHT_INITIALIZATION_WAITERS.computeIfAbsent(
                server,
                ignored -> ConcurrentHashMap.newKeySet()
        );
        UUID playerId = player.getUUID();
        if (!waiters.add(playerId)) {
            return;
        }
        prerequisite.whenComplete((ignored, failure) -> server.execute(() -> {
            if (!waiters.remove(playerId)) {
                return;
            }
            if (waiters.isEmpty()) {
                // The two-argument remove drops the set only if it is still the one mapped, so a
                // set created after a reset is left alone.
                PREFLIGHT_INITIALIZATION_WAITERS.remove(server, waiters);
            }
            if (failure != null || TERMINAL_SEED_FAILURES.contains(server)) {
                return;
            }
            ServerPlayer online = server.getPlayerList().getPlayer(playerId);
            if (online != null) {
                new SpiderLairLocationProvider().initializePlayer(online);
            }
        }));
    }

    /**
     * Starts one chunk preload per server for the site's footprint and returns the loaded chunks
     * once every chunk has arrived. While loading it queues the player and returns null. A
     * different site, a short result or a failed load is terminal, and the last two also release
     * the preload.
     */
    private static @Nullable List<LevelChunk> preloadedFootprint(
            ServerLevel level,
            OwnedRoadPlanning.SitePreflight site,
            ServerPlayer player
    ) {
        MinecraftServer server = level.getServer();
        SpiderPreload preload = SITE_PRELOADS.computeIfAbsent(server, ignored -> {
            List<ChunkPos> footprintChunks = spiderChunks(site.primary().above(), site.roadApproach());
            return new SpiderPreload(
                    site,
                    AuthoredLocationChunkService.preload(level, footprintChunks)
            );
        });
        // A preload started for one site must not be reused for another, so a changed preflight
        // result stops all retries.
        if (!preload.site().equals(site)) {
            markTerminalSeedFailure(
                    level,
                    "Spider Lair preload changed its seed-owned site",
                    null
            );
            return null;
        }
        if (!preload.handle().future().isDone()) {
            deferInitialization(player, preload.handle().future());
            return null;
        }
        try {
            List<LevelChunk> chunks = preload.handle().future().join();
            // Fewer chunks than were requested means the audit could not see the whole footprint,
            // so it is treated as a failure rather than audited in part.
            if (chunks.size() != preload.handle().chunks().size()) {
                markTerminalSeedFailure(
                        level,
                        "Spider Lair did not preload its full footprint",
                        null
                );
                releaseSitePreload(level);
                return null;
            }
            return List.copyOf(chunks);
        } catch (CompletionException failure) {
            markTerminalSeedFailure(
                    level,
                    "Spider Lair footprint preload failed",
                    failure
            );
            releaseSitePreload(level);
            return null;
        }
    }

    /**
     * Converts the footprint box into chunk coordinates with floorDiv, which rounds negative
     * coordinates down. An entrance at x 100, z -5 covers x 92..108 (chunks 5..6) and z -13..3
     * (chunks -1..0), giving four chunks; the height range does not change which chunks are
     * chosen.
     */
    private static List<ChunkPos> spiderChunks(BlockPos entrance, BlockPos approach) {
        int minimumY = Math.min(entrance.getY(), approach.getY()) - 2;
        int maximumY = Math.max(entrance.getY(), approach.getY()) + 7;
        BoundingBox footprint = new BoundingBox(
                entrance.getX() + FOOTPRINT_MIN_X,
                minimumY,
                entrance.getZ() + FOOTPRINT_MIN_Z,
                entrance.getX() + FOOTPRINT_MAX_X,
                maximumY,
                entrance.getZ() + FOOTPRINT_MAX_Z
        );
        ChunkPos minimum = new ChunkPos(
                Math.floorDiv(footprint.minX(), 16),
                Math.floorDiv(footprint.minZ(), 16)
        );
        ChunkPos maximum = new ChunkPos(
                Math.floorDiv(footprint.maxX(), 16),
                Math.floorDiv(footprint.maxZ(), 16)
        );
        return ChunkPos.rangeClosed(minimum, maximum).toList();
    }

    /**
     * Removing before releasing makes a second call a no-op, so the several release points in
     * resolve cannot free the same handle twice.
     */
    private static void releaseSitePreload(ServerLevel level) {
        SpiderPreload preload = SITE_PRELOADS.remove(level.getServer());
        if (preload != null) {
            AuthoredLocationChunkService.release(level, preload.handle());
        }
    }

    /**
     * The entrance must be exactly one block above the plan's primary position; a null site or
     * entrance throws as well. Returns an immutable copy.
     */
    static BlockPos requireSeedOwnedEntrance(
            AuthoredLocationSeedPlan.Site site,
            BlockPos entrance
    ) {
        BlockPos expected = site == null ? null : site.primary().above();
        if (entrance == null || !entrance.equals(expected)) {
            throw new IllegalStateException(
                    "Spider Lair entrance must equal the exact seed-planned surface site"
            );
        }
        return entrance.immutable();
    }

    /**
     * Same rule as the overload above, for a preflight result instead of a seed plan site.
     */
    static BlockPos requireSeedOwnedEntrance(
            OwnedRoadPlanning.SitePreflight site,
            BlockPos entrance
    ) {
        BlockPos expected = site == null ? null : site.primary().above();
        if (entrance == null || !entrance.equals(expected)) {
            throw new IllegalStateException(
                    "Spider Lair entrance must equal the exact seed-planned surface site"
            );
        }
        return entrance.immutable();
    }

    /**
     * On top of the entrance rule, both the approach and the safe arrival must equal the
     * preflight's road approach, so these three anchors are fixed entirely by the seed.
     */
    private static void requireSeedOwnedAnchors(
            OwnedRoadPlanning.SitePreflight site,
            BlockPos entrance,
            BlockPos approach,
            BlockPos safeArrival
    ) {
        requireSeedOwnedEntrance(site, entrance);
        BlockPos roadApproach = site.roadApproach();
        if (!roadApproach.equals(approach) || !roadApproach.equals(safeArrival)) {
            throw new IllegalStateException(
                    "Spider Lair approach and safe arrival must equal the seed-planned road surface approach"
            );
        }
    }

    /**
     * Only a PREPARING record is moved to failed; a record that is already failed stays as it is.
     * A failure of the transition itself is attached as suppressed to the given throwable instead
     * of replacing it.
     */
    private static void failUnfinished(
            ServerLevel level,
            AuthoredLocationRecord unfinished,
            Throwable failure
    ) {
        if (unfinished.lifecycle() != LocationLifecycle.PREPARING) {
            return;
        }
        try {
            AuthoredLocationAuthority.fail(level, SPIDER_LAIR, unfinished.key());
        } catch (RuntimeException transitionFailure) {
            failure.addSuppressed(transitionFailure);
        }
    }

    /**
     * add returns false when the server is already marked, so only the first reason is logged in
     * each server session.
     */
    private static void markTerminalSeedFailure(
            ServerLevel level,
            String reason,
            @Nullable Throwable failure
    ) {
        if (!TERMINAL_SEED_FAILURES.add(level.getServer())) {
            return;
        }
        if (failure == null) {
            MegaBornInChaos.LOGGER.error(
                    "{}; Spider Lair will not retry this server session",
                    reason
            );
        } else {
            MegaBornInChaos.LOGGER.error(
                    "{}; Spider Lair will not retry this server session",
                    reason,
                    failure
            );
        }
    }

    /**
     * Checks, in order, that the entrance matches the seed, that the corridor geometry is valid,
     * that the build-height margins hold, and that the loaded audit passes, all before touching
     * any block; every failure is terminal. The margins repeat the footprint box, so with a
     * minimum build height of -64 the lower of the entrance and approach heights must be above
     * -62.
     */
    private static @Nullable QuestTarget generateSpiderLair(
            ServerLevel level,
            ServerPlayer player,
            OwnedRoadPlanning.SitePreflight seedSite,
            List<LevelChunk> loadedChunks
    ) {
        BlockPos entrance = seedSite.primary().above();
        requireSeedOwnedEntrance(seedSite, entrance);
        BlockPos approach = seedSite.roadApproach();
        try {
            gradedCorridorCenters(entrance, approach);
        } catch (IllegalStateException failure) {
            markTerminalSeedFailure(level, failure.getMessage(), failure);
            return null;
        }
        if (Math.min(entrance.getY(), approach.getY()) - 2 <= level.getMinBuildHeight()
                || Math.max(entrance.getY(), approach.getY()) + 7 >= level.getMaxBuildHeight()) {
            markTerminalSeedFailure(
                    level,
                    "Spider Lair seed site exceeds its build-height boundary",
                    null
            );
            return null;
        }
        if (!inspectDetailedSite(level, entrance, approach, loadedChunks, false).safe()) {
            markTerminalSeedFailure(
                    level,
                    "Spider Lair exact seed footprint failed the detailed site audit",
                    null
            );
            return null;
        }

        QuestTarget result = placeResolvedLair(level, player, seedSite, entrance);
        if (result == null) {
            markTerminalSeedFailure(level, "Spider Lair physical placement failed", null);
        }
        return result;
    }

    /**
     * Audits the same box that spiderChunks preloads. Any block entity inside it or any surface
     * water fails the site. Structures and construction blocks fail it only when allowExistingLair
     * is false.
     */
    private static SiteInspection inspectDetailedSite(
            ServerLevel level,
            BlockPos entrance,
            BlockPos approach,
            List<LevelChunk> loadedChunks,
            boolean allowExistingLair
    ) {
        BoundingBox footprint = new BoundingBox(
                entrance.getX() + FOOTPRINT_MIN_X,
                Math.min(entrance.getY(), approach.getY()) - 2,
                entrance.getZ() + FOOTPRINT_MIN_Z,
                entrance.getX() + FOOTPRINT_MAX_X,
                Math.max(entrance.getY(), approach.getY()) + 7,
                entrance.getZ() + FOOTPRINT_MAX_Z
        );
        for (LevelChunk chunk : loadedChunks) {
            // Block entities are found from the loaded chunks' own maps, so a container or similar
            // block anywhere in the box makes the site unsafe.
            if (chunk.getBlockEntities().keySet().stream().anyMatch(footprint::isInside)) {
                return SiteInspection.UNSAFE;
            }
        }
        // The snapshot covers the footprint plus 1.55 blocks, the same distance isOwnedRoadColumn
        // searches, so road near the box edge is still found.
        RoadNetworkSnapshot roads = OwnedRoadPlanning.snapshot(
                level,
                footprint.minX() - 1.55,
                footprint.minZ() - 1.55,
                footprint.maxX() + 1.55,
                footprint.maxZ() + 1.55
        );
        if (AuthoredSurfaceSiteRules.hasSurfaceWater(level, footprint)
                || (!allowExistingLair
                && (AuthoredSurfaceSiteRules.intersectsStructure(level, loadedChunks, footprint)
                || containsConstructionBlocks(level, footprint, entrance, roads)))) {
            return SiteInspection.UNSAFE;
        }
        return SiteInspection.SAFE;
    }

    /**
     * Scans every block in the box; with entrance and approach at one height that is 17 by 17 by
     * 10, or 2890 positions. Returns true at the first construction block that is not road surface
     * owned by this lair's branch.
     */
    private static boolean containsConstructionBlocks(
            ServerLevel level,
            BoundingBox footprint,
            BlockPos entrance,
            RoadNetworkSnapshot roads
    ) {
        for (BlockPos position : BlockPos.betweenClosed(
                footprint.minX(),
                footprint.minY(),
                footprint.minZ(),
                footprint.maxX(),
                footprint.maxY(),
                footprint.maxZ()
        )) {
            BlockState state = level.getBlockState(position);
            Block block = state.getBlock();
            boolean construction = state.is(BlockTags.PLANKS)
                    || state.is(BlockTags.FENCES)
                    || state.is(BlockTags.DOORS)
                    || state.is(BlockTags.TRAPDOORS)
                    || state.is(BlockTags.BEDS)
                    || state.is(BlockTags.RAILS)
                    || state.is(BlockTags.WOOL)
                    || block == Blocks.COBBLESTONE
                    || block == Blocks.MOSSY_COBBLESTONE
                    || block == Blocks.STONE_BRICKS
                    || block == Blocks.CRACKED_STONE_BRICKS
                    || block == Blocks.MOSSY_STONE_BRICKS
                    || block == Blocks.CHISELED_STONE_BRICKS
                    || block == Blocks.BRICKS
                    || block == Blocks.GLASS
                    || block == Blocks.GLASS_PANE
                    || block == Blocks.IRON_BARS
                    || block == Blocks.LADDER
                    || block == Blocks.TORCH
                    || block == Blocks.WALL_TORCH
                    || block == Blocks.SOUL_TORCH
                    || block == Blocks.SOUL_WALL_TORCH;
            if (construction && !isOwnedRoadColumn(entrance, position, roads)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions within radius 3 of the entrance are never excused; an offset of (2, 2) gives 8,
     * which is at most 9 and so is not excused, while (3, 1) gives 10 and is checked against the
     * road. Long arithmetic keeps the squares from overflowing. A block counts only when the
     * nearest point of this lair's road lies within 1.55 of the block center and within that
     * road's half width.
     */
    private static boolean isOwnedRoadColumn(
            BlockPos entrance,
            BlockPos position,
            RoadNetworkSnapshot roads
    ) {
        if (entrance == null || position == null || roads == null) {
            return false;
        }
        long deltaX = (long) position.getX() - entrance.getX();
        long deltaZ = (long) position.getZ() - entrance.getZ();
        long protectedRadius = ROAD_PROTECTED_FOOTPRINT_RADIUS;
        if (deltaX * deltaX + deltaZ * deltaZ <= protectedRadius * protectedRadius) {
            return false;
        }
        return roads.nearestOnRoad(
                        SPIDER_ROAD_ID,
                        position.getX() + 0.5,
                        position.getZ() + 0.5,
                        1.55
                )
                .filter(access -> access.distance() <= access.halfWidth())
                .isPresent();
    }

    /**
     * Begins a world-singleton record whose primary and entrance anchors are the same and whose
     * approach and safe arrival are both the road approach. If another caller owns the placement,
     * its canonical entrance is returned without building any surface. Otherwise the surface, then
     * a forced instance, are built, and the record is committed only after both exist.
     */
    private static QuestTarget placeResolvedLair(
            ServerLevel level,
            ServerPlayer player,
            OwnedRoadPlanning.SitePreflight seedSite,
            BlockPos entrance
    ) {
        BlockPos approach = seedSite.roadApproach();
        requireSeedOwnedAnchors(seedSite, entrance, approach, approach);
        Map<net.minecraft.resources.ResourceLocation, BlockPos> anchors = Map.of(
                LocationAnchorRole.PRIMARY, entrance,
                LocationAnchorRole.ENTRANCE, entrance,
                LocationAnchorRole.APPROACH, approach,
                LocationAnchorRole.SAFE_ARRIVAL, approach
        );
        AuthoredLocationBeginResult begun = AuthoredLocationAuthority.beginWorldSingleton(
                level,
                SPIDER_LAIR,
                SPIDER_LAIR,
                anchors
        );
        // Another placement already owns the record, so only the party's instance is ensured and
        // the recorded entrance is returned.
        if (!begun.placementOwnedByCaller()) {
            BlockPos canonical = begun.record().requireAnchor(LocationAnchorRole.ENTRANCE);
            ensureInstance(player, false);
            return targetAt(level, canonical);
        }

        Palette palette = Palette.create();
        buildSurfaceRuin(level, entrance, approach, palette);
        buildPortal(level, entrance, palette);
        QuestTarget instance = ensureInstance(player, true);
        // With no instance the record is failed instead of committed, and the caller marks the
        // server as failed.
        if (instance == null) {
            MegaBornInChaos.LOGGER.error(
                    "Could not build Spider Lair instance for {}; surface entrance was not saved",
                    player.getGameProfile().getName()
            );
            AuthoredLocationAuthority.fail(level, SPIDER_LAIR, begun.record().key());
            return null;
        }
        AuthoredLocationAuthority.commit(
                level,
                SPIDER_LAIR,
                begun.record().key(),
                anchors
        );
        MegaBornInChaos.LOGGER.info(
                "Generated seed-owned Spider Lair rift for {} at {} {} {} with road terminal {}",
                player.getGameProfile().getName(),
                entrance.getX(),
                entrance.getY(),
                entrance.getZ(),
                approach
        );
        return targetAt(level, entrance);
    }

    /**
     * Rooms come first, then the corridors, which overlap the room edges: arrival spans z -13..-1,
     * the corridor -2..8, brood 8..18, the corridor 18..27, and the arena 25..55, so carving the
     * corridors later opens the doorways. Decorations and fixtures follow, and the portal comes
     * last so it overwrites whatever lies in its plane at z -10.
     */
    static void placeSpiderInstance(ServerLevel level, BlockPos origin) {
        Palette palette = Palette.create();
        buildArrivalChamber(level, origin.offset(0, 0, -7), palette);
        buildBroodChamber(level, origin.offset(0, 0, 13), palette);
        buildBossArena(level, origin.offset(0, 0, ARENA_OFFSET_Z), palette);
        buildCorridor(level, origin, palette);
        decorateArrivalChamber(level, origin, palette);
        decorateBroodChamber(level, origin, palette);
        decorateBossArena(level, origin, palette);
        spawnLairGuards(level, origin);
        placeCombatFixtures(level, origin);
        buildPortal(level, origin.offset(0, 0, INSTANCE_PORTAL_OFFSET_Z), palette);
    }

    private static void buildArrivalChamber(ServerLevel level, BlockPos center, Palette palette) {
        buildOvalRoom(level, center, 6, 6, 6, palette);
    }

    private static void buildBroodChamber(ServerLevel level, BlockPos center, Palette palette) {
        buildOvalRoom(level, center, 5, 5, 5, palette);
    }

    private static void buildBossArena(ServerLevel level, BlockPos center, Palette palette) {
        buildOvalRoom(level, center, 14, 15, 10, palette);
    }

    /**
     * Builds an elliptical room on the floor plane at center. Columns whose normalized squared
     * distance is at most 1.08 are included, those beyond 0.80 become solid wall, and the rest are
     * hollowed up to a domed ceiling. For the arena (14, 15, 10) the ceiling height is 3 + round(7
     * * sqrt(1 - h)): 10 at the center, 7 at h = 0.75, and 3 at the edge.
     */
    private static void buildOvalRoom(
            ServerLevel level,
            BlockPos center,
            int radiusX,
            int radiusZ,
            int maximumHeight,
            Palette palette
    ) {
        // The loops run one past each radius, but the 1.08 limit drops those outer cells; on the z
        // axis of the arrival chamber, offset 6 gives 1.0 and is kept, while offset 7 gives 1.36
        // and is skipped.
        for (int offsetX = -radiusX - 1; offsetX <= radiusX + 1; offsetX++) {
            for (int offsetZ = -radiusZ - 1; offsetZ <= radiusZ + 1; offsetZ++) {
                double horizontal = square(offsetX / (double) radiusX)
                        + square(offsetZ / (double) radiusZ);
                if (horizontal > 1.08) {
                    continue;
                }
                int ceilingHeight = 3 + (int) Math.round(
                        Math.max(0.0, maximumHeight - 3) * Math.sqrt(Math.max(0.0, 1.0 - horizontal))
                );
                BlockPos floor = center.offset(offsetX, 0, offsetZ);
                set(level, floor, wallState(palette, floor));
                // Edge columns are filled all the way up, which forms the side walls without a
                // separate pass.
                boolean sideWall = horizontal > 0.80;
                for (int offsetY = 1; offsetY <= Math.max(3, ceilingHeight); offsetY++) {
                    BlockPos position = floor.above(offsetY);
                    set(level, position, sideWall
                            ? wallState(palette, position)
                            : Blocks.AIR.defaultBlockState());
                }
                // The ceiling block sits one above the tallest cell, which is never lower than 3,
                // so every interior column has at least three blocks of headroom.
                BlockPos ceiling = floor.above(Math.max(3, ceilingHeight) + 1);
                set(level, ceiling, wallState(palette, ceiling));
            }
        }
    }

    private static void buildCorridor(ServerLevel level, BlockPos origin, Palette palette) {
        buildCorridorSegment(level, origin, palette, -2, 8);
        buildCorridorSegment(level, origin, palette, 18, 27);
    }

    /**
     * Each segment is a 7-wide, 7-tall tube along z: walls at x ±3, a floor and ceiling at heights
     * 0 and 6, and a 5 by 5 air interior that replaces any room wall it crosses.
     */
    private static void buildCorridorSegment(
            ServerLevel level,
            BlockPos origin,
            Palette palette,
            int minimumZ,
            int maximumZ
    ) {
        for (int offsetZ = minimumZ; offsetZ <= maximumZ; offsetZ++) {
            for (int offsetX = -3; offsetX <= 3; offsetX++) {
                for (int offsetY = 0; offsetY <= 6; offsetY++) {
                    BlockPos position = origin.offset(offsetX, offsetY, offsetZ);
                    boolean shell = offsetX == -3 || offsetX == 3
                            || offsetY == 0 || offsetY == 6;
                    set(level, position, shell
                            ? wallState(palette, position)
                            : Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    private static void buildSurfaceRuin(
            ServerLevel level,
            BlockPos entrance,
            BlockPos approach,
            Palette palette
    ) {
        // Writes straight into the level through set, so direct placement and prepared worldgen
        // share one layout.
        buildSurfaceRuin((pos, state) -> set(level, pos, state), entrance, approach, palette);
    }

    /**
     * Lays a ring of floor and low wall around the entrance, clears a 5 by 5 by 5 space over it,
     * carves the graded corridor toward the road approach, then adds pillars and webs. Writes go
     * through the sink, so the same call can fill a map or the world.
     */
    private static void buildSurfaceRuin(
            java.util.function.BiConsumer<BlockPos, BlockState> sink,
            BlockPos entrance,
            BlockPos approach,
            Palette palette
    ) {
        // Called first so an invalid approach throws before anything is written.
        List<BlockPos> corridor = gradedCorridorCenters(entrance, approach);
        for (int offsetX = -5; offsetX <= 5; offsetX++) {
            for (int offsetZ = -5; offsetZ <= 5; offsetZ++) {
                double distance = Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
                BlockPos floor = entrance.offset(offsetX, -1, offsetZ);
                // The strip south of the entrance is left without ring floor, because the corridor
                // loop below lays its floor at the graded heights instead.
                boolean handoffCorridor = Math.abs(offsetX) <= 2 && offsetZ >= 1 && offsetZ <= 4;
                if (distance <= 5.2 && (Math.abs(offsetX) > 2 || Math.abs(offsetZ) > 2)
                        && !handoffCorridor) {
                    sink.accept(floor, surfaceState(palette, floor));
                }
                // A checkerboard of blocks between radius 4 and 5.2 forms a broken low wall at
                // entrance level.
                if (distance >= 4.0 && distance <= 5.2 && ((offsetX + offsetZ) & 1) == 0) {
                    sink.accept(
                            entrance.offset(offsetX, 0, offsetZ),
                            surfaceState(palette, floor)
                    );
                }
            }
        }
        for (BlockPos position : BlockPos.betweenClosed(
                entrance.offset(-2, 0, -2),
                entrance.offset(2, 4, 2)
        )) {
            sink.accept(position, Blocks.AIR.defaultBlockState());
        }

        // Step 0 is the entrance, which the 5 by 5 clearing above already covers. The final step
        // is the road approach itself, so its existing surface is kept and no floor is laid there.
        for (int step = 1; step < corridor.size(); step++) {
            BlockPos center = corridor.get(step);
            for (int offsetX = -2; offsetX <= 2; offsetX++) {
                for (int offsetY = 0; offsetY <= 4; offsetY++) {
                    sink.accept(
                            center.offset(offsetX, offsetY, 0),
                            Blocks.AIR.defaultBlockState()
                    );
                }
                if (step < corridor.size() - 1) {
                    BlockPos floor = center.offset(offsetX, -1, 0);
                    sink.accept(floor, surfaceState(palette, floor));
                }
            }
        }

        List<BlockPos> pillars = List.of(
                entrance.offset(-4, 0, -4),
                entrance.offset(4, 0, -4),
                entrance.offset(-4, 0, 4),
                entrance.offset(4, 0, 4)
        );
        for (int index = 0; index < pillars.size(); index++) {
            BlockPos base = pillars.get(index);
            // Heights cycle 3, 4, 5, 3 over the four pillars, because the index is taken modulo 3.
            int height = 3 + index % 3;
            for (int offsetY = 0; offsetY < height; offsetY++) {
                sink.accept(
                        base.above(offsetY),
                        Blocks.DARK_OAK_LOG.defaultBlockState()
                );
            }
            sink.accept(base.above(height), Blocks.COBWEB.defaultBlockState());
        }
        sink.accept(entrance.offset(-3, 1, 0), palette.cobwebCover());
        sink.accept(entrance.offset(3, 1, 1), palette.cobwebCover());
        sink.accept(entrance.offset(3, 2, 3), Blocks.COBWEB.defaultBlockState());
        sink.accept(entrance.offset(1, 1, -3), Blocks.COBWEB.defaultBlockState());
    }

    /**
     * Requires the approach to be exactly 4 blocks south of the entrance, on the same x, and
     * within 4 blocks of height. Returns five centers that move one block up or down per step
     * until they reach the approach height. For a drop of 3 the height offsets are 0, -1, -2, -3,
     * -3, and the last center always equals the approach.
     */
    static List<BlockPos> gradedCorridorCenters(BlockPos entrance, BlockPos approach) {
        int clearance = 4;
        if (entrance == null || approach == null
                || approach.getX() != entrance.getX()
                || approach.getZ() != entrance.getZ() + clearance) {
            throw new IllegalStateException(
                    "Spider Lair physical corridor requires its fixed south road approach"
            );
        }
        int deltaY = approach.getY() - entrance.getY();
        if (Math.abs(deltaY) > clearance) {
            throw new IllegalStateException(
                    "Spider Lair road approach exceeds its four-block walkable grade"
            );
        }
        int direction = Integer.signum(deltaY);
        int verticalSteps = Math.abs(deltaY);
        List<BlockPos> result = new ArrayList<>(clearance + 1);
        for (int step = 0; step <= clearance; step++) {
            int y = entrance.getY() + direction * Math.min(step, verticalSteps);
            result.add(new BlockPos(entrance.getX(), y, entrance.getZ() + step));
        }
        return List.copyOf(result);
    }

    /**
     * Lanterns and cobwebs go only into empty blocks so walls are kept, while the cobweb covers
     * are forced in.
     */
    private static void decorateArrivalChamber(
            ServerLevel level,
            BlockPos origin,
            Palette palette
    ) {
        BlockPos center = origin.offset(0, 0, -7);
        for (BlockPos lantern : List.of(center.offset(-4, 2, 1), center.offset(4, 2, 1))) {
            setIfAir(level, lantern, Blocks.SOUL_LANTERN.defaultBlockState());
        }
        set(level, center.offset(-5, 1, -1), palette.cobwebCover());
        set(level, center.offset(5, 1, 1), palette.cobwebCover());
        setIfAir(level, center.offset(-3, 3, 3), Blocks.COBWEB.defaultBlockState());
        setIfAir(level, center.offset(3, 2, 4), Blocks.COBWEB.defaultBlockState());
    }

    private static void buildPortal(ServerLevel level, BlockPos baseCenter, Palette palette) {
        buildPortal((pos, state) -> set(level, pos, state), baseCenter, palette);
    }

    /**
     * Builds a frame in the x-y plane at the base center's z. It first clears a 7 by 6 slab, then
     * lays a deepslate base row, fills a 3 by 3 block of rift blocks on the X axis at heights 1 to
     * 3, and caps it with a lintel whose center is the sculk catalyst that ensureSurfaceEntrance
     * checks.
     */
    private static void buildPortal(
            java.util.function.BiConsumer<BlockPos, BlockState> sink,
            BlockPos baseCenter,
            Palette palette
    ) {
        for (BlockPos position : BlockPos.betweenClosed(
                baseCenter.offset(-3, 0, 0),
                baseCenter.offset(3, 5, 0)
        )) {
            sink.accept(position, Blocks.AIR.defaultBlockState());
        }
        for (int offsetX = -2; offsetX <= 2; offsetX++) {
            BlockPos base = baseCenter.offset(offsetX, 0, 0);
            sink.accept(base, offsetX == 0
                    ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                    : Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        }
        for (int offsetY = 1; offsetY <= 3; offsetY++) {
            sink.accept(
                    baseCenter.offset(-2, offsetY, 0),
                    offsetY == 2
                            ? palette.webbedCobblestone()
                            : Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState()
            );
            sink.accept(
                    baseCenter.offset(2, offsetY, 0),
                    offsetY == 3
                            ? palette.webbedCobblestone()
                            : Blocks.DEEPSLATE_TILES.defaultBlockState()
            );
            for (int offsetX = -1; offsetX <= 1; offsetX++) {
                sink.accept(
                        baseCenter.offset(offsetX, offsetY, 0),
                        MegaBicContent.SPIDER_RIFT.get().defaultBlockState()
                                .setValue(
                                        SpiderRiftBlock.AXIS,
                                        net.minecraft.core.Direction.Axis.X
                                )
                );
            }
        }
        sink.accept(baseCenter.offset(-2, 4, 0), Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState());
        sink.accept(baseCenter.offset(-1, 4, 0), palette.webbedCobblestone());
        sink.accept(baseCenter.offset(0, 4, 0), Blocks.SCULK_CATALYST.defaultBlockState());
        sink.accept(baseCenter.offset(1, 4, 0), Blocks.DEEPSLATE_TILES.defaultBlockState());
        sink.accept(baseCenter.offset(2, 4, 0), Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        sink.accept(
                baseCenter.offset(-3, 1, 0),
                Blocks.CALCITE.defaultBlockState()
        );
        sink.accept(
                baseCenter.offset(3, 2, 0),
                Blocks.WHITE_WOOL.defaultBlockState()
        );
        sink.accept(baseCenter.offset(-3, 2, 0), Blocks.COBWEB.defaultBlockState());
        sink.accept(baseCenter.offset(3, 3, 0), Blocks.COBWEB.defaultBlockState());
        sink.accept(baseCenter.offset(-1, 5, 0), Blocks.COBWEB.defaultBlockState());
        sink.accept(baseCenter.offset(1, 5, 0), Blocks.COBWEB.defaultBlockState());
    }

    /**
     * Places four cocoons around the brood chamber center, then cobwebs where there is air; the
     * last two webs use the origin, so they sit in the first corridor at z 5 and 7.
     */
    private static void decorateBroodChamber(
            ServerLevel level,
            BlockPos origin,
            Palette palette
    ) {
        BlockPos center = origin.offset(0, 0, 13);
        for (BlockPos cocoon : List.of(
                center.offset(-3, 1, -2),
                center.offset(3, 1, 2),
                center.offset(-2, 1, 3),
                center.offset(2, 1, -3)
        )) {
            buildCocoon(level, cocoon);
        }
        for (BlockPos web : List.of(
                center.offset(-2, 1, -4),
                center.offset(2, 2, -3),
                center.offset(-4, 2, 1),
                center.offset(4, 1, 2),
                center.offset(-2, 3, 2),
                center.offset(2, 3, 4),
                origin.offset(-2, 1, 5),
                origin.offset(2, 2, 7)
        )) {
            setIfAir(level, web, Blocks.COBWEB.defaultBlockState());
        }
        setIfAir(level, center.offset(0, 1, 0), Blocks.SOUL_LANTERN.defaultBlockState());
        set(level, center.offset(-4, 1, 0), palette.cobwebCover());
        set(level, center.offset(4, 1, 0), palette.cobwebCover());
    }

    /**
     * Raises four pillars at x ±7, z ±5 around the arena center and lays a 5 by 5 pad whose outer
     * ring, at Chebyshev distance 2, is crying obsidian. The pad and then the shroomlight are
     * written after the center block, so the center ends as shroomlight.
     */
    private static void decorateBossArena(
            ServerLevel level,
            BlockPos origin,
            Palette palette
    ) {
        BlockPos center = origin.offset(0, 0, ARENA_OFFSET_Z);
        set(level, center, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        for (BlockPos pillar : List.of(
                center.offset(-7, 1, -5),
                center.offset(7, 1, -5),
                center.offset(-7, 1, 5),
                center.offset(7, 1, 5)
        )) {
            for (int offsetY = 0; offsetY <= 4; offsetY++) {
                set(
                        level,
                        pillar.above(offsetY),
                        offsetY == 2
                                ? palette.webbedCobblestone()
                                : Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                );
            }
            setIfAir(level, pillar.above(5), Blocks.COBWEB.defaultBlockState());
        }
        for (int offsetX = -2; offsetX <= 2; offsetX++) {
            for (int offsetZ = -2; offsetZ <= 2; offsetZ++) {
                BlockPos floor = center.offset(offsetX, 0, offsetZ);
                int ring = Math.max(Math.abs(offsetX), Math.abs(offsetZ));
                set(
                        level,
                        floor,
                        ring == 2
                                ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                                : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                );
            }
        }
        set(level, center, Blocks.SHROOMLIGHT.defaultBlockState());
        setIfAir(level, center.above(5), Blocks.COBWEB.defaultBlockState());
        for (BlockPos web : List.of(
                center.offset(-11, 2, 0),
                center.offset(11, 2, 0),
                center.offset(0, 3, -12),
                center.offset(0, 2, 12),
                center.offset(-7, 7, -3),
                center.offset(7, 6, 4),
                center.offset(-4, 5, 10),
                center.offset(5, 7, -9)
        )) {
            setIfAir(level, web, Blocks.COBWEB.defaultBlockState());
        }
    }

    /**
     * Sets up four defender spots, each on a chiseled deepslate block: two in the brood chamber at
     * x ±3 using the approach count, and two in the arena at x ±9 using the boss-arena count.
     * Spiders stand on the west side and cave spiders on the east.
     */
    static void placeCombatFixtures(ServerLevel level, BlockPos origin) {
        BlockPos broodCenter = origin.offset(0, 0, 13);
        BlockPos spiderSpawner = broodCenter.offset(-3, 1, 0);
        BlockPos caveSpiderSpawner = broodCenter.offset(3, 1, 0);
        set(level, spiderSpawner.below(), Blocks.CHISELED_DEEPSLATE.defaultBlockState());
        set(level, caveSpiderSpawner.below(), Blocks.CHISELED_DEEPSLATE.defaultBlockState());
        DungeonFixtureService.placeDefenders(
                level,
                spiderSpawner,
                EntityType.SPIDER,
                DungeonFixtureService.APPROACH_DEFENDERS
        );
        DungeonFixtureService.placeDefenders(
                level,
                caveSpiderSpawner,
                EntityType.CAVE_SPIDER,
                DungeonFixtureService.APPROACH_DEFENDERS
        );

        BlockPos arenaCenter = origin.offset(0, 0, ARENA_OFFSET_Z);
        BlockPos arenaSpiderSpawner = arenaCenter.offset(-9, 1, 0);
        BlockPos arenaCaveSpiderSpawner = arenaCenter.offset(9, 1, 0);
        set(level, arenaSpiderSpawner.below(), Blocks.CHISELED_DEEPSLATE.defaultBlockState());
        set(level, arenaCaveSpiderSpawner.below(), Blocks.CHISELED_DEEPSLATE.defaultBlockState());
        DungeonFixtureService.placeDefenders(
                level,
                arenaSpiderSpawner,
                EntityType.SPIDER,
                DungeonFixtureService.BOSS_ARENA_DEFENDERS
        );
        DungeonFixtureService.placeDefenders(
                level,
                arenaCaveSpiderSpawner,
                EntityType.CAVE_SPIDER,
                DungeonFixtureService.BOSS_ARENA_DEFENDERS
        );
    }

    /**
     * A column of wool and calcite with short east and west arms; the north and south webs are
     * placed only into air, so neighboring walls are not replaced.
     */
    private static void buildCocoon(ServerLevel level, BlockPos center) {
        set(level, center, Blocks.WHITE_WOOL.defaultBlockState());
        set(level, center.above(), Blocks.CALCITE.defaultBlockState());
        set(level, center.above(2), Blocks.WHITE_WOOL.defaultBlockState());
        set(level, center.east(), Blocks.WHITE_WOOL.defaultBlockState());
        set(level, center.west(), Blocks.CALCITE.defaultBlockState());
        setIfAir(level, center.north(), Blocks.COBWEB.defaultBlockState());
        setIfAir(level, center.south(), Blocks.COBWEB.defaultBlockState());
    }

    /**
     * Fails fast when the registry has no baby spider, which aborts placeSpiderInstance before the
     * fixtures and the portal and before ensureInstance records the layout version. One guard
     * stands in each corridor, at z 6 and z 22.
     */
    static void spawnLairGuards(ServerLevel level, BlockPos origin) {
        Optional<EntityType<?>> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(BABY_SPIDER);
        if (entityType.isEmpty()) {
            throw new IllegalStateException("Missing required Born in Chaos baby spider defender");
        }
        List<BlockPos> positions = new ArrayList<>();
        positions.add(origin.offset(0, 1, 6));
        positions.add(origin.offset(2, 1, 22));

        for (BlockPos position : positions) {
            DungeonDefenders.place(level, position, entityType.get(), 1, 0, ItemStack.EMPTY);
        }
    }

    /**
     * Hashing the packed position makes the choice repeatable for each block, so rebuilding gives
     * the same walls. The bands over 0..99 are 12 webbed cobblestone, 16 cracked tiles, 17 cobbled
     * deepslate, 13 mossy cobblestone, and the remaining 42 deepslate tiles.
     */
    private static BlockState wallState(Palette palette, BlockPos position) {
        int variant = Math.floorMod(Long.hashCode(position.asLong() * 31L), 100);
        if (variant < 12) {
            return palette.webbedCobblestone();
        }
        if (variant < 28) {
            return Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
        }
        if (variant < 45) {
            return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        }
        if (variant < 58) {
            return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        }
        return Blocks.DEEPSLATE_TILES.defaultBlockState();
    }

    /**
     * Same repeatable hashing with a different multiplier; the bands are 22 webbed cobblestone, 23
     * mossy cobblestone, 17 cracked stone bricks and 38 cobblestone. Several of these count as
     * construction blocks in containsConstructionBlocks.
     */
    private static BlockState surfaceState(Palette palette, BlockPos position) {
        int variant = Math.floorMod(Long.hashCode(position.asLong() * 17L), 100);
        if (variant < 22) {
            return palette.webbedCobblestone();
        }
        if (variant < 45) {
            return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        }
        if (variant < 62) {
            return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        }
        return Blocks.COBBLESTONE.defaultBlockState();
    }

    private static void setIfAir(ServerLevel level, BlockPos position, BlockState state) {
        if (level.isEmptyBlock(position)) {
            set(level, position, state);
        }
    }

    private static void set(ServerLevel level, BlockPos position, BlockState state) {
        // Only the client-update flag is passed, so placed blocks are sent to clients but their
        // neighbors get no block updates.
        level.setBlock(position, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Falls back to a vanilla block when the registry has no entry for the id.
     */
    private static BlockState optionalBlock(ResourceLocation id, Block fallback) {
        return BuiltInRegistries.BLOCK.getOptional(id).orElse(fallback).defaultBlockState();
    }

    private static QuestTarget targetAt(ServerLevel level, BlockPos position) {
        return new QuestTarget(
                level.dimension().location(),
                position.getX(),
                position.getY(),
                position.getZ()
        );
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Keeps the preload handle next to the site it was computed for, so preloadedFootprint can
     * detect that a later preflight result differs.
     */
    private record SpiderPreload(
            OwnedRoadPlanning.SitePreflight site,
            AuthoredLocationChunkService.PreloadHandle handle
    ) {
    }

    private enum SiteInspection {
        SAFE,
        UNSAFE;

        boolean safe() {
            return this == SAFE;
        }
    }

    /**
     * Resolves the optional blocks once per build; each builder call creates its own palette, so
     * every build repeats the registry lookups.
     */
    private record Palette(
            BlockState webbedCobblestone,
            BlockState cobwebCover
    ) {
        private static Palette create() {
            return new Palette(
                    optionalBlock(WEBBED_COBBLESTONE, Blocks.MOSSY_COBBLESTONE),
                    optionalBlock(COBWEB_COVER, Blocks.COBWEB)
            );
        }
    }
}
