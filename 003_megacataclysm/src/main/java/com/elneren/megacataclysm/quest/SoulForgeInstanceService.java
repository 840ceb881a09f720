/*
 * Builds and maintains a per-party Soul Forge dungeon copy in a dedicated dimension, where each
 * party gets its own cell spaced along the X axis. ensure adds a party to the PENDING queue. Each
 * tick call takes one queued party and moves its build one step: it starts a structure generation
 * and chunk preload, advances a time-sliced placement, and finally validates the entrance, builds
 * an arrival platform with a return portal, and sets up the boss. The static maps share per-party
 * build, retry and failure state, and the saved layout version marks a cell as finished. The
 * remaining methods find, bind or discard the boss and resolve portal and arrival positions for
 * the quest system.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacataclysm.content.MoltenRiftBlock;
import com.elneren.megacataclysm.worldgen.SoulForgeJigsawBudgetScope;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;
import com.elneren.megacore.quest.api.AuthoredLocationWorkBudget;
import com.elneren.megacore.world.DungeonPopulationPolicy;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static state, and all of that state is keyed by the id that PartyContext.partyId
 * returns, so every member of a party shares one cell and one build.
 */
final class SoulForgeInstanceService {
    /**
     * The dimension that holds every party's cell; when the server has no such level, the public
     * entry points return early or fall back to slot 0.
     */
    static final ResourceKey<Level> INSTANCE_DIMENSION = ResourceKey.create(Registries.DIMENSION, SoulForgeStage.id("soul_forge_instance"));

    /**
     * A party whose saved layout version is below this value is treated as unbuilt and is queued
     * again, because isReady compares with >=.
     */
    private static final int LAYOUT_VERSION = 6;
    /**
     * Cell origins are laid out along X as slot * 512, so slot 3 has its origin at x = 1536, y =
     * 64, z = 0.
     */
    private static final int CELL_SPACING = 512;
    private static final int BASE_Y = 64;
    /**
     * The structure is requested 160 blocks south of the cell origin, which leaves the negative-Z
     * side of the cell free for the fallback arrival and portal positions.
     */
    private static final int STRUCTURE_OFFSET_Z = 160;
    private static final String NATIVE_ENTRANCE_TEMPLATE = "cataclysm:soul_black_smith_6";
    /**
     * Template-local position of the entrance anchor. nativeEntrance rotates it with the piece and
     * adds the piece position.
     */
    private static final BlockPos NATIVE_ENTRANCE_LOCAL = new BlockPos(27, 16, 2);
    /**
     * The entrance faces north in template space, and this direction is rotated with the piece to
     * give the outward direction in the world.
     */
    private static final Direction NATIVE_ENTRANCE_OUTWARD = Direction.NORTH;
    /**
     * The exterior wall face lies two blocks outward of the anchor, and the signature frame sits
     * two blocks inward of it.
     */
    private static final int NATIVE_ENTRANCE_RECESS = 2;
    /**
     * The entrance check covers lateral offsets from -4 to 4, which is a threshold nine blocks
     * wide.
     */
    private static final int NATIVE_ENTRANCE_HALF_WIDTH = 4;
    /**
     * Expected frame blocks around the main entrance. Each entry gives a lateral offset (clockwise
     * of outward), a height above the anchor and an inward depth. Together the entries outline a
     * ring around a three-wide, five-high opening whose inside must be air.
     */
    private static final List<NativeBlockSignature> NATIVE_MAIN_ENTRANCE_SIGNATURE = List.of(
            new NativeBlockSignature(-1, 0, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"),
            new NativeBlockSignature(0, 0, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"),
            new NativeBlockSignature(1, 0, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"),
            new NativeBlockSignature(-2, 1, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"),
            new NativeBlockSignature(-2, 2, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"),
            new NativeBlockSignature(-2, 3, NATIVE_ENTRANCE_RECESS, "minecraft:crying_obsidian"),
            new NativeBlockSignature(-2, 4, NATIVE_ENTRANCE_RECESS, "minecraft:crying_obsidian"),
            new NativeBlockSignature(-2, 5, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"),
            new NativeBlockSignature(2, 1, NATIVE_ENTRANCE_RECESS, "minecraft:crying_obsidian"),
            new NativeBlockSignature(2, 2, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"),
            new NativeBlockSignature(2, 3, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"),
            new NativeBlockSignature(2, 4, NATIVE_ENTRANCE_RECESS, "minecraft:crying_obsidian"),
            new NativeBlockSignature(2, 5, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"),
            new NativeBlockSignature(-1, 6, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"),
            new NativeBlockSignature(0, 6, NATIVE_ENTRANCE_RECESS, "minecraft:crying_obsidian"),
            new NativeBlockSignature(1, 6, NATIVE_ENTRANCE_RECESS, "minecraft:obsidian"));
    /**
     * Every one of these templates must appear among the generated pieces, or the layout is
     * rejected before any placement starts.
     */
    private static final List<String> NATIVE_ENTRANCE_ROUTE_TEMPLATES = List.of(
            "cataclysm:soul_black_smith_8",
            "cataclysm:soul_black_smith_7",
            "cataclysm:soul_black_smith_5",
            NATIVE_ENTRANCE_TEMPLATE);
    /**
     * Minimum Manhattan distance in X and Z between the entrance anchor and the boss anchor for a
     * generated layout to be accepted.
     */
    private static final int NATIVE_ROUTE_MIN_HORIZONTAL_DISTANCE = 64;
    /**
     * The walkable-route search succeeds once it reaches a node within this 3D Manhattan distance
     * of the boss anchor.
     */
    private static final int NATIVE_ROUTE_BOSS_PROXIMITY = 10;
    private static final List<Direction> HORIZONTAL_DIRECTIONS = List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /**
     * Entity types discarded inside each placed bounds slice, so that placing the structure does
     * not leave stray bosses or their companions behind.
     */
    private static final Set<ResourceLocation> OWNED_STRUCTURE_RESIDENTS = Set.of(
            SoulForgeStage.BOSS_ENTITY,
            ResourceLocation.fromNamespaceAndPath("cataclysm", "ministrosity"));
    /**
     * Order in which step heights are tried for each horizontal neighbour: same level first, then
     * one up, then one down.
     */
    private static final int[] ROUTE_STEP_HEIGHTS = {0, 1, -1};
    /**
     * The arrival platform is centred 12 blocks outward from the entrance anchor, and the laid
     * path covers distances 1 to 12.
     */
    private static final int ENTRY_PLATFORM_DISTANCE = 12;
    /**
     * The base return portal stands 16 blocks outward from the anchor, on the platform four blocks
     * beyond its centre.
     */
    private static final int RETURN_PORTAL_DISTANCE = 16;
    /**
     * After a first failure, ensure will not queue the party again until 200 server ticks have
     * passed.
     */
    private static final int RETRY_DELAY_TICKS = 200;
    private static final int MAXIMUM_PRELOAD_WAIT_TICKS = 600;
    /**
     * Only one build session may exist at a time; other parties wait in PENDING until it finishes
     * or is cancelled.
     */
    private static final int MAXIMUM_ACTIVE_BUILDS = 1;
    /**
     * Cap on the queue size passed to canEnqueue.
     */
    private static final int MAXIMUM_PENDING_REQUESTS = 64;
    private static final int MAXIMUM_AUTOMATIC_RETRIES = 1;
    // The audited piece graph is bound exactly; any drift fails closed.
    private static final int EXPECTED_JIGSAW_PIECES = 10;
    private static final int MAXIMUM_JIGSAW_PIECES = EXPECTED_JIGSAW_PIECES;
    private static final int MAXIMUM_PENDING_JIGSAW_PIECES = EXPECTED_JIGSAW_PIECES;
    /**
     * These limits bound the footprint in chunks, the block operations in total and per atomic
     * step, and the estimated memory held while placement is pending; all go into
     * PLACEMENT_LIMITS.
     */
    private static final int MAXIMUM_FOOTPRINT_CHUNKS = 42;
    private static final long MAXIMUM_MATERIALIZATION_OPERATIONS = 4_000_000L;
    private static final long MAXIMUM_ATOMIC_MATERIALIZATION_OPERATIONS = 350_000L;
    private static final long MAXIMUM_ESTIMATED_PENDING_BYTES = 224L * 1024L * 1024L;
    private static final NativeStructurePlacementBudget.Limits PLACEMENT_LIMITS =
            new NativeStructurePlacementBudget.Limits(
                    MAXIMUM_PENDING_JIGSAW_PIECES,
                    MAXIMUM_FOOTPRINT_CHUNKS,
                    MAXIMUM_MATERIALIZATION_OPERATIONS,
                    MAXIMUM_ATOMIC_MATERIALIZATION_OPERATIONS,
                    MAXIMUM_ESTIMATED_PENDING_BYTES);
    /**
     * Insertion-ordered queue of party ids. tick removes the head and re-adds unfinished work at
     * the tail, so queued parties are served in turn.
     */
    private static final Set<UUID> PENDING = new LinkedHashSet<>();
    /**
     * Server tick count before which ensure will not queue the party.
     */
    private static final Map<UUID, Integer> RETRY_AFTER = new HashMap<>();
    /**
     * Count of failed preparations per party. failPreparation increments it and a successful build
     * or a reset removes it.
     */
    private static final Map<UUID, Integer> FAILED_ATTEMPTS = new HashMap<>();
    /**
     * Active build sessions. Each holds an open placement session that must be cancelled or
     * finished before its entry is dropped.
     */
    private static final Map<UUID, BuildPreparation> BUILDS = new HashMap<>();
    /**
     * Records that a party has already seen the "failed" message, so a retry failure does not
     * repeat it.
     */
    private static final Set<UUID> FAILURE_NOTIFIED = new LinkedHashSet<>();
    /**
     * Block palette handed to the defeat exit portal service for the portal it builds or checks.
     */
    private static final NativeDungeonEntryService.EntryTheme ENTRY_THEME =
            new NativeDungeonEntryService.EntryTheme(
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(),
                    Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState(),
                    Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());

    private SoulForgeInstanceService() {
    }

    /**
     * Cancels open placement sessions before the queues are cleared, so no session is left open
     * after its entry is forgotten.
     */
    static void resetRuntime() {
        cancelAllBuilds();
        PENDING.clear();
        RETRY_AFTER.clear();
        FAILED_ATTEMPTS.clear();
        FAILURE_NOTIFIED.clear();
    }

    static void shutdownRuntime() {
        resetRuntime();
    }

    /**
     * Called for a player to make sure their party's cell exists. A finished cell only has its
     * portals kept up, and an unfinished one is queued for tick, subject to the retry limits.
     */
    static void ensure(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) return;
        // A finished cell needs only its exit: the defeat exit portal once combat is over,
        // otherwise the base return endpoint.
        if (isReady(player)) {
            if (ActTwoQuestRuntimeState.isCombatFinished(player, SoulForgeStage.BOSS_QUEST)) {
                ensureDefeatExitPortal(player);
            } else {
                ensureBaseReturnEndpoint(player);
            }
            return;
        }
        // Parties whose failure count no longer passes mayAttempt are not queued again until reset
        // clears FAILED_ATTEMPTS.
        if (!SoulForgeBuildAdmission.mayAttempt(
                FAILED_ATTEMPTS.getOrDefault(PartyContext.partyId(player), 0), MAXIMUM_AUTOMATIC_RETRIES)) return;
        SoulForgeData.get(level).slotFor(PartyContext.partyId(player));
        // Until the tick count reaches the stored RETRY_AFTER value the request is ignored; a
        // party with no entry defaults to 0 and passes at once.
        if (player.getServer().getTickCount() < RETRY_AFTER.getOrDefault(PartyContext.partyId(player), 0)) return;
        // canEnqueue receives the queue size and whether the party is already queued, so a party
        // appears in PENDING at most once.
        if (SoulForgeBuildAdmission.canEnqueue(
                PENDING.size(), PENDING.contains(PartyContext.partyId(player)), MAXIMUM_PENDING_REQUESTS)) PENDING.add(PartyContext.partyId(player));
    }

    /**
     * Ready means the saved layout version has reached the current one; a missing level is never
     * ready.
     */
    static boolean isReady(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        return level != null && SoulForgeData.get(level).layoutVersion(PartyContext.partyId(player)) >= LAYOUT_VERSION;
    }

    /**
     * Does at most one step of work for one queued party per call. On a given call that step is
     * starting a build, waiting for preload, placing one slice, or finishing the build. Any path
     * that is not finished and not failed puts the party back at the tail of PENDING.
     */
    static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        var iterator = PENDING.iterator();
        // The head is removed up front; every early return that should continue the work re-adds
        // the id explicitly.
        UUID playerId = iterator.next();
        iterator.remove();
        ServerLevel level = server.getLevel(INSTANCE_DIMENSION);
        // Without the instance level no build can progress, so every session is cancelled and the
        // whole queue is dropped.
        if (level == null) {
            cancelAllBuilds();
            PENDING.clear();
            return;
        }
        // The queued id is a party id, so any online member of that party can stand in as the
        // player. If none is online the build is cancelled and the party is not re-queued.
        ServerPlayer player = PartyContext.onlineMembers(server).stream().filter(candidate -> PartyContext.partyId(candidate).equals(playerId)).findFirst().orElse(null);
        if (player == null) {
            cancelBuild(playerId);
            return;
        }
        // The cell was completed elsewhere, for example by another member's earlier request, so
        // any leftover session is cancelled.
        if (SoulForgeData.get(level).layoutVersion(playerId) >= LAYOUT_VERSION) {
            cancelBuild(playerId);
            return;
        }
        BuildPreparation build = BUILDS.get(playerId);
        if (build == null) {
            // With MAXIMUM_ACTIVE_BUILDS at 1, a second party stays queued until the first party's
            // session leaves BUILDS.
            if (!SoulForgeBuildAdmission.canStart(BUILDS.size(), BUILDS.containsKey(playerId), MAXIMUM_ACTIVE_BUILDS)) {
                PENDING.add(playerId);
                return;
            }
            // Starting a build consumes this tick's work grant.
            if (!AuthoredLocationWorkBudget.tryClaim(server, "megacataclysm-native:soul_forge")) {
                PENDING.add(playerId);
                return;
            }
            // A null result means generation or preload could not start. It counts as a failed
            // attempt, and no session is stored.
            build = startBuild(level, player);
            if (build == null) {
                failPreparation(server, player);
                return;
            }
            BUILDS.put(playerId, build);
            // The session is stored and the party re-queued; preloading and placement happen on
            // later ticks.
            PENDING.add(playerId);
            return;
        }

        // The deadline receives the current tick, the number of preloads issued and whether
        // preload is still pending, and it judges whether the 600-tick wait has been exceeded.
        boolean preloadReady = NativeStructurePlacement.isPreloadReady(build.placement());
        int issuedPreloads = build.placement().ledgerSnapshot().issued();
        if (build.preloadDeadline().timedOut(
                server.getTickCount(), issuedPreloads, !preloadReady, MAXIMUM_PRELOAD_WAIT_TICKS)) {
            cancelBuild(playerId);
            MegaCataclysm.LOGGER.error(
                    "Cancelled native Soul Forge for {} after a chunk preload exceeded {} ticks",
                    player.getGameProfile().getName(), MAXIMUM_PRELOAD_WAIT_TICKS);
            failPreparation(server, player);
            return;
        }
        if (!preloadReady) {
            PENDING.add(playerId);
            return;
        }
        // Each placement slice claims its own work grant, so several owners'
        // builds interleave between ticks.
        if (!AuthoredLocationWorkBudget.tryClaim(server, "megacataclysm-native:soul_forge")) {
            PENDING.add(playerId);
            return;
        }

        NativeStructurePlacement.PlacementProgress progress;
        try {
            // Advances placement by one time slice. No per-step action is supplied, and each
            // placed bounds region first has its owned residents discarded.
            progress = NativeStructurePlacement.advanceTimeSlicedPlacement(
                    level,
                    build.placement(),
                    ignored -> {
                    },
                    bounds -> discardStructureResidentsInBounds(level, bounds));
        } catch (RuntimeException exception) {
            cancelBuild(playerId);
            MegaCataclysm.LOGGER.error(
                    "Could not place native Soul Forge for player {} at {}",
                    player.getGameProfile().getName(), build.result().bounds(), exception);
            failPreparation(server, player);
            return;
        }
        // Placement is not complete yet, so the party waits for its next turn in the queue.
        if (progress != NativeStructurePlacement.PlacementProgress.COMPLETE) {
            PENDING.add(playerId);
            return;
        }
        if (!build.finalizationGate().mayFinalize()) {
            PENDING.add(playerId);
            return;
        }
        // The audit reads blocks across the footprint, so it is refused if any of those chunks
        // have been unloaded.
        if (!NativeStructurePlacement.isRollingFootprintLoaded(level, build.placement())) {
            cancelBuild(playerId);
            MegaCataclysm.LOGGER.error(
                    "Could not audit native Soul Forge for {} without synchronously reloading released chunks",
                    player.getGameProfile().getName());
            failPreparation(server, player);
            return;
        }
        // The session leaves BUILDS before the audit; the finally block below closes it whether
        // finishBuild returns or throws.
        BUILDS.remove(playerId);
        MegaCataclysm.LOGGER.info(
                "Placed Soul Forge across {} chunks for {} in time slices: {} ms measured work; max server slice {} ms",
                build.placement().chunkCount(), player.getGameProfile().getName(),
                build.placement().totalPlacementMillis(), build.placement().maximumPlacementStepMillis());
        boolean finished;
        try {
            finished = finishBuild(level, player, build.result());
        } catch (RuntimeException exception) {
            finished = false;
            MegaCataclysm.LOGGER.error(
                    "Could not validate bounded Soul Forge placement for {} at {}",
                    player.getGameProfile().getName(), build.result().bounds(), exception);
        } finally {
            NativeStructurePlacement.finishTimeSlicedPlacement(level, build.placement());
        }
        if (!finished) {
            failPreparation(server, player);
            return;
        }
        // A successful build clears all failure state, so a later reset or rebuild starts with a
        // fresh retry allowance.
        RETRY_AFTER.remove(playerId);
        FAILED_ATTEMPTS.remove(playerId);
        FAILURE_NOTIFIED.remove(playerId);
        DungeonPopulationPolicy.preserveResidents(level, cellBounds(origin(player)));
        // The layout version is written only after finishBuild succeeds, so isReady never reports
        // a cell whose entrance or boss failed validation.
        SoulForgeData.get(level).setLayoutVersion(playerId, LAYOUT_VERSION);
        // Only a player already inside the instance dimension is moved to the arrival point;
        // players elsewhere are left in place.
        if (player.serverLevel() == level) {
            BlockPos arrival = arrival(player);
            player.teleportTo(arrival.getX() + 0.5D, arrival.getY(), arrival.getZ() + 0.5D);
            player.resetFallDistance();
        }
        player.displayClientMessage(Component.translatable("message.megacataclysm.forge.ready"), false);
    }

    /**
     * Records one failed attempt and picks the message. With MAXIMUM_AUTOMATIC_RETRIES = 1, the
     * first failure gives a count of 1, schedules a retry 200 ticks later and shows "failed" once.
     * A second failure gives 2, removes the retry time and shows "stopped". Math::addExact throws
     * rather than wrapping if the count overflows.
     */
    private static void failPreparation(MinecraftServer server, ServerPlayer player) {
        int failures = FAILED_ATTEMPTS.merge(
                PartyContext.partyId(player), 1, Math::addExact);
        if (failures <= MAXIMUM_AUTOMATIC_RETRIES) {
            RETRY_AFTER.put(PartyContext.partyId(player), server.getTickCount() + RETRY_DELAY_TICKS);
        } else {
            RETRY_AFTER.remove(PartyContext.partyId(player));
        }
        if (FAILURE_NOTIFIED.add(PartyContext.partyId(player))
                && failures <= MAXIMUM_AUTOMATIC_RETRIES) {
            player.displayClientMessage(Component.translatable("message.megacataclysm.forge.failed"), false);
        } else if (failures > MAXIMUM_AUTOMATIC_RETRIES) {
            player.displayClientMessage(Component.translatable("message.megacataclysm.forge.stopped"), false);
        }
    }

    /**
     * Removes a party's session and cancels its placement; a party with no session is a no-op.
     */
    private static void cancelBuild(UUID playerId) {
        BuildPreparation build = BUILDS.remove(playerId);
        if (build != null) NativeStructurePlacement.cancelTimeSlicedPlacement(build.level(), build.placement());
    }

    private static void cancelAllBuilds() {
        for (BuildPreparation build : BUILDS.values()) {
            NativeStructurePlacement.cancelTimeSlicedPlacement(build.level(), build.placement());
        }
        BUILDS.clear();
    }

    /**
     * Generates the structure at the party's cell and opens its placement session. The previously
     * saved entrance is passed in so its old platform can be counted in the finalization budget.
     * Both an exception and a null result are logged and returned as null.
     */
    private static BuildPreparation startBuild(ServerLevel level, ServerPlayer player) {
        BlockPos origin = origin(player);
        BlockPos structure = structurePosition(origin);
        NativeEntrance previousEntrance = savedEntrance(player);
        BuildPreparation build;
        try {
            build = prepareNativeStructure(level, structure, previousEntrance);
        } catch (RuntimeException exception) {
            MegaCataclysm.LOGGER.error(
                    "Could not start native Soul Forge chunk preload for player {} at {}",
                    player.getGameProfile().getName(), structure, exception);
            return null;
        }
        if (build == null) {
            MegaCataclysm.LOGGER.error(
                    "Could not generate native Soul Forge {} for player {} at {}",
                    SoulForgeStage.NATIVE_STRUCTURE, player.getGameProfile().getName(), structure);
            return null;
        }
        MegaCataclysm.LOGGER.info(
                "Started asynchronous preload of {} chunks for native Soul Forge owned by {}",
                build.placement().chunkCount(), player.getGameProfile().getName());
        return build;
    }

    /**
     * Runs once placement is complete. It validates the generated entrance and route, replaces the
     * entry platform, validates again, saves the anchors and makes sure exactly one boss exists.
     * It returns false at the first check that fails.
     */
    private static boolean finishBuild(
            ServerLevel level,
            ServerPlayer player,
            PlacementResult placement) {
        // Both checks read the untouched generated blocks and run before buildEntry changes any of
        // them.
        if (!validateNativeEntrance(level, placement.bounds(), placement.entrance())) {
            MegaCataclysm.LOGGER.error(
                    "Native Soul Forge entrance {} facing {} is not a usable recessed stair entrance in {}",
                    placement.entrance().anchor(), placement.entrance().outward(), placement.bounds());
            return false;
        }
        if (!validateNativeWalkableRoute(level, placement.bounds(), placement.entrance(), placement.bossAnchor())) {
            MegaCataclysm.LOGGER.error(
                    "Native Soul Forge entrance {} has no walkable route to boss anchor {} in {}",
                    placement.entrance().anchor(), placement.bossAnchor(), placement.bounds());
            return false;
        }
        // The previous platform is cleared first, so a rebuilt cell whose entrance moved does not
        // keep the old path and portal.
        if (placement.previousEntrance() != null) clearBuiltEntry(level, placement.previousEntrance());
        buildEntry(level, placement.entrance());
        // Rechecks after building. The platform must connect to the native route, and on failure
        // the new platform is removed again.
        if (!validateCompleteEntryRoute(
                level, placement.bounds(), placement.entrance(), placement.bossAnchor())) {
            clearBuiltEntry(level, placement.entrance());
            MegaCataclysm.LOGGER.error(
                    "Built Soul Forge entry at {} does not provide a continuous arrival-to-boss route through {}",
                    entryArrivalPosition(placement.entrance()), placement.entrance().anchor());
            return false;
        }

        SoulForgeData data = SoulForgeData.get(level);
        data.setBossAnchor(PartyContext.partyId(player), placement.bossAnchor());
        data.setEntrance(
                PartyContext.partyId(player), placement.entrance().anchor(), placement.entrance().outward());
        // An existing boss in the cell is reused and duplicates are removed first. A boss is
        // spawned only when none exists, and the second canonicalize pass leaves exactly one even
        // if spawning added a duplicate.
        LivingEntity boss = canonicalizeBosses(level, player, placement.bossAnchor());
        if (boss == null) boss = spawnBoss(level, placement.bossAnchor());
        boss = canonicalizeBosses(level, player, placement.bossAnchor());
        if (boss == null) {
            MegaCataclysm.LOGGER.error(
                    "Native Soul Forge at {} could not provide {} at {} for player {}",
                    placement.bounds(), SoulForgeStage.BOSS_ENTITY, placement.bossAnchor(),
                    player.getGameProfile().getName());
            return false;
        }
        if (boss instanceof Mob mob) mob.setPersistenceRequired();
        MegaCataclysm.LOGGER.info(
                "Prepared Soul Forge stage for player {} at {}, native entrance {} facing {}, boss {} at {}",
                player.getGameProfile().getName(), placement.bounds(), placement.entrance().anchor(),
                placement.entrance().outward(), boss.getUUID(), boss.blockPosition());
        return true;
    }

    /**
     * Assembles the structure once, with the jigsaw assembler bounded by the budget scope. It then
     * checks that the piece count, the entrance and boss pieces, the route pieces and the overall
     * spans match the expected layout. Finally it plans the finalization envelope and opens a
     * time-sliced placement session. An unknown structure or failed route returns null, while
     * layout drift throws.
     */
    private static BuildPreparation prepareNativeStructure(
            ServerLevel level,
            BlockPos requestedPosition,
            NativeEntrance previousEntrance) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE, SoulForgeStage.NATIVE_STRUCTURE);
        Holder.Reference<Structure> holder = registry.getHolder(key).orElse(null);
        if (holder == null) return null;
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        StructureStart start;
        SoulForgeJigsawBudgetScope.Usage jigsawUsage;
        // try-with-resources closes the budget scope even if generate throws; the usage figures
        // are read while the scope is still open.
        try (SoulForgeJigsawBudgetScope.Scope scope =
                     SoulForgeJigsawBudgetScope.enter(
                             MAXIMUM_JIGSAW_PIECES, MAXIMUM_PENDING_JIGSAW_PIECES)) {
            // Passes a biome predicate that accepts every biome, so biome placement rules never
            // reject the forced position.
            start = holder.value().generate(
                    level.registryAccess(),
                    generator,
                    generator.getBiomeSource(),
                    level.getChunkSource().randomState(),
                    level.getStructureManager(),
                    level.getSeed(),
                    new ChunkPos(requestedPosition),
                    0,
                    level,
                    biome -> true);
            jigsawUsage = scope.usage();
        }
        if (!start.isValid()) return null;
        if (start.getPieces().size() != EXPECTED_JIGSAW_PIECES) {
            throw new IllegalStateException(
                    "Native Soul Forge piece graph drifted after assembly: actual="
                            + start.getPieces().size() + ", expected=" + EXPECTED_JIGSAW_PIECES);
        }
        BlockPos bossAnchor = null;
        NativeEntrance entrance = null;
        Set<String> routeTemplates = new LinkedHashSet<>();
        // Only pool-element pieces are matched against template ids by substring. If several
        // pieces match the boss template, the last one's bounding-box centre becomes the anchor.
        for (StructurePiece piece : start.getPieces()) {
            if (!(piece instanceof PoolElementStructurePiece poolPiece)) continue;
            String element = poolPiece.getElement().toString();
            if (element.contains(SoulForgeStage.BOSS_TEMPLATE.toString())) bossAnchor = poolPiece.getBoundingBox().getCenter();
            if (element.contains(NATIVE_ENTRANCE_TEMPLATE)) entrance = nativeEntrance(poolPiece);
            for (String routeTemplate : NATIVE_ENTRANCE_ROUTE_TEMPLATES) {
                if (element.contains(routeTemplate)) routeTemplates.add(routeTemplate);
            }
        }
        if (bossAnchor == null || entrance == null
                || !validateNativeEntranceRoute(routeTemplates, bossAnchor, entrance)) {
            MegaCataclysm.LOGGER.error(
                    "Native Soul Forge route is invalid: boss={}, entrance={}, routePieces={}",
                    bossAnchor, entrance, routeTemplates);
            return null;
        }
        BoundingBox bounds = NativeStructurePlacement.pieceBounds(start.getPieces());
        // Spans are inclusive block counts, so bounds from 0 to 85 give 86; subtractExact and
        // addExact throw instead of wrapping.
        int xSpan = Math.addExact(Math.subtractExact(bounds.maxX(), bounds.minX()), 1);
        int ySpan = Math.addExact(Math.subtractExact(bounds.maxY(), bounds.minY()), 1);
        int zSpan = Math.addExact(Math.subtractExact(bounds.maxZ(), bounds.minZ()), 1);
        // Accepts both horizontal orientations of the same footprint, 86 by 55 or 55 by 86, with a
        // height of 83.
        boolean expectedOrientation = ySpan == 83 && ((xSpan == 86 && zSpan == 55)
                || (xSpan == 55 && zSpan == 86));
        if (!expectedOrientation) {
            throw new IllegalStateException(
                    "Native Soul Forge bounds drifted outside the audited layout: actual="
                            + xSpan + "x" + ySpan + "x" + zSpan);
        }
        NativeStructurePlacement.GeneratedStructure generated =
                new NativeStructurePlacement.GeneratedStructure(
                        SoulForgeStage.NATIVE_STRUCTURE, start, generator, bounds, requestedPosition.immutable());
        // The finalization plan gets the structure bounds, the new entrance with its outward step
        // and any previous entrance, whose missing direction is given as steps of 0. From these it
        // derives an envelope and the extra block operations and bytes for the platforms.
        SoulForgeFinalizationBudget.Plan finalization = SoulForgeFinalizationBudget.plan(
                new SoulForgeFinalizationBudget.Envelope(
                        bounds.minX(), bounds.minY(), bounds.minZ(),
                        bounds.maxX(), bounds.maxY(), bounds.maxZ()),
                finalizationPoint(entrance.anchor()),
                entrance.outward().getStepX(),
                entrance.outward().getStepZ(),
                previousEntrance == null ? null : finalizationPoint(previousEntrance.anchor()),
                previousEntrance == null ? 0 : previousEntrance.outward().getStepX(),
                previousEntrance == null ? 0 : previousEntrance.outward().getStepZ());
        SoulForgeFinalizationBudget.Envelope admitted = finalization.envelope();
        // The admitted envelope, not the raw piece bounds, sets the region placed and preloaded,
        // so the platform area outside the structure is loaded too.
        NativeStructurePlacement.PlacementSession placement =
                NativeStructurePlacement.beginTimeSlicedPlacement(
                        level,
                        generated,
                        new BoundingBox(
                                admitted.minX(), admitted.minY(), admitted.minZ(),
                                admitted.maxX(), admitted.maxY(), admitted.maxZ()),
                        finalization.supplementalBlockOperations(),
                        finalization.maximumAtomicSupplementalBlockOperations(),
                        finalization.supplementalPendingBytes(),
                        PLACEMENT_LIMITS);
        MegaCataclysm.LOGGER.info(
                "Admitted bounded Soul Forge plan: pieces={}, peakAssemblerPieces={}, peakAssemblerPending={}, chunks={}, operations={}, maxAtomicOperations={}, estimatedPendingBytes={}",
                start.getPieces().size(), jigsawUsage.maximumPieces(),
                jigsawUsage.maximumPendingPieces(), placement.admission().footprintChunks(),
                placement.admission().materializationOperations(),
                placement.admission().maximumAtomicMaterializationOperations(),
                placement.admission().estimatedPendingBytes());
        // Each new session gets a fresh finalization gate and preload deadline; the result keeps
        // the previous entrance for finishBuild.
        return new BuildPreparation(
                level,
                placement,
                new PlacementResult(bounds, bossAnchor, entrance, previousEntrance),
                new SoulForgeBuildAdmission.FinalizationGate(),
                new SoulForgeBuildAdmission.PreloadDeadline());
    }

    private static SoulForgeFinalizationBudget.Point finalizationPoint(BlockPos position) {
        return new SoulForgeFinalizationBudget.Point(
                position.getX(), position.getY(), position.getZ());
    }

    /**
     * toAabb widens the inclusive block box by one on each max side, so entities standing in the
     * last block row are also caught.
     */
    private static void discardStructureResidentsInBounds(
            ServerLevel level, BoundingBox bounds) {
        for (Entity entity : level.getEntitiesOfClass(Entity.class, toAabb(bounds),
                candidate -> OWNED_STRUCTURE_RESIDENTS.contains(
                        BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType())))) {
            entity.discard();
        }
    }

    /**
     * For example, a boss anchor at (100, 70, 200) and an entrance anchor at (100, 80, 280) facing
     * SOUTH give a horizontal distance of 80, which is at least 64, and an outward distance of 80,
     * which is positive, so the route is accepted. The same anchor facing NORTH gives -80 and is
     * rejected, because the entrance must face away from the boss.
     */
    private static boolean validateNativeEntranceRoute(
            Set<String> routeTemplates, BlockPos bossAnchor, NativeEntrance entrance) {
        if (!routeTemplates.containsAll(NATIVE_ENTRANCE_ROUTE_TEMPLATES)) return false;
        int deltaX = entrance.anchor().getX() - bossAnchor.getX();
        int deltaZ = entrance.anchor().getZ() - bossAnchor.getZ();
        int horizontalDistance = Math.abs(deltaX) + Math.abs(deltaZ);
        int outwardDistance = deltaX * entrance.outward().getStepX() + deltaZ * entrance.outward().getStepZ();
        return horizontalDistance >= NATIVE_ROUTE_MIN_HORIZONTAL_DISTANCE && outwardDistance > 0;
    }

    /**
     * With rotation NONE the anchor is the piece position plus (27, 16, 2) facing NORTH.
     * CLOCKWISE_90 maps the local offset to (-2, 16, 27) and the direction to EAST.
     */
    private static NativeEntrance nativeEntrance(PoolElementStructurePiece entrancePiece) {
        BlockPos anchor = StructureTemplate.transform(
                NATIVE_ENTRANCE_LOCAL, Mirror.NONE, entrancePiece.getRotation(), BlockPos.ZERO)
                .offset(entrancePiece.getPosition());
        Direction outward = entrancePiece.getRotation().rotate(NATIVE_ENTRANCE_OUTWARD);
        return new NativeEntrance(anchor, outward);
    }

    /**
     * Accepts the entrance only if three things hold. Its outside face must lie on the matching
     * boundary plane of the structure, the portal frame must match, and a nine-wide threshold must
     * be walkable with three blocks of headroom across four blocks of depth.
     */
    private static boolean validateNativeEntrance(
            ServerLevel level, BoundingBox structure, NativeEntrance entrance) {
        BlockPos anchor = entrance.anchor();
        Direction outward = entrance.outward();
        // For a NORTH entrance with its anchor at z = 162, the exterior face is at z = 160, and
        // that must equal the structure's minZ.
        BlockPos exteriorFace = anchor.relative(outward, NATIVE_ENTRANCE_RECESS);
        boolean onOuterFace =
                switch (outward) {
                    case NORTH -> exteriorFace.getZ() == structure.minZ();
                    case SOUTH -> exteriorFace.getZ() == structure.maxZ();
                    case WEST -> exteriorFace.getX() == structure.minX();
                    case EAST -> exteriorFace.getX() == structure.maxX();
                    default -> false;
                };
        if (!onOuterFace) return false;
        // Besides the generic walkability check, the authored portal frame of
        // the main entrance must be present.
        if (!validateNativeMainEntranceSignature(level, entrance)) return false;
        // The lateral axis is clockwise of outward; this convention matches the signature offsets
        // and the platform layout.
        Direction side = outward.getClockWise();
        for (int lateral = -NATIVE_ENTRANCE_HALF_WIDTH; lateral <= NATIVE_ENTRANCE_HALF_WIDTH; lateral++) {
            BlockPos threshold = anchor.relative(side, lateral);
            if (!isWalkableRouteNode(level, structure, threshold)) return false;
            // The entry mouth and first interior walkway need three blocks of
            // air above the feet.
            for (int distance = 0; distance <= NATIVE_ENTRANCE_RECESS + 1; distance++) {
                if (!hasClearBody(level, threshold.relative(outward, distance))) return false;
            }
        }
        return true;
    }

    /**
     * Reads each signature block by registry id string and compares it exactly. It then requires
     * air in the three-wide, five-high opening two blocks inward of the anchor.
     */
    private static boolean validateNativeMainEntranceSignature(
            ServerLevel level, NativeEntrance entrance) {
        Direction side = entrance.outward().getClockWise();
        Direction inward = entrance.outward().getOpposite();
        for (NativeBlockSignature signature : NATIVE_MAIN_ENTRANCE_SIGNATURE) {
            BlockPos position = entrance.anchor()
                    .relative(side, signature.lateral())
                    .above(signature.vertical())
                    .relative(inward, signature.inward());
            String actual = BuiltInRegistries.BLOCK.getKey(level.getBlockState(position).getBlock()).toString();
            if (!signature.blockId().equals(actual)) return false;
        }
        for (int lateral = -1; lateral <= 1; lateral++) {
            for (int vertical = 1; vertical <= 5; vertical++) {
                BlockPos portalInterior = entrance.anchor()
                        .relative(side, lateral)
                        .above(vertical)
                        .relative(inward, NATIVE_ENTRANCE_RECESS);
                if (!level.getBlockState(portalInterior).isAir()) return false;
            }
        }
        return true;
    }

    /**
     * Breadth-first search over foot positions inside the structure bounds, starting at the
     * entrance anchor. From each node it tries the four horizontal neighbours and keeps, for each,
     * the first step height (level, up or down) that is unvisited and walkable. It stops after
     * 20000 visited nodes and reports no route in that case.
     */
    private static boolean validateNativeWalkableRoute(
            ServerLevel level, BoundingBox structure, NativeEntrance entrance, BlockPos bossAnchor) {
        BlockPos start = entrance.anchor();
        if (!isWalkableRouteNode(level, structure, start)) return false;
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        pending.add(start);
        visited.add(start);
        while (!pending.isEmpty() && visited.size() < 20000) {
            BlockPos current = pending.removeFirst();
            int bossDistance = Math.abs(current.getX() - bossAnchor.getX())
                    + Math.abs(current.getY() - bossAnchor.getY())
                    + Math.abs(current.getZ() - bossAnchor.getZ());
            // The success test uses 3D Manhattan distance, so the route may end on a different
            // floor within ten blocks of the anchor.
            if (bossDistance <= NATIVE_ROUTE_BOSS_PROXIMITY) return true;
            for (Direction direction : HORIZONTAL_DIRECTIONS) {
                BlockPos horizontal = current.relative(direction);
                for (int stepHeight : ROUTE_STEP_HEIGHTS) {
                    BlockPos candidate = horizontal.above(stepHeight);
                    if (visited.size() >= 20000 || visited.contains(candidate)
                            || !isWalkableRouteNode(level, structure, candidate)) continue;
                    visited.add(candidate);
                    pending.addLast(candidate);
                    break;
                }
            }
        }
        return false;
    }

    /**
     * The built path is checked first, and the same native route check as before runs on the
     * modified world.
     */
    private static boolean validateCompleteEntryRoute(
            ServerLevel level, BoundingBox structure, NativeEntrance entrance, BlockPos bossAnchor) {
        return validateBuiltEntryRoute(level, entrance)
                && validateNativeWalkableRoute(level, structure, entrance, bossAnchor);
    }

    /**
     * Checks walkability outside the structure bounds: the arrival spot, every path block from
     * distance 1 to 12, and the anchor itself.
     */
    private static boolean validateBuiltEntryRoute(ServerLevel level, NativeEntrance entrance) {
        if (!isWalkableRouteNode(level, entryArrivalPosition(entrance))) return false;
        for (int distance = 1; distance <= ENTRY_PLATFORM_DISTANCE; distance++) {
            if (!isWalkableRouteNode(level, entrance.anchor().relative(entrance.outward(), distance))) {
                return false;
            }
        }
        return isWalkableRouteNode(level, entrance.anchor());
    }

    private static boolean isWalkableRouteNode(ServerLevel level, BoundingBox structure, BlockPos feet) {
        return structure.isInside(feet) && isWalkableRouteNode(level, feet);
    }

    private static boolean isWalkableRouteNode(ServerLevel level, BlockPos feet) {
        return NativeDungeonEntryService.isWalkable(level, feet);
    }

    /**
     * Air at the feet and the two blocks above them.
     */
    private static boolean hasClearBody(ServerLevel level, BlockPos feet) {
        return level.getBlockState(feet).isAir()
                && level.getBlockState(feet.above()).isAir()
                && level.getBlockState(feet.above(2)).isAir();
    }

    /**
     * Lays the arrival platform and path outward from the entrance and then builds the return
     * portal. The platform clears air at its position, so the portal must come last or it would be
     * erased.
     */
    private static void buildEntry(ServerLevel level, NativeEntrance entrance) {
        Direction outward = entrance.outward();
        Direction side = outward.getClockWise();
        BlockPos platform = entryPlatformCenter(entrance);
        // Lay a solid floor across the arrival platform and clear five blocks
        // of air above it.
        for (int lateral = -4; lateral <= 4; lateral++) {
            for (int depth = -7; depth <= 7; depth++) {
                BlockPos feet = platform.relative(side, lateral).relative(outward, depth);
                set(level, feet.below(), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                for (int y = 0; y <= 4; y++) set(level, feet.above(y), Blocks.AIR.defaultBlockState());
            }
        }
        // The path is five blocks wide, with plain bricks on the two edge columns and cracked
        // bricks inside.
        for (int distance = 1; distance <= ENTRY_PLATFORM_DISTANCE; distance++) {
            BlockPos center = entrance.anchor().relative(outward, distance);
            for (int lateral = -2; lateral <= 2; lateral++) {
                BlockPos floor = center.relative(side, lateral).below();
                set(level, floor, Math.abs(lateral) == 2
                        ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                        : Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                // With ENTRY_PLATFORM_DISTANCE at 12, wall posts stand on the edge columns at
                // distances 3 to 6 only.
                if (Math.abs(lateral) == 2 && distance >= 3 && distance <= ENTRY_PLATFORM_DISTANCE - 6) {
                    set(level, floor.above(), Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState());
                }
            }
        }
        createReturnPortal(level, returnPortalPosition(entrance), outward);
    }

    /**
     * Sets to air every block at distances 1 to 19, lateral -4 to 4 and heights -1 to 4. This
     * covers the path, the platform floor out to its far edge at 19, and the portal frame from one
     * below its anchor to three above.
     */
    private static void clearBuiltEntry(ServerLevel level, NativeEntrance entrance) {
        Direction outward = entrance.outward();
        Direction side = outward.getClockWise();
        for (int distance = 1; distance <= RETURN_PORTAL_DISTANCE + 3; distance++) {
            BlockPos center = entrance.anchor().relative(outward, distance);
            for (int lateral = -4; lateral <= 4; lateral++) {
                BlockPos feet = center.relative(side, lateral);
                for (int y = -1; y <= 4; y++) set(level, feet.above(y), Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * The frame spans lateral -1 to 2 and heights -1 to 3. Molten rift blocks fill the two-wide,
     * three-high opening, with their axis set along the lateral direction.
     */
    private static void createReturnPortal(ServerLevel level, BlockPos anchor, Direction outward) {
        Direction side = outward.getClockWise();
        BlockState frame = Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
        for (int lateral = -1; lateral <= 2; lateral++) {
            set(level, anchor.relative(side, lateral).below(), frame);
            set(level, anchor.relative(side, lateral).above(3), frame);
        }
        for (int y = 0; y <= 2; y++) {
            set(level, anchor.relative(side, -1).above(y), frame);
            set(level, anchor.relative(side, 2).above(y), frame);
            for (int lateral = 0; lateral <= 1; lateral++) {
                set(level, anchor.relative(side, lateral).above(y),
                        MegaCataclysmContent.MOLTEN_RIFT.get().defaultBlockState()
                                .setValue(MoltenRiftBlock.AXIS, side.getAxis()));
            }
        }
    }

    /**
     * Keeps the boss encounter consistent with quest state. After combat, bosses in the cell are
     * removed and the defeat exit is kept up. While the field is active and the player is in the
     * instance, exactly one boss is ensured at the saved anchor and claimed for the quest.
     */
    static void bindBossIfReady(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) return;
        QuestProgress.status(player, SoulForgeStage.BOSS_QUEST);
        if (ActTwoQuestRuntimeState.isCombatFinished(player, SoulForgeStage.BOSS_QUEST)) {
            ensureDefeatExitPortal(player);
            discardBossesInCell(level, player, "completed encounter");
            return;
        }
        ensureBaseReturnEndpoint(player);
        if (!ActTwoQuestRuntimeState.isFieldActive(player, SoulForgeStage.BOSS_QUEST)) return;
        if (player.serverLevel() != level) return;
        BlockPos anchor = SoulForgeData.get(level).bossAnchor(PartyContext.partyId(player));
        LivingEntity boss = anchor == null ? null : canonicalizeBosses(level, player, anchor);
        if (boss == null) {
            // Spawns only when canonicalize found no boss, then canonicalizes again so a duplicate
            // from spawning is removed.
            boss = anchor == null ? null : spawnBoss(level, anchor);
            boss = anchor == null ? null : canonicalizeBosses(level, player, anchor);
        }
        if (boss == null) return;
        claimBoss(player, boss);
    }

    /**
     * Resolves the owner of a dying boss in the instance dimension and claims the boss for that
     * owner's quest; it returns null for bosses of other types or in other dimensions.
     */
    static ServerPlayer captureDefeatOwner(LivingEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) return null;
        if (!level.dimension().equals(INSTANCE_DIMENSION) || !isMonstrosity(boss)) return null;
        ServerPlayer owner = ownerForBoss(level, boss);
        if (owner != null) claimBoss(owner, boss);
        return owner;
    }

    /**
     * Delegates to the shared defeat-portal service, limited to the owner's cell. The callback
     * saves the installed portal's anchor and direction so savedDefeatExitPortal finds it later.
     */
    static boolean installDefeatExitPortal(
            ServerPlayer owner, ActTwoBossDefeatPortalService.PendingDefeatExit pending) {
        return ActTwoBossDefeatPortalService.install(
                owner,
                pending,
                INSTANCE_DIMENSION,
                cellBounds(origin(owner)),
                savedDefeatExitPortal(owner),
                SoulForgeStage.BOSS_QUEST,
                MegaCataclysmContent.MOLTEN_RIFT.get(),
                ENTRY_THEME,
                portal -> SoulForgeData.get(instanceLevel(owner)).setDefeatExitPortal(
                        PartyContext.partyId(owner), portal.anchor(), portal.outward()),
                "Soul Forge",
                "@megacore.translate:entity.cataclysm.netherite_monstrosity");
    }

    /**
     * Returns the first of these that exists: the live boss's position, the saved anchor, or the
     * structure's requested position. A target is always produced.
     */
    static QuestTarget bossAnchor(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        LivingEntity boss = level == null ? null : findBoss(level, player);
        BlockPos saved = level == null ? null : SoulForgeData.get(level).bossAnchor(PartyContext.partyId(player));
        BlockPos position = boss != null ? boss.blockPosition() : saved != null
                ? saved : structurePosition(origin(player));
        return new QuestTarget(INSTANCE_DIMENSION.location(), position.getX(), position.getY(), position.getZ());
    }

    /**
     * Unlike bossAnchor, this returns null until a boss anchor has been saved, so it never points
     * at an unbuilt cell.
     */
    @Nullable
    static QuestTarget existingBossAnchor(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        BlockPos saved = level == null
                ? null : SoulForgeData.get(level).bossAnchor(PartyContext.partyId(player));
        if (saved == null) return null;
        LivingEntity boss = findBoss(level, player);
        BlockPos position = boss == null ? saved : boss.blockPosition();
        return new QuestTarget(INSTANCE_DIMENSION.location(), position.getX(), position.getY(), position.getZ());
    }

    /**
     * Without a saved entrance the arrival falls back to four blocks south of the cell origin.
     */
    static BlockPos arrival(ServerPlayer player) {
        NativeEntrance entrance = savedEntrance(player);
        return entrance == null
                ? origin(player).offset(0, 0, 4)
                : entryArrivalPosition(entrance);
    }

    /**
     * Prefers the defeat exit portal. Next comes the base return portal from the saved entrance,
     * and last a position four blocks north of the origin (12 - 16 = -4).
     */
    static BlockPos returnPortal(ServerPlayer player) {
        NativeDungeonEntryService.NativeReturnPortal defeatExit = savedDefeatExitPortal(player);
        if (defeatExit != null) return defeatExit.anchor();
        NativeEntrance entrance = savedEntrance(player);
        return entrance == null ? returnPortalPosition(origin(player)) : returnPortalPosition(entrance);
    }

    /**
     * Without the instance level every player maps to slot 0, so the origin is (0, 64, 0).
     */
    static BlockPos origin(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        int slot = level == null ? 0 : SoulForgeData.get(level).slotFor(PartyContext.partyId(player));
        return new BlockPos(slot * CELL_SPACING, BASE_Y, 0);
    }

    /**
     * Cancels the session before discarding bosses and clearing saved data, then removes the party
     * from every runtime map. A later ensure therefore starts with a fresh retry allowance.
     */
    static void reset(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        cancelBuild(PartyContext.partyId(player));
        if (level != null) {
            discardBossesInCell(level, player, "instance reset");
            SoulForgeData.get(level).reset(PartyContext.partyId(player));
        }
        PENDING.remove(PartyContext.partyId(player));
        RETRY_AFTER.remove(PartyContext.partyId(player));
        FAILED_ATTEMPTS.remove(PartyContext.partyId(player));
        FAILURE_NOTIFIED.remove(PartyContext.partyId(player));
    }

    static ServerLevel instanceLevel(ServerPlayer player) {
        return player.getServer().getLevel(INSTANCE_DIMENSION);
    }

    private static BlockPos structurePosition(BlockPos origin) {
        return origin.offset(0, 0, STRUCTURE_OFFSET_Z);
    }

    private static BlockPos returnPortalPosition(BlockPos origin) {
        return origin.offset(0, 0, ENTRY_PLATFORM_DISTANCE - RETURN_PORTAL_DISTANCE);
    }

    /**
     * Both the anchor and the direction must be saved; if either is missing the entrance counts as
     * absent.
     */
    private static NativeEntrance savedEntrance(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) return null;
        SoulForgeData data = SoulForgeData.get(level);
        BlockPos anchor = data.entrance(PartyContext.partyId(player));
        Direction outward = data.entranceOutward(PartyContext.partyId(player));
        return anchor == null || outward == null ? null : new NativeEntrance(anchor, outward);
    }

    private static NativeDungeonEntryService.NativeReturnPortal savedDefeatExitPortal(
            ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) return null;
        SoulForgeData data = SoulForgeData.get(level);
        BlockPos anchor = data.defeatExitPortal(PartyContext.partyId(player));
        Direction outward = data.defeatExitOutward(PartyContext.partyId(player));
        return anchor == null || outward == null
                ? null
                : new NativeDungeonEntryService.NativeReturnPortal(anchor, outward);
    }

    private static boolean ensureDefeatExitPortal(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) return false;
        return ActTwoBossDefeatPortalService.ensure(
                player,
                INSTANCE_DIMENSION,
                cellBounds(origin(player)),
                SoulForgeStage.BOSS_QUEST,
                savedDefeatExitPortal(player),
                MegaCataclysmContent.MOLTEN_RIFT.get(),
                ENTRY_THEME);
    }

    /**
     * Registers the base return portal. If registration fails, the whole entry is rebuilt and
     * registration is tried once more, so missing portal blocks can be replaced.
     */
    private static boolean ensureBaseReturnEndpoint(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        NativeEntrance entrance = savedEntrance(player);
        if (level == null || entrance == null || !isReady(player)) return false;
        NativeDungeonEntryService.NativeReturnPortal portal =
                new NativeDungeonEntryService.NativeReturnPortal(
                        returnPortalPosition(entrance), entrance.outward());
        if (registerReturnEndpoint(player, portal)) return true;
        buildEntry(level, entrance);
        return registerReturnEndpoint(player, portal);
    }

    /**
     * The endpoint is identified by the molten rift block id and the portal anchor; what counts as
     * registered is decided by QuestPortalEndpointService.
     */
    private static boolean registerReturnEndpoint(
            ServerPlayer player, NativeDungeonEntryService.NativeReturnPortal portal) {
        return QuestPortalEndpointService.materialized(
                player, SoulForgeStage.BOSS_QUEST, PortalEndpointRole.RETURN,
                BuiltInRegistries.BLOCK.getKey(MegaCataclysmContent.MOLTEN_RIFT.get()),
                new QuestTarget(INSTANCE_DIMENSION.location(), portal.anchor().getX(),
                        portal.anchor().getY(), portal.anchor().getZ()));
    }

    private static BlockPos entryPlatformCenter(NativeEntrance entrance) {
        return entrance.anchor().relative(entrance.outward(), ENTRY_PLATFORM_DISTANCE);
    }

    /**
     * The arrival spot is two blocks back toward the entrance from the platform centre, which puts
     * it 10 blocks outward from the anchor.
     */
    private static BlockPos entryArrivalPosition(NativeEntrance entrance) {
        return entryPlatformCenter(entrance).relative(entrance.outward().getOpposite(), 2);
    }

    private static BlockPos returnPortalPosition(NativeEntrance entrance) {
        return entrance.anchor().relative(entrance.outward(), RETURN_PORTAL_DISTANCE);
    }

    /**
     * The X range is origin ± 224, so it is 448 wide. With 512-block spacing, neighbouring cells
     * keep a 64-block gap and never overlap. The Z range is -128 to 288 around the origin.
     */
    static AABB cellBounds(BlockPos origin) {
        return new AABB(origin.getX() - 224, 0, origin.getZ() - 128, origin.getX() + 224, 255, origin.getZ() + 288);
    }

    private static LivingEntity findBoss(ServerLevel level, ServerPlayer player) {
        BlockPos anchor = SoulForgeData.get(level).bossAnchor(PartyContext.partyId(player));
        if (anchor == null) return null;
        return selectCanonicalBoss(bossesInCell(level, player), player, anchor);
    }

    /**
     * Scans players in list order. A player whose quest target UUID matches the boss wins at once.
     * Otherwise the first eligible player whose cell contains the boss is returned, or null if
     * none qualifies.
     */
    private static ServerPlayer ownerForBoss(ServerLevel level, LivingEntity boss) {
        ServerPlayer fallback = null;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (!ActTwoQuestRuntimeState.isFieldActive(player, SoulForgeStage.BOSS_QUEST)) continue;
            if (SoulForgeData.get(level).bossAnchor(PartyContext.partyId(player)) == null) continue;
            if (!cellBounds(origin(player)).contains(boss.position())) continue;
            UUID bound = QuestProgress.targetEntityUuid(player, SoulForgeStage.BOSS_QUEST).orElse(null);
            if (boss.getUUID().equals(bound)) return player;
            if (fallback == null) fallback = player;
        }
        return fallback;
    }

    /**
     * The hunt anchor is placed five blocks south of the boss's block position. The claim is
     * skipped if the quest already owns this boss.
     */
    private static void claimBoss(ServerPlayer player, LivingEntity boss) {
        QuestProgress.setHuntAnchor(player, SoulForgeStage.BOSS_QUEST, new QuestTarget(boss.level().dimension().location(),
                boss.blockPosition().getX(), boss.blockPosition().getY(), boss.blockPosition().getZ() + 5));
        if (!QuestTargetingService.isOwnedQuestBoss(player, SoulForgeStage.BOSS_QUEST, boss)) {
            QuestTargetingService.claimExternallySummonedQuestBoss(player, SoulForgeStage.BOSS_QUEST, boss);
        }
    }

    private static List<LivingEntity> bossesInCell(ServerLevel level, ServerPlayer player) {
        return level.getEntitiesOfClass(LivingEntity.class, cellBounds(origin(player)),
                entity -> entity.isAlive() && isMonstrosity(entity));
    }

    /**
     * Discards every live boss in the cell except the chosen one and logs how many were removed.
     * An empty cell returns null.
     */
    private static LivingEntity canonicalizeBosses(ServerLevel level, ServerPlayer player, BlockPos anchor) {
        List<LivingEntity> bosses = bossesInCell(level, player);
        LivingEntity canonical = selectCanonicalBoss(bosses, player, anchor);
        int removed = 0;
        for (LivingEntity boss : bosses) if (boss != canonical) { boss.discard(); removed++; }
        if (removed > 0) MegaCataclysm.LOGGER.warn(
                "Removed {} duplicate Netherite Monstrosity entities from Soul Forge cell owned by {}",
                removed, player.getGameProfile().getName());
        return canonical;
    }

    /**
     * The boss bound to the quest wins. Otherwise the boss nearest the anchor by squared block
     * distance is chosen, and a tie goes to the smaller UUID, so repeated calls pick the same
     * entity.
     */
    private static LivingEntity selectCanonicalBoss(List<LivingEntity> bosses, ServerPlayer player, BlockPos anchor) {
        UUID boundId = QuestProgress.targetEntityUuid(player, SoulForgeStage.BOSS_QUEST).orElse(null);
        if (boundId != null) for (LivingEntity boss : bosses) if (boundId.equals(boss.getUUID())) return boss;
        LivingEntity selected = null;
        double selectedDistance = Double.MAX_VALUE;
        for (LivingEntity boss : bosses) {
            double distance = anchor.distSqr(boss.blockPosition());
            if (selected == null || distance < selectedDistance
                    || (distance == selectedDistance && boss.getUUID().compareTo(selected.getUUID()) < 0)) {
                selected = boss;
                selectedDistance = distance;
            }
        }
        return selected;
    }

    private static void discardBossesInCell(ServerLevel level, ServerPlayer player, String reason) {
        List<LivingEntity> bosses = bossesInCell(level, player);
        for (LivingEntity boss : bosses) {
            boss.discard();
        }
        if (!bosses.isEmpty()) {
            MegaCataclysm.LOGGER.info("Removed {} Netherite Monstrosity entities from Soul Forge cell owned by {} after {}",
                    bosses.size(), player.getGameProfile().getName(), reason);
        }
    }

    /**
     * Creates the boss at the centre of the anchor block with a random yaw. Mobs are finalized as
     * structure spawns and made persistent. If the level does not accept the entity, null is
     * returned.
     */
    private static LivingEntity spawnBoss(ServerLevel level, BlockPos anchor) {
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(SoulForgeStage.BOSS_ENTITY).create(level);
        if (!(entity instanceof LivingEntity boss)) return null;
        boss.moveTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5,
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (boss instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(anchor), MobSpawnType.STRUCTURE, null);
            mob.setPersistenceRequired();
        }
        return level.addFreshEntity(boss) ? boss : null;
    }

    private static boolean isMonstrosity(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return SoulForgeStage.BOSS_ENTITY.equals(id);
    }

    private static void set(ServerLevel level, BlockPos position, BlockState state) {
        // Flag 2 sends the change to clients without triggering neighbour block updates.
        level.setBlock(position, state, 2);
    }

    /**
     * BoundingBox maxima are inclusive block coordinates, so 1 is added to each maximum to cover
     * the full last block.
     */
    private static AABB toAabb(BoundingBox box) {
        return new AABB(box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0);
    }

    /**
     * One party's in-progress build: the level and open placement session, the data finishBuild
     * needs, and the per-session gate and deadline used by tick.
     */
    private record BuildPreparation(
            ServerLevel level,
            NativeStructurePlacement.PlacementSession placement,
            PlacementResult result,
            SoulForgeBuildAdmission.FinalizationGate finalizationGate,
            SoulForgeBuildAdmission.PreloadDeadline preloadDeadline) {
    }

    /**
     * Generated bounds, boss anchor and entrance, plus the entrance saved before this build, which
     * finishBuild clears.
     */
    private record PlacementResult(
            BoundingBox bounds,
            BlockPos bossAnchor,
            NativeEntrance entrance,
            NativeEntrance previousEntrance) {
    }

    /**
     * An entrance anchor block and the world direction that points out of the structure.
     */
    private record NativeEntrance(BlockPos anchor, Direction outward) {
    }

    /**
     * One expected frame block, given as offsets from the entrance anchor along the lateral
     * (clockwise), vertical and inward axes, together with its block registry id.
     */
    private record NativeBlockSignature(
            int lateral, int vertical, int inward, String blockId) {
    }
}
