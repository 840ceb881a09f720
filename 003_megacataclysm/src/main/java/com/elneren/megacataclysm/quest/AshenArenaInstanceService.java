/*
 * Builds and keeps up a per-party copy of the native Burning Arena structure inside a shared
 * instance dimension, then runs the Ignis boss encounter in it. Each party gets a slot that maps
 * to a cell spaced 512 blocks along X. ensure queues a party, and each call to tick advances at
 * most one queued party: generate and validate the structure, preload and place it in time slices,
 * check the altar, entrance and walkable route, then build the entry bridge and return portal
 * before saving the anchors and layout version. In-memory static sets and maps keyed by party id
 * hold the queue, retry deadlines, in-flight builds and one-shot notices, and resetRuntime empties
 * them all. Once a cell is ready, bindBossIfReady and the boss join and defeat hooks keep one
 * Ignis per cell, aim the quest at the altar and keep return or defeat exit portals in place.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;
import com.elneren.megacore.quest.api.AuthoredLocationWorkBudget;
import com.elneren.megacore.world.DungeonPopulationPolicy;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static state and static methods, and all of it is scoped by the party id from
 * PartyContext.partyId, not by the individual player. Several parameters named playerId actually
 * carry that party id.
 */
final class AshenArenaInstanceService {
    /**
     * All parties share this one dimension. Their copies are told apart only by the slot-based
     * origin, and cellBounds marks out each party's space within it.
     */
    static final ResourceKey<Level> INSTANCE_DIMENSION = ResourceKey.create(
            Registries.DIMENSION,
            AshenArenaStage.id("ashen_arena_instance"));
    /**
     * Stored per party by tick after a successful build. isReady compares with >=, so raising this
     * constant makes every cell saved under a lower number count as not ready, and ensure queues
     * it for a rebuild.
     */
    private static final int LAYOUT_VERSION = 2;
    /**
     * Distance in blocks between slot origins along X. cellBounds spans 448 blocks of X, so
     * neighbouring cells leave a 64-block gap: slot 0 covers X -224..224 and slot 1 covers
     * 288..736.
     */
    private static final int CELL_SPACING = 512;
    private static final int BASE_Y = 64;
    /**
     * The structure is generated this far along +Z from the cell origin. The origin itself is the
     * fallback point for arrival and return positions when no anchors are saved.
     */
    private static final int STRUCTURE_OFFSET_Z = 160;
    /**
     * Passed as the bridge length to every entry build, clear and validation call. arrival also
     * places the fallback arrival point 12 blocks (this value minus 2) out from a saved entrance.
     */
    private static final int BRIDGE_DISTANCE = 14;
    /**
     * Used only to recover a return portal position for cells saved without one: the portal is
     * assumed to lie this far outward from the saved entrance, both when clearing old fixtures and
     * in returnPortal.
     */
    private static final int LEGACY_RETURN_PORTAL_DISTANCE = 14;
    /**
     * 200 ticks, or 10 seconds at the standard 20 ticks per second. After a failed preparation,
     * ensure does not re-queue the party until this much time has passed.
     */
    private static final int RETRY_DELAY_TICKS = 200;
    /**
     * 100 ticks, or 5 seconds. This is how long the altar block must stay missing near a nearby
     * player before recoverNativeAltarIfNeeded puts it back.
     */
    private static final int ALTAR_RECOVERY_DELAY_TICKS = 100;
    private static final ResourceLocation ALTAR_ICON = ResourceLocation.parse(
            "cataclysm:textures/item/burning_ashes.png");
    private static final int ALTAR_MARKER_COLOR = 0xFFFF6A22;
    /**
     * Node limit passed to every route and portal-approach audit in finishBuild, so a search
     * across the 85x82x85 structure stays bounded.
     */
    private static final int ROUTE_MAX_SEARCH_NODES = 50000;
    /**
     * Squared radius of 24 blocks. ownerFor compares it with BlockPos.distSqr, so a boss counts as
     * a party's boss only if it lies within 24 blocks of that party's altar.
     */
    private static final double ALTAR_CLAIM_DISTANCE_SQUARED = 24.0 * 24.0;
    /**
     * Squared radius of 64 blocks. Altar recovery is attempted only while the player is within 64
     * blocks of the altar centre.
     */
    private static final double ALTAR_RECOVERY_DISTANCE_SQUARED = 64.0 * 64.0;
    /**
     * Local offsets in this spec are relative to the structure, not to world space. startBuild
     * turns each one into world coordinates with NativeStructurePlacement.transform, using the
     * generated base and the rotation found by detectRotation.
     */
    private static final NativeDungeonSpec DUNGEON_SPEC = new NativeDungeonSpec(
            AshenArenaStage.NATIVE_STRUCTURE,
            new NativeDungeonSpec.NativeStructureBounds(85, 82, 85, 0),
            AshenArenaStage.BOSS_ENTITY,
            NativeDungeonSpec.BossActivation.NATIVE_BLOCK_PLAYER_RITUAL,
            AshenArenaStage.NATIVE_ALTAR,
            null,
            BlockPos.ZERO,
            new NativeDungeonSpec.NativeEntranceSpec(
                    new BlockPos(42, 55, 0),
                    Direction.NORTH,
                    6,
                    6,
                    List.of(
                            signature(-6, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(-5, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(-4, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(-3, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(-2, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(-1, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(0, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(1, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(2, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(3, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(4, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(5, -1, 0, "minecraft:polished_blackstone_stairs"),
                            signature(6, -1, 0, "minecraft:polished_blackstone_stairs"))),
            new NativeDungeonSpec.NativeReturnPortalSpec(new BlockPos(42, 10, 76), Direction.SOUTH),
            new BlockPos(42, 44, 42),
            new BlockPos(42, 43, 39));
    /**
     * Local offset for the quest's hunt anchor. It is rotated and translated like the spec's
     * anchors, and setRewardAnchor later publishes the result.
     */
    private static final BlockPos REWARD_ANCHOR_LOCAL = new BlockPos(39, 43, 39);
    /**
     * Block palette shared by the entry bridge, the return portal frame and the defeat exit
     * portal, so all fixtures built in a cell match.
     */
    private static final NativeDungeonEntryService.EntryTheme ENTRY_THEME =
            new NativeDungeonEntryService.EntryTheme(
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    Blocks.NETHER_BRICKS.defaultBlockState(),
                    Blocks.GILDED_BLACKSTONE.defaultBlockState(),
                    Blocks.NETHER_BRICK_FENCE.defaultBlockState(),
                    Blocks.OBSIDIAN.defaultBlockState());
    /**
     * Parties waiting for tick to work on them. Insertion order matters: tick takes the first
     * entry and re-adds it at the end when work remains, so queued parties take turns one step at
     * a time.
     */
    private static final Set<UUID> PENDING = new LinkedHashSet<>();
    /**
     * Server tick before which ensure will not queue the party again. It is set by failPreparation
     * and removed on success or reset.
     */
    private static final Map<UUID, Integer> RETRY_AFTER = new HashMap<>();
    /**
     * Builds that have started and are waiting for chunk preload or still placing. An entry exists
     * from startBuild until the placement completes, is cancelled or throws.
     */
    private static final Map<UUID, BuildPreparation> BUILDS = new HashMap<>();
    /**
     * Makes the failure message show once per run of failures. It is cleared when a build succeeds
     * or the party resets.
     */
    private static final Set<UUID> FAILURE_NOTIFIED = new LinkedHashSet<>();
    private static final Set<UUID> PEACEFUL_NOTIFIED = new LinkedHashSet<>();
    /**
     * Server tick at which the altar was first seen missing. Any state that no longer needs
     * recovery removes the entry, so the 100-tick delay restarts from zero.
     */
    private static final Map<UUID, Integer> MISSING_ALTAR_SINCE = new HashMap<>();

    private AshenArenaInstanceService() {}

    /**
     * Empties every in-memory queue, timer and notice flag. Per-party data saved in AshenArenaData
     * is not touched, and in-flight placement sessions are dropped without
     * cancelTimeSlicedPlacement.
     */
    static void resetRuntime() {
        PENDING.clear();
        RETRY_AFTER.clear();
        BUILDS.clear();
        FAILURE_NOTIFIED.clear();
        PEACEFUL_NOTIFIED.clear();
        MISSING_ALTAR_SINCE.clear();
    }

    /**
     * Called to make sure the party's cell exists. A ready cell only gets its exit portal (combat
     * finished) or its return endpoint (combat not finished) repaired. Otherwise the party is
     * queued for tick, unless a retry delay from an earlier failure is still running.
     */
    static void ensure(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return;
        }
        if (isReady(player)) {
            if (ActTwoQuestRuntimeState.isCombatFinished(player, AshenArenaStage.BOSS_QUEST)) {
                ensureDefeatExitPortal(player);
            } else {
                ensureBaseReturnEndpoint(player);
            }
            return;
        }
        // The returned slot is ignored here. origin() reads the same slot later to find the cell.
        AshenArenaData.get(level).slotFor(PartyContext.partyId(player));
        // getOrDefault with 0 means a party that never failed is never held back, since the server
        // tick count is never below zero.
        if (player.getServer().getTickCount()
                < RETRY_AFTER.getOrDefault(PartyContext.partyId(player), 0)) {
            return;
        }
        PENDING.add(PartyContext.partyId(player));
    }

    static boolean isReady(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        return level != null
                && AshenArenaData.get(level).layoutVersion(PartyContext.partyId(player))
                >= LAYOUT_VERSION;
    }

    /**
     * Builds the status text shown while a cell is not ready. The remaining delay is rounded up to
     * whole seconds: 41 ticks left gives (41 + 19) / 20 = 3 seconds. The default of currentTick
     * makes a party with no retry entry fall through to the plain preparing message.
     */
    static Component preparationMessage(ServerPlayer player) {
        int currentTick = player.getServer().getTickCount();
        int retryTick = RETRY_AFTER.getOrDefault(PartyContext.partyId(player), currentTick);
        if (retryTick > currentTick) {
            int seconds = Math.max(1, (retryTick - currentTick + 19) / 20);
            return Component.translatable("message.megacataclysm.instance.validation_retry",
                    Component.translatable("dungeon.megacataclysm.ashen_arena"), seconds);
        }
        return Component.translatable("message.megacataclysm.ashen_arena.preparing");
    }

    /**
     * Does at most one step of work for one queued party on each call. Each stage that is not yet
     * finished re-queues the party, so a build moves through claim, start, preload wait, placement
     * slices and finish over many calls. The AuthoredLocationWorkBudget claim is tried both before
     * starting and before each placement slice.
     */
    static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        Iterator<UUID> iterator = PENDING.iterator();
        // The entry is taken off the queue before any checks. Every path that should continue
        // later has to re-add it, and the paths that return without doing so drop the party from
        // the queue.
        UUID playerId = iterator.next();
        iterator.remove();
        ServerLevel level = server.getLevel(INSTANCE_DIMENSION);
        if (level == null) {
            return;
        }
        // The queue key is a party id, so the first online member of that party does the work. If
        // no member is online, any half-done build is cancelled and not re-queued; a later ensure
        // must queue it again.
        ServerPlayer player = PartyContext.onlineMembers(server).stream()
                .filter(member -> PartyContext.partyId(member).equals(playerId))
                .findFirst()
                .orElse(null);
        if (player == null) {
            cancelBuild(level, playerId);
            return;
        }
        // Another path may already have finished this cell, for example a duplicate queue entry or
        // saved data. Any leftover session is cancelled rather than placed again.
        if (AshenArenaData.get(level).layoutVersion(playerId) >= LAYOUT_VERSION) {
            cancelBuild(level, playerId);
            return;
        }
        BuildPreparation build = BUILDS.get(playerId);
        if (build == null) {
            // No budget this step: the party goes to the back of the queue with no build started.
            if (!AuthoredLocationWorkBudget.tryClaim(server, "megacataclysm-native:ashen_arena")) {
                PENDING.add(playerId);
                return;
            }
            build = startBuild(level, player);
            // A null result means generation, validation, rotation detection or preload start
            // failed. Nothing is stored in BUILDS, so the next attempt after the retry delay
            // starts from scratch.
            if (build == null) {
                failPreparation(server, player);
                return;
            }
            BUILDS.put(playerId, build);
            PENDING.add(playerId);
            return;
        }
        // Waits for the asynchronous chunk preload begun in startBuild. No budget is used while
        // waiting.
        if (!NativeStructurePlacement.isPreloadReady(build.placement())) {
            PENDING.add(playerId);
            return;
        }
        if (!AuthoredLocationWorkBudget.tryClaim(server, "megacataclysm-native:ashen_arena")) {
            PENDING.add(playerId);
            return;
        }
        NativeStructurePlacement.PlacementProgress progress;
        try {
            // Places one time slice. The callback passed in discards every Ignis already in the
            // cell, so bosses from an earlier copy do not survive into the new structure.
            progress = NativeStructurePlacement.advanceTimeSlicedPlacement(
                    level,
                    build.placement(),
                    bounds -> discardBossesInCell(level, player, "instance placement"));
        } catch (RuntimeException exception) {
            // The session is cancelled before logging and the retry delay, so a failed placement
            // leaves no session stored in BUILDS.
            cancelBuild(level, playerId);
            MegaCataclysm.LOGGER.error(
                    "Could not place native Burning Arena for player {} at {}",
                    player.getGameProfile().getName(),
                    build.generated().bounds(),
                    exception);
            failPreparation(server, player);
            return;
        }
        if (progress != NativeStructurePlacement.PlacementProgress.COMPLETE) {
            PENDING.add(playerId);
            return;
        }
        // From here on the build is no longer tracked in BUILDS. The finally block makes sure the
        // placement session is closed even if finishBuild throws.
        BUILDS.remove(playerId);
        logTimeSlicedPlacement(player, build);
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
        // Bounds come from the party's slot origin and match the cell area that bossesInCell and
        // ownerFor use.
        DungeonPopulationPolicy.preserveResidents(level, cellBounds(origin(player)));
        // Saving the layout version is what makes isReady return true. It happens only after every
        // validation in finishBuild has passed.
        AshenArenaData.get(level).setLayoutVersion(playerId, LAYOUT_VERSION);
        // Only members already standing in the instance dimension are moved to the new arrival
        // point. The +0.5 offsets put them in the centre of the block.
        if (player.serverLevel() == level) {
            BlockPos arrival = arrival(player);
            player.teleportTo(
                    arrival.getX() + 0.5,
                    arrival.getY(),
                    arrival.getZ() + 0.5);
            player.resetFallDistance();
        }
        player.displayClientMessage(
                Component.translatable("message.megacataclysm.ashen_arena.ready"),
                false);
    }

    /**
     * Sets the retry deadline that ensure and preparationMessage read. The failure message is sent
     * only when the party id is newly added to FAILURE_NOTIFIED, so repeated failures do not spam
     * the player.
     */
    private static void failPreparation(MinecraftServer server, ServerPlayer player) {
        RETRY_AFTER.put(PartyContext.partyId(player), server.getTickCount() + RETRY_DELAY_TICKS);
        if (FAILURE_NOTIFIED.add(PartyContext.partyId(player))) {
            player.displayClientMessage(
                    Component.translatable("message.megacataclysm.ashen_arena.failed"),
                    false);
        }
    }

    /**
     * Does nothing if no build is tracked. Otherwise it removes the build and cancels its
     * placement session, so later calls find no session to cancel twice.
     */
    private static void cancelBuild(ServerLevel level, UUID playerId) {
        BuildPreparation build = BUILDS.remove(playerId);
        if (build != null) {
            NativeStructurePlacement.cancelTimeSlicedPlacement(level, build.placement());
        }
    }

    /**
     * Reports the session's chunk count, total measured work time and longest single step, all
     * read from the placement session.
     */
    private static void logTimeSlicedPlacement(
            ServerPlayer player,
            BuildPreparation build) {
        MegaCataclysm.LOGGER.info(
                "Placed Burning Arena across {} chunks for {} in time slices: {} ms measured work; max server slice {} ms",
                build.placement().chunkCount(),
                player.getGameProfile().getName(),
                build.placement().totalPlacementMillis(),
                build.placement().maximumPlacementStepMillis());
    }

    /**
     * Prepares a build without changing the new structure yet. It clears the party's previously
     * saved entry fixtures, generates the native structure at the cell's structure position,
     * checks its shape, finds its rotation and converts each local anchor to world coordinates. It
     * then starts the chunk preload. Returns null after logging if any stage fails.
     */
    private static @Nullable BuildPreparation startBuild(ServerLevel level, ServerPlayer player) {
        BlockPos origin = origin(player);
        NativeDungeonEntryService.NativeEntrance previousEntrance = savedEntrance(player);
        NativeDungeonEntryService.NativeReturnPortal previousReturnPortal = savedReturnPortal(player);
        // Old bridge and portal blocks are cleared before the new structure is generated at the
        // same position, using the anchors saved by the last successful build.
        clearLegacy(level, previousEntrance, previousReturnPortal);
        NativeStructurePlacement.GeneratedStructure generated;
        try {
            generated = NativeStructurePlacement.generate(
                    level,
                    DUNGEON_SPEC.structureId(),
                    structurePosition(origin),
                    DUNGEON_SPEC.authoredBounds());
        } catch (RuntimeException exception) {
            MegaCataclysm.LOGGER.error(
                    "Could not generate native Burning Arena for player {}",
                    player.getGameProfile().getName(),
                    exception);
            return null;
        }
        // Rejects a null result or any layout other than exactly 8 pieces spanning 85x82x85,
        // because detectRotation and the fixed local anchors rely on that layout.
        if (generated == null || !validateStructureComposition(generated)) {
            MegaCataclysm.LOGGER.error(
                    "Native Burning Arena {} did not provide its exact 8-piece 85x82x85 layout for player {}",
                    DUNGEON_SPEC.structureId(),
                    player.getGameProfile().getName());
            return null;
        }

        Rotation rotation = detectRotation(generated.start().getPieces());
        if (rotation == null) {
            MegaCataclysm.LOGGER.error("Could not determine Burning Arena rotation from native pieces");
            return null;
        }
        // The entrance anchor is rotated like the other anchors, and its outward direction is
        // turned by the same rotation, so a NORTH-facing spec entrance faces EAST under
        // CLOCKWISE_90.
        NativeDungeonEntryService.NativeEntrance entrance =
                new NativeDungeonEntryService.NativeEntrance(
                        NativeStructurePlacement.transform(
                                generated.base(),
                                DUNGEON_SPEC.entrance().localAnchor(),
                                rotation),
                        rotation.rotate(DUNGEON_SPEC.entrance().outward()));
        BlockPos altar = NativeStructurePlacement.transform(
                generated.base(),
                DUNGEON_SPEC.nativeBossAnchorLocal(),
                rotation);
        BlockPos routeCheckpoint = NativeStructurePlacement.transform(
                generated.base(),
                DUNGEON_SPEC.routeCheckpointLocal(),
                rotation);
        BlockPos rewardAnchor = NativeStructurePlacement.transform(
                generated.base(),
                REWARD_ANCHOR_LOCAL,
                rotation);
        NativeDungeonEntryService.NativeReturnPortal returnPortal =
                new NativeDungeonEntryService.NativeReturnPortal(
                        NativeStructurePlacement.transform(
                                generated.base(),
                                DUNGEON_SPEC.returnPortal().localAnchor(),
                                rotation),
                        rotation.rotate(DUNGEON_SPEC.returnPortal().outward()));
        NativeStructurePlacement.PlacementSession placement;
        try {
            placement = NativeStructurePlacement.beginTimeSlicedPlacement(level, generated);
        } catch (RuntimeException exception) {
            MegaCataclysm.LOGGER.error(
                    "Could not start native Burning Arena chunk preload for player {} at {}",
                    player.getGameProfile().getName(),
                    generated.bounds(),
                    exception);
            return null;
        }
        MegaCataclysm.LOGGER.info(
                "Started asynchronous preload of {} chunks for native Burning Arena owned by {}",
                placement.chunkCount(),
                player.getGameProfile().getName());
        return new BuildPreparation(
                generated,
                placement,
                rotation,
                entrance,
                altar,
                routeCheckpoint,
                rewardAnchor,
                returnPortal);
    }

    /**
     * Runs after every block has been placed. It checks the native contract (exactly one altar at
     * the expected spot, the entrance blocks, a walkable route from the entrance to the
     * checkpoint), then the bridge plan and the portal approach. Only then does it build the entry
     * and check the built result. Anchors are saved only when every check passes.
     */
    private static boolean finishBuild(
            ServerLevel level,
            ServerPlayer player,
            BuildPreparation preparation) {
        NativeStructurePlacement.GeneratedStructure generated = preparation.generated();
        Rotation rotation = preparation.rotation();
        NativeDungeonEntryService.NativeEntrance entrance = preparation.entrance();
        BlockPos altar = preparation.altar();
        BlockPos routeCheckpoint = preparation.routeCheckpoint();
        BlockPos rewardAnchor = preparation.rewardAnchor();
        NativeDungeonEntryService.NativeReturnPortal returnPortal = preparation.returnPortal();

        // All three checks run before the combined test, so the log line reports every failing
        // part at once rather than only the first.
        boolean altarValid = validateUniqueNativeAltar(level, generated.bounds(), altar);
        boolean entranceValid = NativeDungeonEntryService.validateNativeEntrance(
                level,
                entrance,
                DUNGEON_SPEC.entrance());
        boolean routeValid = NativeDungeonEntryService.validateNativeRoute(
                level,
                generated.bounds(),
                entrance,
                routeCheckpoint,
                ROUTE_MAX_SEARCH_NODES);
        if (!altarValid || !entranceValid || !routeValid) {
            MegaCataclysm.LOGGER.error(
                    "Burning Arena native contract failed: altarValid={}, entranceValid={}, routeValid={}, runtimeBase={}, entrance={}, facing={}, checkpoint={}, altar={}, bounds={}",
                    altarValid,
                    entranceValid,
                    routeValid,
                    generated.base(),
                    entrance.anchor(),
                    entrance.outward(),
                    routeCheckpoint,
                    altar,
                    generated.bounds());
            return false;
        }
        // These checks are done before any entry block is placed, so a rejection here leaves the
        // structure without a bridge or portal.
        boolean entryPlanValid = NativeDungeonEntryService.validateEntryPlan(
                entrance,
                BRIDGE_DISTANCE,
                returnPortal);
        NativeDungeonEntryService.ReturnPortalApproachAudit portalApproach =
                NativeDungeonEntryService.validateReturnPortalApproach(
                        level,
                        generated.bounds(),
                        returnPortal,
                        routeCheckpoint,
                        ROUTE_MAX_SEARCH_NODES);
        if (!entryPlanValid || !portalApproach.valid()) {
            MegaCataclysm.LOGGER.error(
                    "Burning Arena entry fixtures rejected after native placement: entryPlanValid={}, portalApproach={}, entrance={}, returnPortal={}, checkpoint={}, bounds={}",
                    entryPlanValid,
                    portalApproach,
                    entrance,
                    returnPortal,
                    routeCheckpoint,
                    generated.bounds());
            return false;
        }

        // From this call on the level has changed. Any failure below must clear the built entry
        // again, which the rejection branch does.
        NativeDungeonEntryService.buildEntry(
                level,
                entrance,
                returnPortal,
                MegaCataclysmContent.ASHEN_RIFT.get(),
                ENTRY_THEME,
                BRIDGE_DISTANCE);
        boolean builtEntryValid = NativeDungeonEntryService.validateBuiltEntry(
                level,
                entrance,
                BRIDGE_DISTANCE,
                returnPortal,
                MegaCataclysmContent.ASHEN_RIFT.get());
        // The route is checked again after the bridge is built, to confirm the new blocks did not
        // cut the path from the entrance to the checkpoint.
        boolean builtRouteValid = NativeDungeonEntryService.validateNativeRoute(
                level,
                generated.bounds(),
                entrance,
                routeCheckpoint,
                ROUTE_MAX_SEARCH_NODES);
        BlockPos builtArrival = NativeDungeonEntryService.findReturnPortalArrival(
                level,
                returnPortal);
        // A missing arrival spot counts as a failed arrival route; the audit is skipped and
        // builtArrivalRouteValid becomes false.
        NativeDungeonEntryService.WalkableRouteAudit builtArrivalRoute = builtArrival == null
                ? null
                : NativeDungeonEntryService.auditWalkableRoute(
                level,
                generated.bounds(),
                builtArrival,
                routeCheckpoint,
                ROUTE_MAX_SEARCH_NODES);
        boolean builtArrivalRouteValid = builtArrivalRoute != null && builtArrivalRoute.reached();
        if (!builtEntryValid || !builtRouteValid || !builtArrivalRouteValid) {
            NativeDungeonEntryService.clearBuiltEntry(
                    level,
                    entrance,
                    BRIDGE_DISTANCE,
                    returnPortal);
            MegaCataclysm.LOGGER.error(
                    "Burning Arena built contract failed: entryValid={}, routeValid={}, arrivalRoute={}, entrance={}, returnPortal={}, arrival={}, bounds={}",
                    builtEntryValid,
                    builtRouteValid,
                    builtArrivalRoute,
                    entrance,
                    returnPortal,
                    builtArrival,
                    generated.bounds());
            return false;
        }

        // Saved anchors become the source for savedEntrance, savedReturnPortal, bossAnchor,
        // rewardAnchor and clearLegacy on later rebuilds or resets.
        AshenArenaData.get(level).setAnchors(
                PartyContext.partyId(player),
                altar,
                rewardAnchor,
                entrance.anchor(),
                entrance.outward(),
                returnPortal.anchor(),
                returnPortal.outward());
        MegaCataclysm.LOGGER.info(
                "Prepared Burning Arena for {}: 8 native pieces, central entrance {} facing {}, return portal {}, Altar of Fire {}, rotation {}",
                player.getGameProfile().getName(),
                entrance.anchor(),
                entrance.outward(),
                returnPortal.anchor(),
                altar,
                rotation);
        return true;
    }

    /**
     * Spans include both ends, hence the +1: a box from minX 0 to maxX 84 spans 85 blocks.
     */
    private static boolean validateStructureComposition(
            NativeStructurePlacement.GeneratedStructure generated) {
        BoundingBox bounds = generated.bounds();
        int xSpan = bounds.maxX() - bounds.minX() + 1;
        int ySpan = bounds.maxY() - bounds.minY() + 1;
        int zSpan = bounds.maxZ() - bounds.minZ() + 1;
        return generated.start().getPieces().size() == 8
                && xSpan == 85
                && ySpan == 82
                && zSpan == 85;
    }

    /**
     * Infers the rotation from the direction between the bounding box centres of pieces 0 and 1.
     * For example, dx 0 and dz +30 gives NONE, dz -30 gives CLOCKWISE_180, and dx -30 with dz 5
     * gives CLOCKWISE_90. When |dx| equals |dz| the Z branch decides, and centres that coincide
     * give null.
     */
    private static @Nullable Rotation detectRotation(List<StructurePiece> pieces) {
        if (pieces.size() != 8) {
            return null;
        }
        BlockPos first = pieces.get(0).getBoundingBox().getCenter();
        BlockPos forward = pieces.get(1).getBoundingBox().getCenter();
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
     * Checks every block in the structure bounds: 85 x 82 x 85 = 592,450 lookups for a valid
     * layout. It passes only when there is exactly one altar block and it sits at the rotated
     * anchor, so an extra altar or a shifted one both fail.
     */
    private static boolean validateUniqueNativeAltar(
            ServerLevel level,
            BoundingBox bounds,
            BlockPos expected) {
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
     * Removes the bridge and portal of an earlier build. With no saved entrance there is nothing
     * to clear. When only the return portal is missing, its position is rebuilt as
     * LEGACY_RETURN_PORTAL_DISTANCE blocks outward from the entrance, facing the same way.
     */
    private static void clearLegacy(
            ServerLevel level,
            @Nullable NativeDungeonEntryService.NativeEntrance previousEntrance,
            @Nullable NativeDungeonEntryService.NativeReturnPortal previousReturnPortal) {
        if (previousEntrance == null) {
            return;
        }
        NativeDungeonEntryService.NativeReturnPortal portal = previousReturnPortal == null
                ? new NativeDungeonEntryService.NativeReturnPortal(
                previousEntrance.anchor().relative(
                        previousEntrance.outward(),
                        LEGACY_RETURN_PORTAL_DISTANCE),
                previousEntrance.outward())
                : previousReturnPortal;
        NativeDungeonEntryService.clearBuiltEntry(
                level,
                previousEntrance,
                BRIDGE_DISTANCE,
                portal);
    }


    /**
     * Decides whether a boss entity may join the level: true lets it in, false rejects it.
     * Anything outside the instance or not Ignis is always let in. An Ignis near a party whose
     * fight is active is bound to that party unless a different, live Ignis is already bound
     * there.
     */
    static boolean onNativeBossJoin(ServerLevel level, LivingEntity boss) {
        if (!level.dimension().equals(INSTANCE_DIMENSION) || !isIgnis(boss)) {
            return true;
        }
        // The first lookup covers parties whose fight is active. If none matches, the Ignis is
        // refused only when it lies near the altar of a party whose fight is already finished; an
        // Ignis near no claimed altar is allowed.
        ServerPlayer owner = ownerFor(level, boss.blockPosition(), true);
        if (owner == null) {
            return ownerFor(level, boss.blockPosition(), false) == null;
        }
        // A boss whose UUID matches the bound one is a re-join of the same entity, such as after a
        // chunk reload, and passes through to be claimed again.
        UUID bound = QuestProgress.targetEntityUuid(owner, AshenArenaStage.BOSS_QUEST).orElse(null);
        if (bound != null && !bound.equals(boss.getUUID())) {
            LivingEntity existing = bossesInCell(level, owner).stream()
                    .filter(entity -> bound.equals(entity.getUUID()) && entity.isAlive())
                    .findFirst()
                    .orElse(null);
            if (existing != null) {
                MegaCataclysm.LOGGER.warn(
                        "Rejected duplicate Ignis {} for {} because {} is already bound",
                        boss.getUUID(), owner.getGameProfile().getName(), bound);
                return false;
            }
        }
        claimBoss(owner, boss);
        // Marks a Mob boss as persistent so it is not despawned while the encounter lasts.
        if (boss instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        // A boss has appeared, so any running countdown for altar recovery stops.
        MISSING_ALTAR_SINCE.remove(PartyContext.partyId(owner));
        return true;
    }

    /**
     * Finds the party owning a dying Ignis among parties with an active fight and claims the boss
     * for them. Returns null outside the instance, for non-Ignis entities, or when no active
     * party's altar lies within 24 blocks.
     */
    static ServerPlayer captureDefeatOwner(LivingEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)
                || !level.dimension().equals(INSTANCE_DIMENSION) || !isIgnis(boss)) {
            return null;
        }
        ServerPlayer owner = ownerFor(level, boss.blockPosition(), true);
        if (owner != null) {
            claimBoss(owner, boss);
        }
        return owner;
    }

    /**
     * Delegates placement of the post-defeat exit to ActTwoBossDefeatPortalService. The callback
     * saves the new portal's anchor and direction, which returnPortal then prefers over the normal
     * return portal.
     */
    static boolean installDefeatExitPortal(
            ServerPlayer owner,
            ActTwoBossDefeatPortalService.PendingDefeatExit pending) {
        return ActTwoBossDefeatPortalService.install(
                owner,
                pending,
                INSTANCE_DIMENSION,
                cellBounds(origin(owner)),
                savedDefeatExitPortal(owner),
                AshenArenaStage.BOSS_QUEST,
                MegaCataclysmContent.ASHEN_RIFT.get(),
                ENTRY_THEME,
                portal -> AshenArenaData.get(owner.serverLevel()).setDefeatExitPortal(
                        PartyContext.partyId(owner), portal.anchor(), portal.outward()),
                "Burning Arena",
                "@megacore.translate:entity.cataclysm.ignis");
    }

    /**
     * Called to keep the encounter in step with quest state. A finished fight gets its exit portal
     * and has every Ignis removed. Otherwise the return endpoint is repaired and, while the player
     * stands in a ready cell with an active fight, one Ignis is kept, or the altar target is shown
     * and restored.
     */
    static void bindBossIfReady(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return;
        }
        QuestStatus status = QuestProgress.status(player, AshenArenaStage.BOSS_QUEST);
        if (ActTwoQuestRuntimeState.isCombatFinished(player, AshenArenaStage.BOSS_QUEST)) {
            ensureDefeatExitPortal(player);
            discardBossesInCell(level, player, "completed encounter");
            MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
            PEACEFUL_NOTIFIED.remove(PartyContext.partyId(player));
            return;
        }
        ensureBaseReturnEndpoint(player);
        if (!ActTwoQuestRuntimeState.isFieldActive(player, AshenArenaStage.BOSS_QUEST)
                || player.serverLevel() != level
                || !isReady(player)) {
            // The block target is cleared only when the quest is not ACTIVE, so an active quest
            // keeps its marker while the player is outside the cell.
            if (status != QuestStatus.ACTIVE) {
                QuestBlockTargetService.clear(player, AshenArenaStage.BOSS_QUEST);
            }
            return;
        }

        setRewardAnchor(player);
        // Keeps at most one Ignis in the cell. When one survives, the altar marker is replaced by
        // claiming that boss.
        LivingEntity boss = canonicalizeBosses(level, player);
        if (boss != null) {
            QuestBlockTargetService.clear(player, AshenArenaStage.BOSS_QUEST);
            claimBoss(player, boss);
            MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
            PEACEFUL_NOTIFIED.remove(PartyContext.partyId(player));
            return;
        }
        // On Peaceful difficulty the altar marker is hidden and a one-time notice is sent instead.
        // The notice flag is cleared when the difficulty changes or a boss exists, so it can show
        // again later.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            QuestBlockTargetService.clear(player, AshenArenaStage.BOSS_QUEST);
            if (PEACEFUL_NOTIFIED.add(PartyContext.partyId(player))) {
                player.displayClientMessage(
                        Component.translatable("message.megacataclysm.ignis.peaceful"),
                        false);
            }
            return;
        }
        PEACEFUL_NOTIFIED.remove(PartyContext.partyId(player));
        publishAltarTarget(player, level);
        recoverNativeAltarIfNeeded(level, player);
    }

    /**
     * Points the quest's block target at the saved altar position and expects the spec's
     * activation block there. Without a saved altar the target is cleared instead.
     */
    private static void publishAltarTarget(ServerPlayer player, ServerLevel level) {
        BlockPos altar = AshenArenaData.get(level).bossAnchor(PartyContext.partyId(player));
        if (altar == null) {
            QuestBlockTargetService.clear(player, AshenArenaStage.BOSS_QUEST);
            return;
        }
        QuestBlockTargetService.showExpectedBlock(
                player,
                AshenArenaStage.BOSS_QUEST,
                new QuestTarget(
                        INSTANCE_DIMENSION.location(),
                        altar.getX(),
                        altar.getY(),
                        altar.getZ()),
                DUNGEON_SPEC.nativeActivationBlock(),
                1,
                1,
                ALTAR_ICON,
                ALTAR_MARKER_COLOR,
                "@megacore.translate:target.megacataclysm.altar_of_fire",
                "@megacore.translate:objective.megacataclysm.use_burning_ashes");
    }

    /**
     * Puts the altar block back once it has been missing for at least ALTAR_RECOVERY_DELAY_TICKS
     * while the player is within 64 blocks. It never overwrites a non-air block, and it never
     * spawns a boss.
     */
    private static void recoverNativeAltarIfNeeded(ServerLevel level, ServerPlayer player) {
        BlockPos altar = AshenArenaData.get(level).bossAnchor(PartyContext.partyId(player));
        if (altar == null
                || player.distanceToSqr(altar.getCenter())
                > ALTAR_RECOVERY_DISTANCE_SQUARED) {
            MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
            return;
        }
        Block altarBlock = BuiltInRegistries.BLOCK.get(DUNGEON_SPEC.nativeActivationBlock());
        if (level.getBlockState(altar).is(altarBlock)) {
            MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
            return;
        }
        int now = player.getServer().getTickCount();
        // The first tick the altar is seen missing starts the timer. With a start at tick 1000,
        // restoration is allowed from tick 1100 onward.
        int missingSince = MISSING_ALTAR_SINCE.computeIfAbsent(PartyContext.partyId(player), ignored -> now);
        if (now - missingSince < ALTAR_RECOVERY_DELAY_TICKS
                || !level.getBlockState(altar).isAir()) {
            return;
        }
        // Flag 2 sends the change to clients without a neighbour block update.
        level.setBlock(altar, altarBlock.defaultBlockState(), 2);
        MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
        MegaCataclysm.LOGGER.warn(
                "Restored the native Altar of Fire for {} at {}; no fallback Ignis was created",
                player.getGameProfile().getName(),
                altar);
    }

    /**
     * Sets the reward anchor first, then binds the boss to the quest only if the targeting service
     * does not already count it as this player's boss, so repeated calls do not claim it twice.
     */
    private static void claimBoss(ServerPlayer player, LivingEntity boss) {
        setRewardAnchor(player);
        if (!QuestTargetingService.isOwnedQuestBoss(player, AshenArenaStage.BOSS_QUEST, boss)) {
            QuestTargetingService.claimExternallySummonedQuestBoss(
                    player, AshenArenaStage.BOSS_QUEST, boss);
        }
    }

    /**
     * Copies the saved reward anchor into the quest's hunt anchor. Nothing changes when no anchor
     * has been saved yet.
     */
    private static void setRewardAnchor(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return;
        }
        BlockPos reward = AshenArenaData.get(level).rewardAnchor(PartyContext.partyId(player));
        if (reward != null) {
            QuestProgress.setHuntAnchor(
                    player,
                    AshenArenaStage.BOSS_QUEST,
                    new QuestTarget(
                            INSTANCE_DIMENSION.location(),
                            reward.getX(),
                            reward.getY(),
                            reward.getZ()));
        }
    }

    /**
     * Picks, among all online players whose fight state matches activeOnly, the one whose cell
     * contains the position and whose altar is nearest, within 24 blocks. Players with no saved
     * altar are skipped. When two are equally near, the first one in the player list keeps the
     * spot because of the strict < comparison.
     */
    private static @Nullable ServerPlayer ownerFor(
            ServerLevel level,
            BlockPos position,
            boolean activeOnly) {
        ServerPlayer selected = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            boolean matchingState = activeOnly
                    ? ActTwoQuestRuntimeState.isFieldActive(player, AshenArenaStage.BOSS_QUEST)
                    : ActTwoQuestRuntimeState.isCombatFinished(player, AshenArenaStage.BOSS_QUEST);
            if (!matchingState) {
                continue;
            }
            BlockPos altar = AshenArenaData.get(level).bossAnchor(PartyContext.partyId(player));
            if (altar == null || !cellBounds(origin(player)).contains(position.getCenter())) {
                continue;
            }
            double distance = altar.distSqr(position);
            if (distance <= ALTAR_CLAIM_DISTANCE_SQUARED && distance < bestDistance) {
                bestDistance = distance;
                selected = player;
            }
        }
        return selected;
    }

    /**
     * Chooses the one Ignis to keep: first the one whose UUID the quest has bound, otherwise the
     * one nearest the altar, with ties broken by UUID order. Every other live Ignis in the cell is
     * discarded. If nothing is bound and no altar is saved, canonical stays null and every Ignis
     * in the cell is removed.
     */
    private static @Nullable LivingEntity canonicalizeBosses(ServerLevel level, ServerPlayer player) {
        List<LivingEntity> bosses = bossesInCell(level, player);
        BlockPos altar = AshenArenaData.get(level).bossAnchor(PartyContext.partyId(player));
        UUID bound = QuestProgress.targetEntityUuid(player, AshenArenaStage.BOSS_QUEST)
                .orElse(null);
        LivingEntity canonical = null;
        if (bound != null) {
            canonical = bosses.stream()
                    .filter(candidate -> bound.equals(candidate.getUUID()))
                    .findFirst()
                    .orElse(null);
        }
        if (canonical == null && altar != null) {
            canonical = bosses.stream()
                    .min(Comparator.comparingDouble(
                            (LivingEntity candidate) -> altar.distSqr(candidate.blockPosition()))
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
                    "Removed {} duplicate Ignis entities from Burning Arena cell owned by {}",
                    removed, player.getGameProfile().getName());
        }
        return canonical;
    }

    /**
     * Finds live Ignis entities anywhere inside the player's cell area, not just near the altar.
     */
    private static List<LivingEntity> bossesInCell(ServerLevel level, ServerPlayer player) {
        return level.getEntitiesOfClass(
                LivingEntity.class,
                cellBounds(origin(player)),
                entity -> entity.isAlive() && isIgnis(entity));
    }

    /**
     * Removes every live Ignis in the cell. The reason text only appears in the log line.
     */
    private static void discardBossesInCell(
            ServerLevel level,
            ServerPlayer player,
            String reason) {
        List<LivingEntity> bosses = bossesInCell(level, player);
        bosses.forEach(Entity::discard);
        if (!bosses.isEmpty()) {
            MegaCataclysm.LOGGER.info(
                    "Removed {} Ignis entities from Burning Arena cell owned by {} after {}",
                    bosses.size(), player.getGameProfile().getName(), reason);
        }
    }

    /**
     * Falls back to the structure generation position when no altar has been saved, so callers
     * always get a target in the instance dimension.
     */
    static QuestTarget bossAnchor(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        BlockPos saved = level == null
                ? null
                : AshenArenaData.get(level).bossAnchor(PartyContext.partyId(player));
        BlockPos position = saved == null ? structurePosition(origin(player)) : saved;
        return new QuestTarget(INSTANCE_DIMENSION.location(), position.getX(), position.getY(),
                position.getZ());
    }

    /**
     * Unlike bossAnchor this returns null with no saved altar, for callers that must tell a real
     * anchor from a guess.
     */
    static @Nullable QuestTarget existingBossAnchor(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        BlockPos saved = level == null
                ? null
                : AshenArenaData.get(level).bossAnchor(PartyContext.partyId(player));
        return saved == null ? null : new QuestTarget(
                INSTANCE_DIMENSION.location(),
                saved.getX(),
                saved.getY(),
                saved.getZ());
    }

    /**
     * Prefers a standing spot found next to the saved return portal. Next it uses a point 12
     * blocks out from the saved entrance, and finally 4 blocks along +Z from the cell origin when
     * nothing is saved.
     */
    static BlockPos arrival(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        NativeDungeonEntryService.NativeReturnPortal returnPortal = savedReturnPortal(player);
        BlockPos portalArrival = level == null || returnPortal == null
                ? null
                : NativeDungeonEntryService.findReturnPortalArrival(level, returnPortal);
        if (portalArrival != null) {
            return portalArrival;
        }
        NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
        return entrance == null
                ? origin(player).offset(0, 0, 4)
                : entrance.anchor().relative(
                        entrance.outward(),
                        BRIDGE_DISTANCE - 2);
    }

    /**
     * Turns the player to face against the portal's outward direction. With no saved portal it
     * falls back to yaw 0.
     */
    static float arrivalYaw(ServerPlayer player) {
        NativeDungeonEntryService.NativeReturnPortal returnPortal = savedReturnPortal(player);
        return returnPortal == null ? 0.0F : returnPortal.outward().getOpposite().toYRot();
    }

    /**
     * The defeat exit portal takes priority once it exists. Then comes the saved return portal,
     * then the old position 14 blocks out from the entrance, and finally 4 blocks along -Z from
     * the origin.
     */
    static BlockPos returnPortal(ServerPlayer player) {
        NativeDungeonEntryService.NativeReturnPortal defeatExit = savedDefeatExitPortal(player);
        if (defeatExit != null) {
            return defeatExit.anchor();
        }
        NativeDungeonEntryService.NativeReturnPortal portal = savedReturnPortal(player);
        NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
        return portal != null
                ? portal.anchor()
                : entrance == null
                ? origin(player).offset(0, 0, -4)
                : entrance.anchor().relative(
                        entrance.outward(),
                        LEGACY_RETURN_PORTAL_DISTANCE);
    }

    /**
     * Cell origin for the party's slot: slot 3 gives (1536, 64, 0). Without the instance level it
     * falls back to slot 0.
     */
    static BlockPos origin(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        int slot = level == null
                ? 0
                : AshenArenaData.get(level).slotFor(PartyContext.partyId(player));
        return new BlockPos(slot * CELL_SPACING, BASE_Y, 0);
    }

    /**
     * Tears down the party's cell state. In the level it cancels any build, removes bosses, clears
     * the saved entry fixtures and resets saved data, before the anchors needed for clearing are
     * lost. The in-memory queue, retry and notice entries are cleared even when the instance level
     * is missing.
     */
    static void reset(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level != null) {
            cancelBuild(level, PartyContext.partyId(player));
            discardBossesInCell(level, player, "instance reset");
            NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
            NativeDungeonEntryService.NativeReturnPortal returnPortal = savedReturnPortal(player);
            clearLegacy(level, entrance, returnPortal);
            AshenArenaData.get(level).reset(PartyContext.partyId(player));
        }
        PENDING.remove(PartyContext.partyId(player));
        RETRY_AFTER.remove(PartyContext.partyId(player));
        FAILURE_NOTIFIED.remove(PartyContext.partyId(player));
        PEACEFUL_NOTIFIED.remove(PartyContext.partyId(player));
        MISSING_ALTAR_SINCE.remove(PartyContext.partyId(player));
    }

    static @Nullable ServerLevel instanceLevel(ServerPlayer player) {
        return player.getServer().getLevel(INSTANCE_DIMENSION);
    }

    /**
     * Returns an entrance only when both the anchor and the direction are saved, so a half-saved
     * record counts as missing.
     */
    private static @Nullable NativeDungeonEntryService.NativeEntrance savedEntrance(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return null;
        }
        AshenArenaData data = AshenArenaData.get(level);
        BlockPos anchor = data.entrance(PartyContext.partyId(player));
        Direction outward = data.entranceOutward(PartyContext.partyId(player));
        return anchor == null || outward == null
                ? null
                : new NativeDungeonEntryService.NativeEntrance(anchor, outward);
    }

    private static @Nullable NativeDungeonEntryService.NativeReturnPortal savedReturnPortal(
            ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return null;
        }
        AshenArenaData data = AshenArenaData.get(level);
        BlockPos anchor = data.returnPortal(PartyContext.partyId(player));
        Direction outward = data.returnOutward(PartyContext.partyId(player));
        return anchor == null || outward == null
                ? null
                : new NativeDungeonEntryService.NativeReturnPortal(anchor, outward);
    }

    private static @Nullable NativeDungeonEntryService.NativeReturnPortal savedDefeatExitPortal(
            ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return null;
        }
        AshenArenaData data = AshenArenaData.get(level);
        BlockPos anchor = data.defeatExitPortal(PartyContext.partyId(player));
        Direction outward = data.defeatExitOutward(PartyContext.partyId(player));
        return anchor == null || outward == null
                ? null
                : new NativeDungeonEntryService.NativeReturnPortal(anchor, outward);
    }

    /**
     * Hands the defeat exit portal to ActTwoBossDefeatPortalService, passing the saved position if
     * there is one, limited to the party's cell bounds.
     */
    private static boolean ensureDefeatExitPortal(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return false;
        }
        return ActTwoBossDefeatPortalService.ensure(
                player,
                INSTANCE_DIMENSION,
                cellBounds(origin(player)),
                AshenArenaStage.BOSS_QUEST,
                savedDefeatExitPortal(player),
                MegaCataclysmContent.ASHEN_RIFT.get(),
                ENTRY_THEME);
    }

    /**
     * First tries to register the saved return portal as the quest's RETURN endpoint. If that
     * fails, it rebuilds the entry and registers again only when the rebuilt entry passes
     * validation. Returns false without changes for an unready cell or missing anchors.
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
                level,
                entrance,
                portal,
                MegaCataclysmContent.ASHEN_RIFT.get(),
                ENTRY_THEME,
                BRIDGE_DISTANCE);
        return NativeDungeonEntryService.validateBuiltEntry(
                level,
                entrance,
                BRIDGE_DISTANCE,
                portal,
                MegaCataclysmContent.ASHEN_RIFT.get())
                && registerReturnEndpoint(player, portal);
    }

    /**
     * Reports the portal to QuestPortalEndpointService with the rift block's registry id and its
     * anchor in the instance dimension. The returned flag decides whether ensureBaseReturnEndpoint
     * rebuilds.
     */
    private static boolean registerReturnEndpoint(
            ServerPlayer player,
            NativeDungeonEntryService.NativeReturnPortal portal) {
        return QuestPortalEndpointService.materialized(
                player,
                AshenArenaStage.BOSS_QUEST,
                PortalEndpointRole.RETURN,
                BuiltInRegistries.BLOCK.getKey(MegaCataclysmContent.ASHEN_RIFT.get()),
                new QuestTarget(
                        INSTANCE_DIMENSION.location(),
                        portal.anchor().getX(),
                        portal.anchor().getY(),
                        portal.anchor().getZ()));
    }

    private static BlockPos structurePosition(BlockPos origin) {
        return origin.offset(0, 0, STRUCTURE_OFFSET_Z);
    }

    /**
     * Cell area used for boss lookups, ownership and resident preservation: 224 blocks either side
     * of the origin on X, Y from 0 to 255, and Z from 128 behind to 288 ahead of the origin.
     * Origin (512, 64, 0) gives X 288..736 and Z -128..288.
     */
    static AABB cellBounds(BlockPos origin) {
        return new AABB(
                origin.getX() - 224, 0.0, origin.getZ() - 128,
                origin.getX() + 224, 255.0, origin.getZ() + 288);
    }

    /**
     * Matches by entity type registry key against the spec's boss id, so any entity of that type
     * counts, wherever it came from.
     */
    private static boolean isIgnis(LivingEntity entity) {
        return DUNGEON_SPEC.bossEntityId().equals(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * Builds one expected-block entry for the entrance check. The offsets are lateral, vertical
     * and inward from the entrance anchor, in the entrance's own frame.
     */
    private static NativeDungeonSpec.NativeBlockSignature signature(
            int lateral,
            int vertical,
            int inward,
            String blockId) {
        return new NativeDungeonSpec.NativeBlockSignature(
                lateral,
                vertical,
                inward,
                ResourceLocation.parse(blockId));
    }

    /**
     * Carries a build between ticks: the generated structure, its placement session, and the
     * anchors already rotated into world space. finishBuild then checks against exactly the
     * positions startBuild computed.
     */
    private record BuildPreparation(
            NativeStructurePlacement.GeneratedStructure generated,
            NativeStructurePlacement.PlacementSession placement,
            Rotation rotation,
            NativeDungeonEntryService.NativeEntrance entrance,
            BlockPos altar,
            BlockPos routeCheckpoint,
            BlockPos rewardAnchor,
            NativeDungeonEntryService.NativeReturnPortal returnPortal) {}
}
