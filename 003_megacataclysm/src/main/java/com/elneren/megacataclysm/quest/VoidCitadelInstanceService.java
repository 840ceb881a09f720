/*
 * Builds one Ruined Citadel per party inside a shared instance dimension, keeps its entry and exit
 * portals in place, and has the citadel's own altar spawn the Ender Guardian. ensure queues a
 * party id, and tick handles one queued id per call, moving it through generation, asynchronous
 * chunk preload, budgeted time-sliced placement and finishBuild's checks before it stores anchors
 * and a layout version in VoidCitadelData. Static maps keyed by party id hold queued work,
 * in-flight builds, retry ticks and show-once message flags; resetRuntime clears all of them and
 * reset clears one party. bindBossIfReady, onNativeBossJoin and captureDefeatOwner tie Guardian
 * entities to the owning party's quest by cell bounds, bound entity UUID and distance to the saved
 * altar.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacataclysm.mixin.AltarOfVoidBlockEntityInvoker;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;
import com.elneren.megacore.quest.api.AuthoredLocationWorkBudget;
import com.elneren.megacore.world.DungeonPopulationPolicy;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Places the native Cataclysm Ruined Citadel into a per-party instance cell
 * and drives its native Altar of Void.
 */
final class VoidCitadelInstanceService {
    /**
     * Every party cell lives in this one dimension; instanceLevel returns null when the server has
     * no such level, and most methods here then return early or fall back to slot 0.
     */
    static final ResourceKey<Level> INSTANCE_DIMENSION = ResourceKey.create(
            Registries.DIMENSION, VoidCitadelStage.id("void_citadel_instance"));

    /**
     * Compared with the per-party saved layout version: isReady needs at least this value, and
     * tick rebuilds any party stored below it, except parties at the migration version.
     */
    private static final int LAYOUT_VERSION = 4;
    /**
     * A party saved at exactly this layout gets its lever ring upgraded in place by
     * migrateTrapdoorLeverRing instead of being regenerated.
     */
    private static final int LEVER_RING_MIGRATION_FROM_LAYOUT = 3;
    /**
     * Cells sit along the X axis at slot * 512; cellBounds spans 448 blocks in X (origin ±224), so
     * neighbouring cell boxes keep a 64-block gap.
     */
    private static final int CELL_SPACING = 512;
    private static final int BASE_Y = 64;
    /**
     * Offset of the structure position from the cell origin; with cellBounds reaching from Z −128
     * to +288, a 111-block citadel starting at +160 fits inside the cell.
     */
    private static final int STRUCTURE_OFFSET_Z = 160;
    /**
     * Bridge length passed to every entry build and entry check; arrival also uses it, placing the
     * fallback arrival 12 blocks outward from the entrance anchor.
     */
    private static final int BRIDGE_DISTANCE = 14;
    /**
     * structureBase rebuilds the generated base from this Y and the chunk corner of the structure
     * position, so lever positions of a cell built earlier can be found without generating again.
     */
    private static final int ESTABLISHED_STRUCTURE_BASE_Y = 53;
    /**
     * For cells saved without a return portal, the portal is taken to stand this many blocks
     * outward from the saved entrance.
     */
    private static final int LEGACY_RETURN_PORTAL_DISTANCE = 18;
    /**
     * At 20 ticks per second, a failed build or migration waits about 10 seconds before ensure
     * queues the party again.
     */
    private static final int RETRY_DELAY_TICKS = 200;
    /**
     * Ticks the altar must stay missing near the player before recoverNativeAltarIfNeeded puts it
     * back.
     */
    private static final int ALTAR_RECOVERY_DELAY_TICKS = 100;
    private static final int ALTAR_ACTIVATION_RETRY_TICKS = 100;
    /**
     * Node cap passed to each route search, so a walkability check on a bad layout stops instead
     * of searching the whole cell.
     */
    private static final int ROUTE_MAX_SEARCH_NODES = 20_000;
    /**
     * Kept squared so they compare directly with distSqr and distanceToSqr: claims reach 16 blocks
     * from the altar, recovery 64 blocks.
     */
    private static final double ALTAR_CLAIM_DISTANCE_SQUARED = 16.0 * 16.0;
    private static final double ALTAR_RECOVERY_DISTANCE_SQUARED = 64.0 * 64.0;

    /**
     * Local coordinates below are relative to the unrotated structure base and go through
     * NativeStructurePlacement.transform with the detected rotation; the 108 × 66 × 111 bounds
     * match the spans validateStructureComposition checks, and the activation mode makes
     * bindBossIfReady try the native altar when a player enters.
     */
    private static final NativeDungeonSpec DUNGEON_SPEC = new NativeDungeonSpec(
            VoidCitadelStage.NATIVE_STRUCTURE,
            new NativeDungeonSpec.NativeStructureBounds(108, 66, 111, -44),
            VoidCitadelStage.BOSS_ENTITY,
            NativeDungeonSpec.BossActivation.NATIVE_BLOCK_ON_INSTANCE_ENTRY,
            VoidCitadelStage.NATIVE_ALTAR,
            null,
            BlockPos.ZERO,
            new NativeDungeonSpec.NativeEntranceSpec(
                    new BlockPos(21, 1, -35),
                    Direction.NORTH,
                    4,
                    5,
                    List.of(
                            signature(-4, -1, 0, "minecraft:end_stone"),
                            signature(-3, -1, 0, "minecraft:end_stone"),
                            signature(-2, -1, 0, "minecraft:end_stone"),
                            signature(-1, -1, 0, "minecraft:end_stone"),
                            signature(0, -1, 0, "minecraft:end_stone"),
                            signature(1, -1, 0, "minecraft:end_stone"),
                            signature(2, -1, 0, "minecraft:end_stone"),
                            signature(3, -1, 0, "minecraft:end_stone"),
                            signature(4, -1, 0, "minecraft:end_stone"),
                            signature(5, -1, 0, "minecraft:end_stone"),
                            signature(-1, 0, 3, "minecraft:end_stone"),
                            signature(4, 0, 3, "minecraft:end_stone"),
                            signature(-1, 1, 7, "minecraft:end_stone"),
                            signature(5, 1, 7, "minecraft:end_stone")
                    )
            ),
            new NativeDungeonSpec.NativeReturnPortalSpec(new BlockPos(22, 1, 14), Direction.NORTH),
            new BlockPos(19, -14, 16),
            new BlockPos(18, 2, 18)
    );

    /**
     * Converted to a world position by routePosition using the rotation rebuilt from the saved
     * entrance.
     */
    private static final BlockPos NATIVE_UPPER_LEVER_LOCAL = new BlockPos(31, 2, 37);
    // Structure-local floor levers that replace the stairs around the native trapdoor marker.
    private static final List<LeverFixture> TRAPDOOR_LEVER_FIXTURES = List.of(
            new LeverFixture(new BlockPos(31, -7, 2), Direction.NORTH),
            new LeverFixture(new BlockPos(32, -7, 2), Direction.NORTH),
            new LeverFixture(new BlockPos(31, -7, 5), Direction.SOUTH),
            new LeverFixture(new BlockPos(32, -7, 5), Direction.SOUTH),
            new LeverFixture(new BlockPos(30, -7, 3), Direction.WEST),
            new LeverFixture(new BlockPos(30, -7, 4), Direction.WEST),
            new LeverFixture(new BlockPos(33, -7, 3), Direction.EAST),
            new LeverFixture(new BlockPos(33, -7, 4), Direction.EAST)
    );

    /**
     * Block palette shared by the entry bridge, the base return portal and the defeat exit portal,
     * so all three are built in the same blocks.
     */
    private static final NativeDungeonEntryService.EntryTheme ENTRY_THEME = new NativeDungeonEntryService.EntryTheme(
            Blocks.PURPUR_BLOCK.defaultBlockState(),
            Blocks.PURPUR_PILLAR.defaultBlockState(),
            Blocks.OBSIDIAN.defaultBlockState(),
            Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState(),
            Blocks.CRYING_OBSIDIAN.defaultBlockState()
    );

    /**
     * Party ids waiting for tick; insertion order makes it FIFO, and re-adding an id already in
     * the set does nothing, so each party is queued at most once.
     */
    private static final Set<UUID> PENDING = new LinkedHashSet<>();
    /**
     * Server tick before which ensure will not queue the party again; a missing entry reads as 0,
     * so parties that never failed pass at once.
     */
    private static final Map<UUID, Integer> RETRY_AFTER = new HashMap<>();
    /**
     * In-flight preparation per party, carried across ticks from startBuild until completion,
     * cancellation or failure.
     */
    private static final Map<UUID, BuildPreparation> BUILDS = new HashMap<>();
    /**
     * The build-failure message is shown once per party until a build or migration succeeds or the
     * party is reset.
     */
    private static final Set<UUID> FAILURE_NOTIFIED = new LinkedHashSet<>();
    /**
     * Same show-once rule for the peaceful and altar activation failure messages.
     */
    private static final Set<UUID> ACTIVATION_FAILURE_NOTIFIED = new LinkedHashSet<>();
    /**
     * Tick at which the party's altar was first seen missing; recovery measures the delay from
     * here.
     */
    private static final Map<UUID, Integer> MISSING_ALTAR_SINCE = new HashMap<>();
    /**
     * Server tick before which activateNativeAltarOnEntry returns false without trying again.
     */
    private static final Map<UUID, Integer> ACTIVATION_RETRY_AFTER = new HashMap<>();

    private VoidCitadelInstanceService() {
    }

    /**
     * Clears only in-memory scheduling; slots, anchors and layout versions in VoidCitadelData are
     * left as they are.
     */
    static void resetRuntime() {
        PENDING.clear();
        RETRY_AFTER.clear();
        BUILDS.clear();
        FAILURE_NOTIFIED.clear();
        ACTIVATION_FAILURE_NOTIFIED.clear();
        MISSING_ALTAR_SINCE.clear();
        ACTIVATION_RETRY_AFTER.clear();
    }

    /**
     * When the cell is ready, only the right portal endpoint is kept up, the defeat exit once
     * combat is finished and the base return otherwise; building happens later in tick.
     */
    static void ensure(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return;
        }
        if (isReady(player)) {
            if (ActTwoQuestRuntimeState.isCombatFinished(player, VoidCitadelStage.BOSS_QUEST)) {
                ensureDefeatExitPortal(player);
            } else {
                ensureBaseReturnEndpoint(player);
            }
            return;
        }
        VoidCitadelData data = VoidCitadelData.get(level);
        // The returned slot is discarded here, so only the call's effect on the saved data
        // matters.
        data.slotFor(PartyContext.partyId(player));
        // Compared with the retry tick so a recently failed party is not queued again until its
        // delay has passed.
        if (player.getServer().getTickCount() < RETRY_AFTER.getOrDefault(PartyContext.partyId(player), 0)) {
            return;
        }
        PENDING.add(PartyContext.partyId(player));
    }

    static boolean isReady(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        return level != null && VoidCitadelData.get(level).layoutVersion(PartyContext.partyId(player)) >= LAYOUT_VERSION;
    }

    /**
     * Handles at most one party per call; each path that needs more work adds the id back, which
     * puts it at the end of the set, so parties waiting at once take turns.
     */
    static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        // The head is removed before any check, so a path that returns without adding it back
        // drops the party until ensure queues it again.
        var iterator = PENDING.iterator();
        UUID playerId = iterator.next();
        iterator.remove();

        ServerLevel level = server.getLevel(INSTANCE_DIMENSION);
        if (level == null) {
            return;
        }
        // The first online member whose party id matches acts as owner for this step, receiving
        // messages and the teleport.
        ServerPlayer player = PartyContext.onlineMembers(server).stream()
                .filter(member -> PartyContext.partyId(member).equals(playerId))
                .findFirst()
                .orElse(null);
        // With no member online, any half-done placement is canceled and the party leaves the
        // queue.
        if (player == null) {
            cancelBuild(level, playerId);
            return;
        }

        VoidCitadelData data = VoidCitadelData.get(level);
        int currentLayout = data.layoutVersion(playerId);
        // Already at the current layout, for example after a second ensure queued it; a stale
        // build is dropped.
        if (currentLayout >= LAYOUT_VERSION) {
            cancelBuild(level, playerId);
            return;
        }
        // Migration only places levers in the existing cell; on success the layout is raised
        // straight to the current version without regenerating.
        if (currentLayout == LEVER_RING_MIGRATION_FROM_LAYOUT) {
            if (migrateTrapdoorLeverRing(level, player)) {
                RETRY_AFTER.remove(playerId);
                FAILURE_NOTIFIED.remove(playerId);
                data.setLayoutVersion(playerId, LAYOUT_VERSION);
                player.displayClientMessage(Component.translatable(
                        "message.megacataclysm.void_citadel.levers_repaired"), false);
            } else {
                // A failed migration waits the retry delay, and ensure queues it again after that.
                RETRY_AFTER.put(playerId, server.getTickCount() + RETRY_DELAY_TICKS);
                if (FAILURE_NOTIFIED.add(playerId)) {
                    player.displayClientMessage(Component.translatable(
                            "message.megacataclysm.void_citadel.levers_failed"), false);
                }
            }
            return;
        }

        // With no stored build the party is at the start: claim a budget slot, generate, start
        // preload, then come back on a later tick.
        BuildPreparation build = BUILDS.get(playerId);
        if (build == null) {
            // When the budget refuses the claim, the party goes back into the queue and tries
            // again on a later tick.
            if (!AuthoredLocationWorkBudget.tryClaim(server,
                    "megacataclysm-native:void_citadel")) {
                PENDING.add(playerId);
                return;
            }
            build = startBuild(level, player);
            if (build == null) {
                failPreparation(server, player);
                return;
            }
            // Preload runs asynchronously after startBuild, so the placement is not advanced on
            // this tick.
            BUILDS.put(playerId, build);
            PENDING.add(playerId);
            return;
        }
        // Placement only starts once every preloaded chunk is ready; until then the party just
        // waits in the queue.
        if (!NativeStructurePlacement.isPreloadReady(build.placement())) {
            PENDING.add(playerId);
            return;
        }
        // The budget is claimed again for each placement slice, not once per build.
        if (!AuthoredLocationWorkBudget.tryClaim(server,
                "megacataclysm-native:void_citadel")) {
            PENDING.add(playerId);
            return;
        }

        NativeStructurePlacement.PlacementProgress progress;
        try {
            // Called once per tick until it reports COMPLETE; the callback, given the placement
            // bounds, removes Guardians anywhere in the cell and Ender Golems and Shulkers near
            // the bounds.
            progress = NativeStructurePlacement.advanceTimeSlicedPlacement(
                    level,
                    build.placement(),
                    bounds -> {
                        discardBossesInCell(level, player, "instance placement");
                        discardNativeFixtures(level, bounds);
                    }
            );
        } catch (RuntimeException exception) {
            // A throwing slice cancels the whole session, so the next attempt starts with a fresh
            // generation.
            cancelBuild(level, playerId);
            MegaCataclysm.LOGGER.error(
                    "Could not place native Ruined Citadel for player {} at {}",
                    player.getGameProfile().getName(), build.generated().bounds(), exception);
            failPreparation(server, player);
            return;
        }
        // Any result other than COMPLETE means more slices remain, so the party is queued again.
        if (progress != NativeStructurePlacement.PlacementProgress.COMPLETE) {
            PENDING.add(playerId);
            return;
        }
        // Removed before finishBuild so a failed finish leaves no build behind; the finally block
        // then ends the session whether finishBuild returns false or throws.
        BUILDS.remove(playerId);
        MegaCataclysm.LOGGER.info(
                "Placed Ruined Citadel across {} chunks for {} in time slices: {} ms measured work; max server slice {} ms",
                build.placement().chunkCount(),
                player.getGameProfile().getName(),
                build.placement().totalPlacementMillis(),
                build.placement().maximumPlacementStepMillis()
        );
        boolean finished;
        try {
            finished = finishBuild(level, player, build);
        } finally {
            NativeStructurePlacement.finishTimeSlicedPlacement(level, build.placement());
        }
        if (!finished) {
            failPreparation(server, player);
            return;
        }

        RETRY_AFTER.remove(playerId);
        FAILURE_NOTIFIED.remove(playerId);
        // Residents inside the cell are preserved before the layout version is stored.
        DungeonPopulationPolicy.preserveResidents(level, cellBounds(origin(player)));
        // Stored last, so every earlier failure leaves the party not ready and open to a retry.
        data.setLayoutVersion(playerId, LAYOUT_VERSION);

        // Only a player already in the instance dimension is moved; players elsewhere are left
        // where they are.
        if (player.serverLevel() == level) {
            BlockPos arrival = arrival(player);
            player.teleportTo(arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5);
            player.resetFallDistance();
        }
        player.displayClientMessage(Component.translatable("message.megacataclysm.void_citadel.ready"), false);
    }

    /**
     * Sets the retry delay and sends the failure message only the first time since the last
     * success or reset.
     */
    private static void failPreparation(MinecraftServer server, ServerPlayer player) {
        UUID playerId = PartyContext.partyId(player);
        RETRY_AFTER.put(playerId, server.getTickCount() + RETRY_DELAY_TICKS);
        if (FAILURE_NOTIFIED.add(playerId)) {
            player.displayClientMessage(Component.translatable("message.megacataclysm.void_citadel.failed"), false);
        }
    }

    /**
     * Does nothing when the party has no stored build; otherwise releases the placement session as
     * well.
     */
    private static void cancelBuild(ServerLevel level, UUID playerId) {
        BuildPreparation build = BUILDS.remove(playerId);
        if (build != null) {
            NativeStructurePlacement.cancelTimeSlicedPlacement(level, build.placement());
        }
    }

    /**
     * Returns null on any failure, which tick turns into failPreparation; on success the rotation
     * and every world anchor are fixed here, before placement, and carried in the
     * BuildPreparation.
     */
    @Nullable
    private static BuildPreparation startBuild(ServerLevel level, ServerPlayer player) {
        BlockPos origin = origin(player);
        NativeDungeonEntryService.NativeEntrance previousEntrance = savedEntrance(player);
        NativeDungeonEntryService.NativeReturnPortal previousReturnPortal = savedReturnPortal(player);
        // Entry blocks from a previous build, found through its saved anchors, are cleared before
        // the new structure is generated.
        clearLegacy(level, previousEntrance, previousReturnPortal);

        NativeStructurePlacement.GeneratedStructure generated;
        try {
            generated = NativeStructurePlacement.generate(level, DUNGEON_SPEC.structureId(),
                    structurePosition(origin),
                    DUNGEON_SPEC.authoredBounds());
        } catch (RuntimeException exception) {
            MegaCataclysm.LOGGER.error("Could not generate native Ruined Citadel for player {}",
                    player.getGameProfile().getName(), exception);
            return null;
        }
        // Rejects any generated layout that is not exactly 18 pieces with the expected spans.
        if (generated == null || !validateStructureComposition(generated)) {
            MegaCataclysm.LOGGER.error(
                    "Native Ruined Citadel {} did not provide its exact 18-piece layout for player {}",
                    DUNGEON_SPEC.structureId(), player.getGameProfile().getName());
            return null;
        }
        // Rotation comes from the piece layout itself, since the generated start carries no
        // rotation that is used here.
        Rotation rotation = detectRotation(generated.start().getPieces());
        if (rotation == null) {
            MegaCataclysm.LOGGER.error("Could not determine Ruined Citadel rotation from native pieces");
            return null;
        }
        // Entrance anchor and facing are both rotated, so a NORTH-facing spec entrance points EAST
        // under CLOCKWISE_90.
        NativeDungeonEntryService.NativeEntrance entrance = new NativeDungeonEntryService.NativeEntrance(
                NativeStructurePlacement.transform(generated.base(), DUNGEON_SPEC.entrance().localAnchor(), rotation),
                rotation.rotate(DUNGEON_SPEC.entrance().outward())
        );
        BlockPos altar = NativeStructurePlacement.transform(generated.base(),
                DUNGEON_SPEC.nativeBossAnchorLocal(), rotation);
        BlockPos routeCheckpoint = NativeStructurePlacement.transform(generated.base(),
                DUNGEON_SPEC.routeCheckpointLocal(), rotation);
        NativeDungeonEntryService.NativeReturnPortal returnPortal = new NativeDungeonEntryService.NativeReturnPortal(
                NativeStructurePlacement.transform(generated.base(), DUNGEON_SPEC.returnPortal().localAnchor(), rotation),
                rotation.rotate(DUNGEON_SPEC.returnPortal().outward())
        );

        NativeStructurePlacement.PlacementSession placement;
        try {
            // Only starts the asynchronous chunk preload; blocks are placed later by
            // advanceTimeSlicedPlacement.
            placement = NativeStructurePlacement.beginTimeSlicedPlacement(level, generated);
        } catch (RuntimeException exception) {
            MegaCataclysm.LOGGER.error(
                    "Could not start native Ruined Citadel chunk preload for player {} at {}",
                    player.getGameProfile().getName(), generated.bounds(), exception);
            return null;
        }
        MegaCataclysm.LOGGER.info(
                "Started asynchronous preload of {} chunks for native Ruined Citadel owned by {}",
                placement.chunkCount(), player.getGameProfile().getName()
        );
        return new BuildPreparation(generated, placement, rotation, entrance, altar,
                routeCheckpoint, returnPortal);
    }

    /**
     * Checks run in a fixed order: lever ring, a single altar, native entrance, route from
     * entrance to checkpoint, entry plan and portal approach, then the built entry with its
     * re-checked routes; anchors are saved only when all of them pass.
     */
    private static boolean finishBuild(ServerLevel level, ServerPlayer player,
            BuildPreparation preparation) {
        NativeStructurePlacement.GeneratedStructure generated = preparation.generated();
        Rotation rotation = preparation.rotation();
        NativeDungeonEntryService.NativeEntrance entrance = preparation.entrance();
        BlockPos altar = preparation.altar();
        BlockPos routeCheckpoint = preparation.routeCheckpoint();
        NativeDungeonEntryService.NativeReturnPortal returnPortal = preparation.returnPortal();
        // The lever ring is installed first so the route checks below see the placed levers.
        if (!installTrapdoorLeverRing(level, generated.base(), rotation)) {
            MegaCataclysm.LOGGER.error(
                    "Ruined Citadel trapdoor marker contract failed at base {} with rotation {}",
                    generated.base(), rotation);
            return false;
        }
        // The structure must hold exactly one altar at the expected spot and a walkable route from
        // the entrance to the route checkpoint before any entry blocks are added.
        if (!validateUniqueNativeAltar(level, generated.bounds(), altar)
                || !NativeDungeonEntryService.validateNativeEntrance(level, entrance, DUNGEON_SPEC.entrance())
                || !NativeDungeonEntryService.validateNativeRoute(level, generated.bounds(), entrance,
                routeCheckpoint, ROUTE_MAX_SEARCH_NODES)) {
            MegaCataclysm.LOGGER.error(
                    "Ruined Citadel native contract failed: entrance={}, facing={}, checkpoint={}, altar={}, bounds={}",
                    entrance.anchor(), entrance.outward(), routeCheckpoint, altar, generated.bounds());
            return false;
        }
        // Both the planned entry geometry and the approach to the return portal are checked before
        // any block is placed.
        boolean entryPlanValid = NativeDungeonEntryService.validateEntryPlan(entrance, BRIDGE_DISTANCE, returnPortal);
        NativeDungeonEntryService.ReturnPortalApproachAudit portalApproach =
                NativeDungeonEntryService.validateReturnPortalApproach(level, generated.bounds(),
                        returnPortal, routeCheckpoint, ROUTE_MAX_SEARCH_NODES);
        if (!entryPlanValid || !portalApproach.valid()) {
            MegaCataclysm.LOGGER.error(
                    "Ruined Citadel entry fixtures rejected after native placement: entryPlanValid={}, portalApproach={}, entrance={}, returnPortal={}, checkpoint={}, bounds={}",
                    entryPlanValid, portalApproach,
                    entrance, returnPortal, routeCheckpoint, generated.bounds()
            );
            return false;
        }
        // The bridge and return portal are built, then the same checks run again on the built
        // blocks.
        NativeDungeonEntryService.buildEntry(level, entrance, returnPortal, MegaCataclysmContent.VOID_RIFT.get(),
                ENTRY_THEME, BRIDGE_DISTANCE);
        boolean builtEntryValid = NativeDungeonEntryService.validateBuiltEntry(
                level, entrance, BRIDGE_DISTANCE, returnPortal, MegaCataclysmContent.VOID_RIFT.get());
        boolean builtRouteValid = NativeDungeonEntryService.validateNativeRoute(
                level, generated.bounds(), entrance, routeCheckpoint, ROUTE_MAX_SEARCH_NODES);
        // The arrival spot must exist at the built return portal and must reach the route
        // checkpoint by walking; a null arrival counts as failure.
        BlockPos builtArrival = NativeDungeonEntryService.findReturnPortalArrival(level, returnPortal);
        NativeDungeonEntryService.WalkableRouteAudit builtArrivalRoute =
                builtArrival == null ? null : NativeDungeonEntryService.auditWalkableRoute(
                        level, generated.bounds(), builtArrival, routeCheckpoint, ROUTE_MAX_SEARCH_NODES);
        boolean builtArrivalRouteValid = builtArrivalRoute != null && builtArrivalRoute.reached();
        if (!builtEntryValid || !builtRouteValid || !builtArrivalRouteValid) {
            // The entry just built is removed again, so a rejected build leaves no portal behind.
            NativeDungeonEntryService.clearBuiltEntry(level, entrance, BRIDGE_DISTANCE, returnPortal);
            MegaCataclysm.LOGGER.error(
                    "Ruined Citadel built contract failed: entryValid={}, routeValid={}, arrivalRoute={}, entrance={}, returnPortal={}, arrival={}, bounds={}",
                    builtEntryValid, builtRouteValid, builtArrivalRoute, entrance, returnPortal,
                    builtArrival, generated.bounds()
            );
            return false;
        }

        // Stored anchors drive every later lookup: savedEntrance, savedReturnPortal, bossAnchor
        // and savedRotation.
        VoidCitadelData.get(level).setAnchors(PartyContext.partyId(player), altar,
                entrance.anchor(), entrance.outward(), returnPortal.anchor(), returnPortal.outward());
        MegaCataclysm.LOGGER.info(
                "Prepared Ruined Citadel for {}: 18 native pieces, entrance {} facing {}, center return portal {} facing {}, altar {}, rotation {}",
                player.getGameProfile().getName(), entrance.anchor(), entrance.outward(),
                returnPortal.anchor(), returnPortal.outward(), altar, rotation
        );
        return true;
    }

    /**
     * Rebuilds the rotation from the saved entrance and the base from structureBase, then reuses
     * the same lever installation used by new builds.
     */
    private static boolean migrateTrapdoorLeverRing(ServerLevel level, ServerPlayer player) {
        Rotation rotation = savedRotation(player);
        if (rotation == null) {
            MegaCataclysm.LOGGER.error(
                    "Could not migrate Ruined Citadel lever ring for {}: saved entrance rotation is missing",
                    player.getGameProfile().getName());
            return false;
        }
        BlockPos base = structureBase(player);
        if (!installTrapdoorLeverRing(level, base, rotation)) {
            MegaCataclysm.LOGGER.error(
                    "Could not migrate Ruined Citadel lever ring for {} at base {} with rotation {}",
                    player.getGameProfile().getName(), base, rotation);
            return false;
        }
        MegaCataclysm.LOGGER.info(
                "Migrated Ruined Citadel trapdoor marker for {} in place: eight stairs became floor levers",
                player.getGameProfile().getName());
        return true;
    }

    /**
     * Three passes: the first checks all eight positions and changes nothing unless each one has a
     * sturdy top below and is either the expected stair or an already correct lever, the second
     * replaces stairs, the third checks the result. Positions that already hold levers are
     * skipped, so running it again on a migrated cell still returns true.
     */
    private static boolean installTrapdoorLeverRing(ServerLevel level, BlockPos base, Rotation rotation) {
        for (LeverFixture fixture : TRAPDOOR_LEVER_FIXTURES) {
            BlockPos position = NativeStructurePlacement.transform(
                    base, fixture.localPosition(), rotation);
            Direction facing = rotation.rotate(fixture.localFacing());
            BlockState state = level.getBlockState(position);
            // A floor lever needs a block below whose top face is sturdy.
            if (!level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP)
                    || !isExpectedLeverOrStair(state, facing)) {
                return false;
            }
        }
        for (LeverFixture fixture : TRAPDOOR_LEVER_FIXTURES) {
            BlockPos position = NativeStructurePlacement.transform(
                    base, fixture.localPosition(), rotation);
            Direction facing = rotation.rotate(fixture.localFacing());
            BlockState state = level.getBlockState(position);
            // An existing lever is kept as is, including its powered state.
            if (state.is(Blocks.LEVER)) {
                continue;
            }
            // Each new lever sits on the floor, unpowered, facing the fixture direction after
            // rotation.
            BlockState lever = Blocks.LEVER.defaultBlockState()
                    .setValue(FaceAttachedHorizontalDirectionalBlock.FACE, AttachFace.FLOOR)
                    .setValue(FaceAttachedHorizontalDirectionalBlock.FACING, facing)
                    .setValue(LeverBlock.POWERED, false);
            level.setBlock(position, lever, Block.UPDATE_ALL);
        }
        for (LeverFixture fixture : TRAPDOOR_LEVER_FIXTURES) {
            BlockPos position = NativeStructurePlacement.transform(
                    base, fixture.localPosition(), rotation);
            Direction facing = rotation.rotate(fixture.localFacing());
            BlockState state = level.getBlockState(position);
            if (!state.is(Blocks.LEVER)
                    || state.getValue(FaceAttachedHorizontalDirectionalBlock.FACE) != AttachFace.FLOOR
                    || state.getValue(FaceAttachedHorizontalDirectionalBlock.FACING) != facing) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stairs and levers share the same horizontal facing property, so one property check works for
     * both block kinds.
     */
    private static boolean isExpectedLeverOrStair(BlockState state, Direction facing) {
        if (state.is(Blocks.LEVER)) {
            return state.getValue(FaceAttachedHorizontalDirectionalBlock.FACE) == AttachFace.FLOOR
                    && state.getValue(FaceAttachedHorizontalDirectionalBlock.FACING) == facing;
        }
        return state.is(Blocks.END_STONE_BRICK_STAIRS)
                && state.getValue(FaceAttachedHorizontalDirectionalBlock.FACING) == facing;
    }

    /**
     * Finds the rotation that turns the spec's NORTH entrance facing into the saved facing; for a
     * saved EAST facing this gives CLOCKWISE_90, and a missing entrance or non-horizontal facing
     * gives null.
     */
    @Nullable
    private static Rotation savedRotation(ServerPlayer player) {
        NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
        if (entrance == null) {
            return null;
        }
        for (Rotation rotation : Rotation.values()) {
            if (rotation.rotate(DUNGEON_SPEC.entrance().outward()) == entrance.outward()) {
                return rotation;
            }
        }
        return null;
    }

    /**
     * Example: slot 1 has origin (512, 64, 0), structure position (512, 64, 160), chunk corner
     * (512, 160) and base (512, 53, 160).
     */
    private static BlockPos structureBase(ServerPlayer player) {
        ChunkPos chunk = new ChunkPos(structurePosition(origin(player)));
        return new BlockPos(chunk.getMinBlockX(), ESTABLISHED_STRUCTURE_BASE_Y, chunk.getMinBlockZ());
    }

    /**
     * The X and Z spans may be 108 × 111 or 111 × 108, because a 90-degree rotation swaps them.
     */
    private static boolean validateStructureComposition(NativeStructurePlacement.GeneratedStructure generated) {
        BoundingBox bounds = generated.bounds();
        int xSpan = bounds.maxX() - bounds.minX() + 1;
        int ySpan = bounds.maxY() - bounds.minY() + 1;
        int zSpan = bounds.maxZ() - bounds.minZ() + 1;
        return generated.start().getPieces().size() == 18
                && ySpan == 66
                && ((xSpan == 108 && zSpan == 111) || (xSpan == 111 && zSpan == 108));
    }

    /**
     * Reads the direction from piece 0's centre to piece 2's centre: a larger X difference gives
     * CLOCKWISE_90 when negative and COUNTERCLOCKWISE_90 when positive; otherwise positive Z gives
     * NONE and negative Z gives CLOCKWISE_180. Example: (10, y, 0) to (10, y, 40) gives NONE;
     * equal centres give null.
     */
    @Nullable
    private static Rotation detectRotation(List<StructurePiece> pieces) {
        if (pieces.size() != 18) {
            return null;
        }
        BlockPos first = pieces.get(0).getBoundingBox().getCenter();
        BlockPos forward = pieces.get(2).getBoundingBox().getCenter();
        int dx = forward.getX() - first.getX();
        int dz = forward.getZ() - first.getZ();
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx < 0 ? Rotation.CLOCKWISE_90 : Rotation.COUNTERCLOCKWISE_90;
        }
        if (Math.abs(dz) > 0) {
            return dz > 0 ? Rotation.NONE : Rotation.CLOCKWISE_180;
        }
        return null;
    }

    /**
     * Reads every block in the bounds, which is 108 × 66 × 111 = 791,208 lookups for this citadel,
     * and needs exactly one altar located at the expected position.
     */
    private static boolean validateUniqueNativeAltar(ServerLevel level, BoundingBox bounds, BlockPos expected) {
        Block altarBlock = BuiltInRegistries.BLOCK.get(DUNGEON_SPEC.nativeActivationBlock());
        int matches = 0;
        BlockPos found = null;
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos position = new BlockPos(x, y, z);
                    if (level.getBlockState(position).is(altarBlock)) {
                        matches++;
                        found = position;
                    }
                }
            }
        }
        return matches == 1 && expected.equals(found);
    }

    /**
     * Without a saved return portal, the portal position is derived from the entrance at the
     * legacy distance, so older cells are still cleared.
     */
    private static void clearLegacy(ServerLevel level,
            @Nullable NativeDungeonEntryService.NativeEntrance previousEntrance,
            @Nullable NativeDungeonEntryService.NativeReturnPortal previousReturnPortal) {
        if (previousEntrance != null) {
            NativeDungeonEntryService.NativeReturnPortal portal = previousReturnPortal == null
                    ? new NativeDungeonEntryService.NativeReturnPortal(
                    previousEntrance.anchor().relative(previousEntrance.outward(),
                            LEGACY_RETURN_PORTAL_DISTANCE),
                    previousEntrance.outward()) : previousReturnPortal;
            NativeDungeonEntryService.clearBuiltEntry(
                    level, previousEntrance, BRIDGE_DISTANCE, portal);
        }
    }

    /**
     * The bounds are widened by 4 blocks on every side; only Ender Golems and Shulkers are
     * discarded, and other living entities stay.
     */
    private static void discardNativeFixtures(ServerLevel level, BoundingBox bounds) {
        AABB area = toAabb(bounds).inflate(4.0);
        List<LivingEntity> fixtures = level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> {
                    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                    return id.equals(ResourceLocation.fromNamespaceAndPath("cataclysm", "ender_golem"))
                            || id.equals(ResourceLocation.fromNamespaceAndPath("minecraft", "shulker"));
                });
        fixtures.forEach(Entity::discard);
    }

    /**
     * Returns whether the entity may join. Entities outside the instance or that are not Guardians
     * always pass; a Guardian with no active owner near an altar passes only if no party with
     * finished combat claims that spot either. A second Guardian is rejected while the owner's
     * bound one is still alive in the cell.
     */
    static boolean onNativeBossJoin(ServerLevel level, LivingEntity boss) {
        if (!level.dimension().equals(INSTANCE_DIMENSION) || !isGuardian(boss)) {
            return true;
        }
        // An owner must have the quest active, have the position inside its cell, and be within 16
        // blocks of its altar.
        ServerPlayer owner = ownerFor(level, boss.blockPosition(), true);
        if (owner == null) {
            ServerPlayer completedOwner = ownerFor(level, boss.blockPosition(), false);
            return completedOwner == null;
        }
        UUID bound = QuestProgress.targetEntityUuid(owner, VoidCitadelStage.BOSS_QUEST).orElse(null);
        if (bound != null && !bound.equals(boss.getUUID())) {
            LivingEntity existing = bossesInCell(level, owner).stream()
                    .filter(entity -> bound.equals(entity.getUUID()) && entity.isAlive())
                    .findFirst()
                    .orElse(null);
            if (existing != null) {
                MegaCataclysm.LOGGER.warn(
                        "Rejected duplicate Ender Guardian {} for {} because {} is already bound",
                        boss.getUUID(), owner.getGameProfile().getName(), bound);
                return false;
            }
        }
        claimBoss(owner, boss);
        // Persistence stops the bound boss from despawning while players are away.
        if (boss instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        MISSING_ALTAR_SINCE.remove(PartyContext.partyId(owner));
        return true;
    }

    /**
     * Used when a Guardian dies: the player whose bound target UUID matches comes first, then the
     * nearest active owner by altar distance; the boss is claimed again so the quest records it.
     */
    static ServerPlayer captureDefeatOwner(LivingEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)
                || !level.dimension().equals(INSTANCE_DIMENSION) || !isGuardian(boss)) {
            return null;
        }
        ServerPlayer owner = ownerForBoundBoss(level, boss);
        if (owner == null) {
            owner = ownerFor(level, boss.blockPosition(), true);
        }
        if (owner != null) {
            claimBoss(owner, boss);
        }
        return owner;
    }

    /**
     * Keeps the cell in step with quest state: after combat it clears Guardians and the altar and
     * keeps the defeat exit, and during combat it binds an existing Guardian or else tries the
     * altar, falling back to altar recovery.
     */
    static void bindBossIfReady(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return;
        }
        QuestProgress.status(player, VoidCitadelStage.BOSS_QUEST);
        // After combat every Guardian in the cell and the altar are removed, and all activation
        // timers and flags for the party are reset.
        if (ActTwoQuestRuntimeState.isCombatFinished(player, VoidCitadelStage.BOSS_QUEST)) {
            ensureDefeatExitPortal(player);
            discardBossesInCell(level, player, "completed encounter");
            removeNativeAltar(level, player);
            MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
            ACTIVATION_RETRY_AFTER.remove(PartyContext.partyId(player));
            ACTIVATION_FAILURE_NOTIFIED.remove(PartyContext.partyId(player));
            return;
        }
        ensureBaseReturnEndpoint(player);
        // Binding and spawning only happen while the quest is active, the player is inside the
        // instance and the cell is ready.
        if (!ActTwoQuestRuntimeState.isFieldActive(player, VoidCitadelStage.BOSS_QUEST)
                || player.serverLevel() != level || !isReady(player)) {
            return;
        }
        // Extra Guardians are discarded here first, so at most one is left to claim.
        LivingEntity boss = canonicalizeBosses(level, player);
        if (boss != null) {
            claimBoss(player, boss);
            MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
            ACTIVATION_RETRY_AFTER.remove(PartyContext.partyId(player));
            ACTIVATION_FAILURE_NOTIFIED.remove(PartyContext.partyId(player));
            return;
        }
        // The reward anchor is set even when no boss is bound yet.
        setRewardAnchor(player);
        if (DUNGEON_SPEC.bossActivation()
                == NativeDungeonSpec.BossActivation.NATIVE_BLOCK_ON_INSTANCE_ENTRY
                && activateNativeAltarOnEntry(level, player)) {
            return;
        }
        // Reached when activation was not tried or failed; it only restores a missing altar and
        // never spawns a boss itself.
        recoverNativeAltarIfNeeded(level, player);
    }

    /**
     * Runs the checks in order: retry delay, difficulty, altar block at the saved anchor, block
     * entity class; then it calls the altar's own spawn through the mixin invoker, removes the
     * altar and keeps exactly one Guardian. Each failure sets a retry delay, so at most one
     * attempt runs per 100 ticks.
     */
    private static boolean activateNativeAltarOnEntry(ServerLevel level, ServerPlayer player) {
        int now = player.getServer().getTickCount();
        if (now < ACTIVATION_RETRY_AFTER.getOrDefault(PartyContext.partyId(player), 0)) {
            return false;
        }
        // On peaceful difficulty no spawn is tried; the player is told once and the check repeats
        // after the delay.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            ACTIVATION_RETRY_AFTER.put(PartyContext.partyId(player),
                    now + ALTAR_ACTIVATION_RETRY_TICKS);
            if (ACTIVATION_FAILURE_NOTIFIED.add(PartyContext.partyId(player))) {
                player.displayClientMessage(Component.translatable(
                        "message.megacataclysm.ender_guardian.peaceful"), false);
            }
            return false;
        }
        BlockPos altar = VoidCitadelData.get(level).bossAnchor(PartyContext.partyId(player));
        Block altarBlock = BuiltInRegistries.BLOCK.get(DUNGEON_SPEC.nativeActivationBlock());
        if (altar == null || !level.getBlockState(altar).is(altarBlock)) {
            ACTIVATION_RETRY_AFTER.put(PartyContext.partyId(player),
                    now + ALTAR_ACTIVATION_RETRY_TICKS);
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(altar);
        // The block entity is matched by its fully qualified class name before being cast to the
        // invoker interface, so the cast only runs on the expected altar entity.
        if (blockEntity == null || !blockEntity.getClass().getName().equals(
                "com.github.L_Ender.cataclysm.blockentities.AltarOfVoid_Block_Entity")) {
            reportNativeActivationFailure(player, altar,
                    "не найден родной block entity алтаря", null);
            return false;
        }
        try {
            boolean spawned = ((AltarOfVoidBlockEntityInvoker) blockEntity)
                    .megacataclysm$invokeSpawnMyBoss(level, altar);
            if (!spawned) {
                reportNativeActivationFailure(player, altar,
                        "родной spawnMyBoss вернул false", null);
                return false;
            }
        } catch (RuntimeException | LinkageError exception) {
            reportNativeActivationFailure(player, altar,
                    "не удалось вызвать родной spawnMyBoss", exception);
            return false;
        }

        // The altar block is removed after a successful spawn so it cannot be used a second time.
        level.setBlock(altar, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        LivingEntity boss = canonicalizeBosses(level, player);
        // Success needs one Guardian left and the altar gone; otherwise any Guardian found is
        // discarded and the attempt counts as failed.
        if (boss == null || level.getBlockState(altar).is(altarBlock)) {
            if (boss != null) {
                boss.discard();
            }
            reportNativeActivationFailure(player, altar,
                    "родной вызов не оставил единственного босса или не удалил алтарь", null);
            return false;
        }
        claimBoss(player, boss);
        MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
        ACTIVATION_RETRY_AFTER.remove(PartyContext.partyId(player));
        ACTIVATION_FAILURE_NOTIFIED.remove(PartyContext.partyId(player));
        MegaCataclysm.LOGGER.info(
                "Activated native Altar of Void on instance entry for {} at {}; bound Ender Guardian {}",
                player.getGameProfile().getName(), altar, boss.getUUID());
        return true;
    }

    /**
     * Every failure sets the retry delay and is logged, while the chat message goes out only once
     * until success or reset.
     */
    private static void reportNativeActivationFailure(ServerPlayer player, BlockPos altar,
            String reason, @Nullable Throwable exception) {
        ACTIVATION_RETRY_AFTER.put(PartyContext.partyId(player),
                player.getServer().getTickCount() + ALTAR_ACTIVATION_RETRY_TICKS);
        if (exception == null) {
            MegaCataclysm.LOGGER.error(
                    "Could not activate native Altar of Void for {} at {}: {}",
                    player.getGameProfile().getName(), altar, reason);
        } else {
            MegaCataclysm.LOGGER.error(
                    "Could not activate native Altar of Void for {} at {}: {}",
                    player.getGameProfile().getName(), altar, reason, exception);
        }
        if (ACTIVATION_FAILURE_NOTIFIED.add(PartyContext.partyId(player))) {
            player.displayClientMessage(Component.translatable(
                    "message.megacataclysm.ender_guardian.failed"), false);
        }
    }

    /**
     * Runs only while the player is within 64 blocks of the saved altar; the clock starts the
     * first time the altar is seen missing, and the block is restored once 100 ticks have passed
     * and the spot is air. Example: first seen missing at tick 1000, restored at tick 1100 or
     * later.
     */
    private static void recoverNativeAltarIfNeeded(ServerLevel level, ServerPlayer player) {
        BlockPos altar = VoidCitadelData.get(level).bossAnchor(PartyContext.partyId(player));
        if (altar == null || player.distanceToSqr(altar.getCenter()) > ALTAR_RECOVERY_DISTANCE_SQUARED) {
            MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
            return;
        }
        Block altarBlock = BuiltInRegistries.BLOCK.get(DUNGEON_SPEC.nativeActivationBlock());
        if (level.getBlockState(altar).is(altarBlock)) {
            MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
            return;
        }
        int now = player.getServer().getTickCount();
        int missingSince = MISSING_ALTAR_SINCE.computeIfAbsent(PartyContext.partyId(player), ignored -> now);
        if (now - missingSince >= ALTAR_RECOVERY_DELAY_TICKS
                && level.getBlockState(altar).isAir()) {
            // Any non-air block at the spot stops the restore, so blocks placed there are not
            // overwritten.
            level.setBlock(altar, altarBlock.defaultBlockState(), Block.UPDATE_CLIENTS);
            MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
            MegaCataclysm.LOGGER.warn(
                    "Restored native Altar of Void for {} at {} for a native activation retry; no fallback entity was created",
                    player.getGameProfile().getName(), altar);
        }
    }

    /**
     * Only an altar block at the saved position is cleared; any other block there stays.
     */
    private static void removeNativeAltar(ServerLevel level, ServerPlayer player) {
        BlockPos altar = VoidCitadelData.get(level).bossAnchor(PartyContext.partyId(player));
        if (altar == null) {
            return;
        }
        Block altarBlock = BuiltInRegistries.BLOCK.get(DUNGEON_SPEC.nativeActivationBlock());
        if (level.getBlockState(altar).is(altarBlock)) {
            level.setBlock(altar, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * The reward anchor is refreshed on each claim, and the claim itself is skipped when the quest
     * already owns this boss.
     */
    private static void claimBoss(ServerPlayer player, LivingEntity boss) {
        setRewardAnchor(player);
        if (!QuestTargetingService.isOwnedQuestBoss(player, VoidCitadelStage.BOSS_QUEST, boss)) {
            QuestTargetingService.claimExternallySummonedQuestBoss(
                    player, VoidCitadelStage.BOSS_QUEST, boss);
        }
    }

    /**
     * The reward spot is 5 blocks from the altar opposite the entrance facing; with facing NORTH
     * and altar (100, 50, 200) it is (100, 50, 205).
     */
    private static void setRewardAnchor(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return;
        }
        VoidCitadelData data = VoidCitadelData.get(level);
        BlockPos altar = data.bossAnchor(PartyContext.partyId(player));
        Direction outward = data.entranceOutward(PartyContext.partyId(player));
        if (altar == null || outward == null) {
            return;
        }
        BlockPos reward = altar.relative(outward.getOpposite(), 5);
        QuestProgress.setHuntAnchor(
                player,
                VoidCitadelStage.BOSS_QUEST,
                new QuestTarget(
                        INSTANCE_DIMENSION.location(), reward.getX(), reward.getY(), reward.getZ()
                )
        );
    }

    /**
     * Only players with the quest active whose own cell contains the boss are checked, and a match
     * needs the bound target UUID to equal the boss's UUID.
     */
    @Nullable
    private static ServerPlayer ownerForBoundBoss(ServerLevel level, LivingEntity boss) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (ActTwoQuestRuntimeState.isFieldActive(player, VoidCitadelStage.BOSS_QUEST)
                    && cellBounds(origin(player)).contains(boss.position())) {
                UUID bound = QuestProgress.targetEntityUuid(player, VoidCitadelStage.BOSS_QUEST).orElse(null);
                if (boss.getUUID().equals(bound)) {
                    return player;
                }
            }
        }
        return null;
    }

    /**
     * The callback stores the new exit portal's anchor and facing in VoidCitadelData, where
     * savedDefeatExitPortal reads them later.
     */
    static boolean installDefeatExitPortal(ServerPlayer player,
            ActTwoBossDefeatPortalService.PendingDefeatExit pending) {
        return ActTwoBossDefeatPortalService.install(player, pending,
                INSTANCE_DIMENSION, cellBounds(origin(player)),
                savedDefeatExitPortal(player), VoidCitadelStage.BOSS_QUEST,
                MegaCataclysmContent.VOID_RIFT.get(), ENTRY_THEME,
                portal -> VoidCitadelData.get(player.serverLevel()).setDefeatExitPortal(
                        PartyContext.partyId(player), portal.anchor(), portal.outward()),
                "Ruined Citadel",
                "@megacore.translate:entity.cataclysm.ender_guardian");
    }

    private static boolean ensureDefeatExitPortal(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return false;
        }
        return ActTwoBossDefeatPortalService.ensure(player,
                INSTANCE_DIMENSION, cellBounds(origin(player)), VoidCitadelStage.BOSS_QUEST,
                savedDefeatExitPortal(player), MegaCataclysmContent.VOID_RIFT.get(), ENTRY_THEME);
    }

    /**
     * Returns false when the cell is not ready or an anchor is missing; if registering the saved
     * portal fails, the entry is built again and registration retried only when the rebuilt entry
     * passes its check.
     */
    private static boolean ensureBaseReturnEndpoint(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
        NativeDungeonEntryService.NativeReturnPortal portal = savedReturnPortal(player);
        if (level == null || entrance == null || portal == null || !isReady(player)) {
            return false;
        }
        if (registerReturnEndpoint(player, portal)) {
            return true;
        }
        NativeDungeonEntryService.buildEntry(
                level, entrance, portal, MegaCataclysmContent.VOID_RIFT.get(),
                ENTRY_THEME, BRIDGE_DISTANCE);
        return NativeDungeonEntryService.validateBuiltEntry(
                level, entrance, BRIDGE_DISTANCE, portal,
                MegaCataclysmContent.VOID_RIFT.get()) && registerReturnEndpoint(player, portal);
    }

    /**
     * Registers the saved return portal as the quest's RETURN endpoint, recording the rift block's
     * registry id and the portal anchor in the instance dimension.
     */
    private static boolean registerReturnEndpoint(ServerPlayer player,
            NativeDungeonEntryService.NativeReturnPortal portal) {
        return QuestPortalEndpointService.materialized(
                player, VoidCitadelStage.BOSS_QUEST, PortalEndpointRole.RETURN,
                BuiltInRegistries.BLOCK.getKey(MegaCataclysmContent.VOID_RIFT.get()),
                new QuestTarget(INSTANCE_DIMENSION.location(),
                        portal.anchor().getX(), portal.anchor().getY(), portal.anchor().getZ()));
    }

    /**
     * Picks the matching player whose altar is nearest the position, within 16 blocks and with the
     * position inside that player's cell; on equal distance the player met first in the list is
     * kept.
     */
    @Nullable
    private static ServerPlayer ownerFor(ServerLevel level, BlockPos position, boolean activeOnly) {
        ServerPlayer selected = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            boolean matchingState = activeOnly
                    ? ActTwoQuestRuntimeState.isFieldActive(player, VoidCitadelStage.BOSS_QUEST)
                    : ActTwoQuestRuntimeState.isCombatFinished(player, VoidCitadelStage.BOSS_QUEST);
            if (!matchingState) {
                continue;
            }
            BlockPos altar = VoidCitadelData.get(level).bossAnchor(PartyContext.partyId(player));
            if (altar == null || !cellBounds(origin(player)).contains(position.getCenter())) {
                continue;
            }
            double distance = altar.distSqr(position);
            if (distance <= ALTAR_CLAIM_DISTANCE_SQUARED && distance < bestDistance) {
                selected = player;
                bestDistance = distance;
            }
        }
        return selected;
    }

    /**
     * Keeps the Guardian bound to the quest if it is alive in the cell, else the one nearest the
     * altar with ties broken by UUID, and discards every other one. If nothing is bound and no
     * altar is saved, the result is null and all Guardians in the cell are discarded.
     */
    @Nullable
    private static LivingEntity canonicalizeBosses(ServerLevel level, ServerPlayer player) {
        List<LivingEntity> bosses = bossesInCell(level, player);
        BlockPos altar = VoidCitadelData.get(level).bossAnchor(PartyContext.partyId(player));
        UUID bound = QuestProgress.targetEntityUuid(player, VoidCitadelStage.BOSS_QUEST).orElse(null);
        LivingEntity canonical = null;
        if (bound != null) {
            canonical = bosses.stream()
                    .filter(candidate -> bound.equals(candidate.getUUID()))
                    .findFirst()
                    .orElse(null);
        }
        if (canonical == null && altar != null) {
            canonical = bosses.stream()
                    .min(Comparator.comparingDouble((LivingEntity candidate) ->
                            altar.distSqr(candidate.blockPosition()))
                            .thenComparing(Entity::getUUID))
                    .orElse(null);
        }
        int removed = 0;
        for (LivingEntity boss : bosses) {
            if (boss != canonical) {
                boss.discard();
                removed++;
            }
        }
        if (removed > 0) {
            MegaCataclysm.LOGGER.warn(
                    "Removed {} duplicate Ender Guardian entities from Ruined Citadel cell owned by {}",
                    removed, player.getGameProfile().getName());
        }
        return canonical;
    }

    /**
     * Only living Guardians inside this party's cell box are returned.
     */
    private static List<LivingEntity> bossesInCell(ServerLevel level, ServerPlayer player) {
        return level.getEntitiesOfClass(LivingEntity.class, cellBounds(origin(player)),
                entity -> entity.isAlive() && isGuardian(entity));
    }

    private static void discardBossesInCell(ServerLevel level, ServerPlayer player, String reason) {
        List<LivingEntity> bosses = bossesInCell(level, player);
        bosses.forEach(Entity::discard);
        if (!bosses.isEmpty()) {
            MegaCataclysm.LOGGER.info(
                    "Removed {} Ender Guardian entities from Ruined Citadel cell owned by {} after {}",
                    bosses.size(), player.getGameProfile().getName(), reason);
        }
    }

    /**
     * Falls back to the structure position when no altar is saved, so callers always get a target.
     */
    static QuestTarget bossAnchor(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        BlockPos saved = level == null ? null
                : VoidCitadelData.get(level).bossAnchor(PartyContext.partyId(player));
        BlockPos position = saved == null ? structurePosition(origin(player)) : saved;
        return new QuestTarget(INSTANCE_DIMENSION.location(),
                position.getX(), position.getY(), position.getZ());
    }

    /**
     * Unlike bossAnchor, returns null until an altar has been saved.
     */
    @Nullable
    static QuestTarget existingBossAnchor(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        BlockPos saved = level == null ? null
                : VoidCitadelData.get(level).bossAnchor(PartyContext.partyId(player));
        return saved == null ? null : new QuestTarget(INSTANCE_DIMENSION.location(),
                saved.getX(), saved.getY(), saved.getZ());
    }

    @Nullable
    static BlockPos upperLeverPosition(ServerPlayer player) {
        return routePosition(player, NATIVE_UPPER_LEVER_LOCAL);
    }

    /**
     * Empty when no rotation can be rebuilt; otherwise the eight fixture positions in fixture
     * order.
     */
    static List<BlockPos> lowerLeverPositions(ServerPlayer player) {
        Rotation rotation = savedRotation(player);
        if (rotation == null) {
            return List.of();
        }
        BlockPos base = structureBase(player);
        return TRAPDOOR_LEVER_FIXTURES.stream()
                .map(fixture -> NativeStructurePlacement.transform(
                        base, fixture.localPosition(), rotation))
                .toList();
    }

    /**
     * Null when no rotation can be rebuilt from the saved entrance.
     */
    @Nullable
    private static BlockPos routePosition(ServerPlayer player, BlockPos localPosition) {
        Rotation rotation = savedRotation(player);
        return rotation == null ? null : NativeStructurePlacement.transform(
                structureBase(player), localPosition, rotation);
    }

    /**
     * Prefers the arrival found at the saved return portal, then 12 blocks outward from the saved
     * entrance, then 4 blocks +Z from the cell origin.
     */
    static BlockPos arrival(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        NativeDungeonEntryService.NativeReturnPortal returnPortal = savedReturnPortal(player);
        BlockPos portalArrival = level == null || returnPortal == null
                ? null : NativeDungeonEntryService.findReturnPortalArrival(level, returnPortal);
        if (portalArrival != null) {
            return portalArrival;
        }
        NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
        return entrance == null ? origin(player).offset(0, 0, 4)
                : entrance.anchor().relative(entrance.outward(), BRIDGE_DISTANCE - 2);
    }

    /**
     * Faces the player along the return portal's outward direction, or yaw 0 when no portal is
     * saved.
     */
    static float arrivalYaw(ServerPlayer player) {
        NativeDungeonEntryService.NativeReturnPortal returnPortal = savedReturnPortal(player);
        return returnPortal == null ? 0.0F : returnPortal.outward().toYRot();
    }

    /**
     * The defeat exit wins over the base return portal; without either, the position is derived
     * from the entrance at the legacy distance or 4 blocks −Z from the origin.
     */
    static BlockPos returnPortal(ServerPlayer player) {
        NativeDungeonEntryService.NativeReturnPortal defeatExit = savedDefeatExitPortal(player);
        if (defeatExit != null) {
            return defeatExit.anchor();
        }
        NativeDungeonEntryService.NativeReturnPortal portal = savedReturnPortal(player);
        NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
        return portal != null ? portal.anchor()
                : entrance == null ? origin(player).offset(0, 0, -4)
                : entrance.anchor().relative(entrance.outward(), LEGACY_RETURN_PORTAL_DISTANCE);
    }

    /**
     * Example: slot 3 gives origin (1536, 64, 0); without an instance level slot 0 is used.
     */
    static BlockPos origin(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        int slot = level == null ? 0 : VoidCitadelData.get(level).slotFor(PartyContext.partyId(player));
        return new BlockPos(slot * CELL_SPACING, BASE_Y, 0);
    }

    /**
     * Cancels placement and removes Guardians and entry blocks in the world before wiping the
     * party's saved data, since clearLegacy needs the saved anchors.
     */
    static void reset(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level != null) {
            cancelBuild(level, PartyContext.partyId(player));
            discardBossesInCell(level, player, "instance reset");
            NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
            NativeDungeonEntryService.NativeReturnPortal returnPortal = savedReturnPortal(player);
            clearLegacy(level, entrance, returnPortal);
            VoidCitadelData.get(level).reset(PartyContext.partyId(player));
        }
        PENDING.remove(PartyContext.partyId(player));
        RETRY_AFTER.remove(PartyContext.partyId(player));
        FAILURE_NOTIFIED.remove(PartyContext.partyId(player));
        ACTIVATION_FAILURE_NOTIFIED.remove(PartyContext.partyId(player));
        MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
        ACTIVATION_RETRY_AFTER.remove(PartyContext.partyId(player));
    }

    @Nullable
    static ServerLevel instanceLevel(ServerPlayer player) {
        return player.getServer().getLevel(INSTANCE_DIMENSION);
    }

    @Nullable
    private static NativeDungeonEntryService.NativeEntrance savedEntrance(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return null;
        }
        VoidCitadelData data = VoidCitadelData.get(level);
        BlockPos anchor = data.entrance(PartyContext.partyId(player));
        Direction outward = data.entranceOutward(PartyContext.partyId(player));
        return anchor == null || outward == null
                ? null : new NativeDungeonEntryService.NativeEntrance(anchor, outward);
    }

    @Nullable
    private static NativeDungeonEntryService.NativeReturnPortal savedReturnPortal(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return null;
        }
        VoidCitadelData data = VoidCitadelData.get(level);
        BlockPos anchor = data.returnPortal(PartyContext.partyId(player));
        Direction outward = data.returnOutward(PartyContext.partyId(player));
        return anchor == null || outward == null
                ? null : new NativeDungeonEntryService.NativeReturnPortal(anchor, outward);
    }

    @Nullable
    private static NativeDungeonEntryService.NativeReturnPortal savedDefeatExitPortal(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return null;
        }
        VoidCitadelData data = VoidCitadelData.get(level);
        BlockPos anchor = data.defeatExitPortal(PartyContext.partyId(player));
        Direction outward = data.defeatExitOutward(PartyContext.partyId(player));
        return anchor == null || outward == null
                ? null : new NativeDungeonEntryService.NativeReturnPortal(anchor, outward);
    }

    private static BlockPos structurePosition(BlockPos origin) {
        return origin.offset(0, 0, STRUCTURE_OFFSET_Z);
    }

    /**
     * Box from X −224 to +224, Y 0 to 255 and Z −128 to +288 around the origin; for origin (512,
     * 64, 0) that is X 288 to 736, whatever the origin's Y.
     */
    static AABB cellBounds(BlockPos origin) {
        return new AABB(origin.getX() - 224, 0, origin.getZ() - 128,
                origin.getX() + 224, 255, origin.getZ() + 288);
    }

    /**
     * Matched by entity type registry id against the spec's boss id.
     */
    private static boolean isGuardian(LivingEntity entity) {
        return DUNGEON_SPEC.bossEntityId()
                .equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * Offsets are lateral, vertical and inward from the entrance anchor, with the block named by
     * its registry id.
     */
    private static NativeDungeonSpec.NativeBlockSignature signature(
            int lateral, int vertical, int inward, String blockId) {
        return new NativeDungeonSpec.NativeBlockSignature(
                lateral, vertical, inward, ResourceLocation.parse(blockId));
    }

    /**
     * Adds 1 to each maximum so the box covers the whole last block, since BoundingBox maxima are
     * inclusive block coordinates.
     */
    private static AABB toAabb(BoundingBox box) {
        return new AABB(
                box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0
        );
    }

    /**
     * Everything fixed at startBuild and needed after placement: the generated structure, its
     * placement session, the detected rotation and the world anchors derived from it.
     */
    private record BuildPreparation(
            NativeStructurePlacement.GeneratedStructure generated,
            NativeStructurePlacement.PlacementSession placement,
            Rotation rotation,
            NativeDungeonEntryService.NativeEntrance entrance,
            BlockPos altar,
            BlockPos routeCheckpoint,
            NativeDungeonEntryService.NativeReturnPortal returnPortal
    ) {
    }

    /**
     * A lever position and facing in unrotated structure coordinates.
     */
    private record LeverFixture(BlockPos localPosition, Direction localFacing) {
    }
}
