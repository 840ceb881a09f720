/*
 * Builds and runs one boss-dungeon instance per party. Each party gets its own cell along the X
 * axis of a shared dimension, and a native template structure is generated there, placed over many
 * server ticks, checked and then recorded. ensure puts a party into the pending queue. Each tick
 * call then moves one queued party one step through structure placement, building and checking the
 * entry fixtures, and waiting for the spawned entities to settle. In-memory maps keyed by party id
 * hold that progress and the retry budget. The persistent InstanceData holds the slot, layout
 * version and world anchors that later boss, portal and arrival queries read.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestMarkerText;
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * One runtime serves one Spec. Every map and set below is keyed by PartyContext.partyId, even
 * where a variable is called playerId, so all members of a party share one preparation, one cell
 * and one retry budget.
 */
final class NativeTemplateBossInstanceRuntime {
    /**
     * Result of one settlement check in tick: WAITING puts the party back in the queue, READY
     * leads to finishPreparation, and FAILED closes the placement session and counts as a failed
     * preparation.
     */
    private enum SettlementStatus {
        WAITING,
        READY,
        FAILED
    }

    /**
     * A failed preparation is retried once automatically after a delay.
     * A second failure blocks further attempts until the instance is reset.
     */
    private static final int RETRY_DELAY_TICKS = 200;
    /**
     * Settlement deadline, counted from the tick on which finishBuild succeeded. At 20 ticks per
     * second this gives the spawned entities one second to reach their expected counts.
     */
    private static final int ENTITY_SETTLE_TIMEOUT_TICKS = 20;
    /**
     * failPreparation compares the running failure count against this value. With 1, the first
     * failure schedules a retry RETRY_DELAY_TICKS later and the second failure blocks the party.
     */
    private static final int MAX_AUTOMATIC_RETRIES = 1;

    /**
     * Chooses between the dry and flooded checks for the entrance, the route and the built entry.
     * FLOODED also skips the return-portal approach audit and measures the arrival route to the
     * block just outside the entrance.
     */
    enum EntranceMode {
        DRY,
        FLOODED
    }

    /** Immutable, data-like boundary between fixed runtime state and one dungeon. */
    record Spec(ResourceKey<Level> dimension, String dataFileId, int layoutVersion, int cellSpacing, int baseY,
                int structureOffsetZ, int bridgeDistance, int routeMaximumNodes,
                int expectedPieceCount, NativeStructurePlacement.GenerationEnvelope generationEnvelope,
                NativeDungeonSpec dungeon,
                ResourceLocation bossQuest, double bossScale, Predicate<LivingEntity> bossPreparation,
                Supplier<Block> portalBlock, NativeDungeonEntryService.EntryTheme entryTheme, BlockPos rewardAnchorLocal,
                @Nullable BlockPos activationAnchorLocal,
                Set<ResourceLocation> ownedStructureEntityIds, Map<ResourceLocation, Integer> expectedEntityCounts,
                List<EntityCountGroup> expectedEntityGroups, EntranceMode entranceMode,
                String logName, String displayName, String displayNameAccusative, String bossDisplayName, String readyMessage) {
        /**
         * Rejects a spec whose entity contracts do not split the owned entity ids exactly. Each
         * owned id must appear either in expectedEntityCounts or in exactly one group, and no id
         * may appear twice. For example, counts {a:2} with one group {b,c} gives declared {a,b,c},
         * so the owned ids must be exactly {a,b,c}. A group that also lists a throws.
         */
        Spec {
            Objects.requireNonNull(generationEnvelope);
            Objects.requireNonNull(bossPreparation);
            ActTwoQuestBossScalePolicy.validate(bossScale);
            // A boss activation that needs a native block has no meaning without a local position
            // to check that block at, so this fails when the spec is constructed rather than
            // during a build.
            if (dungeon.bossActivation().requiresNativeBlock() && activationAnchorLocal == null) {
                throw new IllegalArgumentException("Native ritual runtime requires an activation block anchor");
            }
            // The collections are copied into immutable ones here, so later changes to the
            // caller's collections cannot change a spec already in use. The copies also reject
            // null elements.
            ownedStructureEntityIds = Set.copyOf(ownedStructureEntityIds);
            expectedEntityCounts = Map.copyOf(expectedEntityCounts);
            expectedEntityGroups = List.copyOf(expectedEntityGroups);
            Objects.requireNonNull(entranceMode);
            // Starts from the exact-count keys, then adds each group's ids. add returns false when
            // an id is already declared, either by the exact counts or by an earlier group.
            // Duplicates inside a single group cannot reach this point, because EntityCountGroup
            // already copied its ids into a set.
            Set<ResourceLocation> declared = new java.util.LinkedHashSet<>(expectedEntityCounts.keySet());
            for (EntityCountGroup group : expectedEntityGroups) {
                for (ResourceLocation id : group.entityIds()) {
                    if (!declared.add(id)) {
                        throw new IllegalArgumentException("Entity ids may belong to only one count contract");
                    }
                }
            }
            if (!ownedStructureEntityIds.equals(declared)) {
                throw new IllegalArgumentException("Owned entity ids must exactly match entity count contracts");
            }
        }
    }

    /** A set of entity ids whose combined count must match one expected total. */
    record EntityCountGroup(Set<ResourceLocation> entityIds, int expectedTotal) {
        /**
         * expectedTotal may be zero, which requires that none of the listed ids is present in the
         * cell. An empty id set is rejected because it could never be counted.
         */
        EntityCountGroup {
            entityIds = Set.copyOf(entityIds);
            if (entityIds.isEmpty() || expectedTotal < 0) {
                throw new IllegalArgumentException("Entity count group must be non-empty and non-negative");
            }
        }
    }

    private final Spec spec;
    /**
     * FIFO queue of parties that still need a preparation step. tick takes only the head, and
     * re-adding an id after removing it moves it to the tail, so parties take turns. The set type
     * holds each party at most once.
     */
    private final Set<UUID> pending = new LinkedHashSet<>();
    /**
     * Server tick before which ensure will not queue the party again after a failure. A missing
     * entry means no wait.
     */
    private final Map<UUID, Integer> retryAfter = new HashMap<>();
    /**
     * Parties whose structure is generated and being placed, from startBuild until placement
     * completes.
     */
    private final Map<UUID, BuildPreparation> builds = new HashMap<>();
    /**
     * Parties whose blocks and entry fixtures have passed their checks and which now wait for the
     * spawned entities to match their counts.
     */
    private final Map<UUID, EntitySettlement> entitySettlements = new HashMap<>();
    /**
     * Failures since the last successful preparation or reset. It is cleared in finishPreparation
     * and reset.
     */
    private final Map<UUID, Integer> failureAttempts = new HashMap<>();
    /**
     * Parties that used up their automatic retry. ensure does nothing for them until
     * finishPreparation or reset removes them.
     */
    private final Set<UUID> blockedPreparations = new LinkedHashSet<>();
    /**
     * Makes sure the "failed, retrying" message is shown only once per streak of failures.
     */
    private final Set<UUID> failureNotified = new LinkedHashSet<>();
    /**
     * Limits the Peaceful-difficulty notice to once, until a boss is found or the encounter
     * finishes.
     */
    private final Set<UUID> peacefulNotified = new LinkedHashSet<>();
    /**
     * Entity UUIDs that have already passed spec.bossPreparation. The set lives only in memory, so
     * after resetRuntime or a restart the preparation runs again for the same boss.
     */
    private final Set<UUID> preparedBosses = new LinkedHashSet<>();

    NativeTemplateBossInstanceRuntime(Spec spec) {
        this.spec = spec;
    }

    /**
     * Clears only the in-memory progress. The persistent InstanceData is kept, so instances
     * already at the current layout version stay ready.
     */
    void resetRuntime() {
        pending.clear();
        retryAfter.clear();
        builds.clear();
        entitySettlements.clear();
        failureAttempts.clear();
        blockedPreparations.clear();
        failureNotified.clear();
        peacefulNotified.clear();
        preparedBosses.clear();
    }

    /**
     * Entry point for each player. A blocked party gets nothing. A ready party gets its exit or
     * return portal kept in place. Any other party gets a slot and joins the queue once its retry
     * wait has passed.
     */
    void ensure(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null || blockedPreparations.contains(PartyContext.partyId(player))) {
            return;
        }
        if (isReady(player)) {
            if (ActTwoQuestRuntimeState.isCombatFinished(player, spec.bossQuest())) {
                ensureDefeatExitPortal(player);
            } else {
                ensureBaseReturnEndpoint(player);
            }
            return;
        }

        // Called for its side effect: it allocates the party's persistent slot, so origin() gives
        // a stable cell before anything is generated.
        data(level).slotFor(PartyContext.partyId(player));
        // The default of 0 lets a party with no pending retry join the queue at once. For example,
        // a failure at tick 1000 sets retryAfter to 1200, so calls at tick 1100 skip the queue and
        // calls from tick 1200 on join it.
        if (player.getServer().getTickCount() >= retryAfter.getOrDefault(PartyContext.partyId(player), 0)) {
            pending.add(PartyContext.partyId(player));
        }
    }

    boolean isReady(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        // A missing entry reads as version 0, so an unbuilt party is never ready while
        // spec.layoutVersion is positive. Raising spec.layoutVersion makes every saved instance
        // build again on its next ensure.
        return level != null && data(level).layoutVersion(PartyContext.partyId(player)) >= spec.layoutVersion();
    }

    Component preparationMessage(ServerPlayer player) {
        // A blocked party takes priority, then a retry countdown, then the plain "preparing"
        // message.
        if (blockedPreparations.contains(PartyContext.partyId(player))) {
            return Component.translatable("message.megacataclysm.instance.validation_stopped",
                    QuestMarkerText.resolve(spec.displayName()));
        }
        int now = player.getServer().getTickCount();
        // Defaulting to now makes the countdown branch below false when no retry is scheduled.
        int retry = retryAfter.getOrDefault(PartyContext.partyId(player), now);
        if (retry > now) {
            // Turns remaining ticks into whole seconds, rounding up. With 21 ticks left,
            // (21+19)/20 = 2 seconds. With 1 tick left, (1+19)/20 = 1.
            int seconds = Math.max(1, (retry - now + 19) / 20);
            return Component.translatable("message.megacataclysm.instance.validation_retry",
                    QuestMarkerText.resolve(spec.displayName()), seconds);
        }
        return Component.translatable("message.megacataclysm.instance.preparing",
                QuestMarkerText.resolve(spec.displayName()));
    }

    /**
     * Advances at most one party per call through a fixed order of phases: settle the entities if
     * a settlement exists, otherwise start a build, wait for the chunk preload, place one time
     * slice, and on completion check the build. Each path that should continue puts the id back in
     * the queue. Failed or cancelled paths leave it out, and ensure puts it back later.
     */
    void tick(MinecraftServer server) {
        if (pending.isEmpty()) {
            return;
        }

        // The head is removed before any check, so each early return below drops the party unless
        // that path adds it back.
        Iterator<UUID> iterator = pending.iterator();
        UUID playerId = iterator.next();
        iterator.remove();
        // If the instance dimension is not loaded, the party is simply left out of the queue.
        // ensure also returns early without a level, so it stays out until the dimension exists.
        ServerLevel level = server.getLevel(spec.dimension());
        if (level == null) {
            return;
        }
        // Any online member of the party can drive the work, because all state is keyed by the
        // party. With no member online, the in-progress sessions are cancelled.
        ServerPlayer player = PartyContext.onlineMembers(server).stream()
                .filter(member -> PartyContext.partyId(member).equals(playerId))
                .findFirst()
                .orElse(null);
        if (player == null) {
            cancelPreparation(level, playerId);
            return;
        }
        // The party already reached the current layout, so any leftover build or settlement
        // session is cancelled instead of running again.
        if (data(level).layoutVersion(playerId) >= spec.layoutVersion()) {
            cancelPreparation(level, playerId);
            return;
        }

        // The settlement phase is checked first. A party has either a build or a settlement, never
        // both, because builds drops its entry before finishBuild creates the settlement.
        EntitySettlement settlement = entitySettlements.get(playerId);
        if (settlement != null) {
            SettlementStatus status = validateEntitySettlement(level, player, settlement, server.getTickCount());
            if (status == SettlementStatus.WAITING) {
                pending.add(playerId);
                return;
            }
            entitySettlements.remove(playerId);
            if (status == SettlementStatus.FAILED) {
                // The settlement owns the placement session from the build, so the session is
                // closed through finishTimeSlicedPlacement before the failure is counted.
                NativeStructurePlacement.finishTimeSlicedPlacement(level, settlement.placement());
                failPreparation(server, player);
                return;
            }
            finishPreparation(level, player, settlement);
            return;
        }

        BuildPreparation build = builds.get(playerId);
        if (build == null) {
            // Starting a build needs a claim on the shared authored-location work budget. Without
            // one, the party waits in the queue and tries again on a later tick.
            if (!AuthoredLocationWorkBudget.tryClaim(server, workBudgetOwner())) {
                pending.add(playerId);
                return;
            }
            build = startBuild(level, player);
            // startBuild returns null for every generation or layout-check failure, and nothing is
            // stored in builds in that case.
            if (build == null) {
                failPreparation(server, player);
                return;
            }
            builds.put(playerId, build);
            pending.add(playerId);
            return;
        }
        // Placement does not begin until the asynchronous chunk preload started in startBuild
        // reports ready.
        if (!NativeStructurePlacement.isPreloadReady(build.placement())) {
            pending.add(playerId);
            return;
        }

        // Each placement slice needs its own budget claim, so one claim allows one placement step.
        if (!AuthoredLocationWorkBudget.tryClaim(server, workBudgetOwner())) {
            pending.add(playerId);
            return;
        }
        NativeStructurePlacement.PlacementProgress progress;
        try {
            // The hook ignores its argument, and each call discards the party's owned structure
            // entities in the cell, labelled as a native replacement.
            progress = NativeStructurePlacement.advanceTimeSlicedPlacement(level, build.placement(),
                    ignored -> discardOwnedStructureEntities(level, player, "native replacement"));
        } catch (RuntimeException exception) {
            // A placement exception cancels the session and drops the build. The failure then goes
            // through the usual retry path.
            cancelBuild(level, playerId);
            MegaCataclysm.LOGGER.error("Could not place native {} for {} at {}",
                    spec.logName(), player.getGameProfile().getName(), build.generated().bounds(), exception);
            failPreparation(server, player);
            return;
        }

        if (progress != NativeStructurePlacement.PlacementProgress.COMPLETE) {
            pending.add(playerId);
            return;
        }

        // The build entry is removed before finishBuild. From here the session belongs either to
        // the new settlement (success) or is closed below (failure), never to both.
        builds.remove(playerId);
        MegaCataclysm.LOGGER.info("Placed {} across {} chunks for {} in time slices: {} ms measured work; max server slice {} ms",
                spec.logName(), build.placement().chunkCount(), player.getGameProfile().getName(),
                build.placement().totalPlacementMillis(), build.placement().maximumPlacementStepMillis());
        boolean buildFinished;
        try {
            buildFinished = finishBuild(level, player, build);
        } catch (RuntimeException exception) {
            NativeStructurePlacement.finishTimeSlicedPlacement(level, build.placement());
            MegaCataclysm.LOGGER.error("Could not validate native {} for {} after placement",
                    spec.logName(), player.getGameProfile().getName(), exception);
            failPreparation(server, player);
            return;
        }
        // finishBuild returns false after logging a broken layout contract. The session still has
        // to be closed here.
        if (!buildFinished) {
            NativeStructurePlacement.finishTimeSlicedPlacement(level, build.placement());
            failPreparation(server, player);
            return;
        }

        // Putting the party back in the queue lets the settlement phase run on a later tick.
        // validateAfterTick is the next tick, so the first count check cannot happen in this call.
        pending.add(playerId);
    }

    private String workBudgetOwner() {
        // The owner string includes the spec's data file id, so each dungeon type claims budget
        // under its own name.
        return "megacataclysm-native:" + spec.dataFileId();
    }

    private void cancelBuild(ServerLevel level, UUID playerId) {
        BuildPreparation build = builds.remove(playerId);
        if (build != null) {
            NativeStructurePlacement.cancelTimeSlicedPlacement(level, build.placement());
        }
    }

    /**
     * Cancels whichever of the two phases the party is in. At most one of them is present.
     */
    private void cancelPreparation(ServerLevel level, UUID playerId) {
        cancelBuild(level, playerId);
        EntitySettlement settlement = entitySettlements.remove(playerId);
        if (settlement != null) {
            NativeStructurePlacement.cancelTimeSlicedPlacement(level, settlement.placement());
        }
    }

    /**
     * Counts the failure and either schedules one automatic retry or blocks the party. The party
     * is not added back to the queue here; a later ensure adds it after the wait.
     */
    private void failPreparation(MinecraftServer server, ServerPlayer player) {
        UUID playerId = PartyContext.partyId(player);
        // merge starts the count at 1 and then adds 1. First failure: 1 ≤ 1, so retry at now + 200
        // ticks and announce 200 / 20 = 10 seconds. Second failure: 2 > 1, so the party is
        // blocked.
        int failures = failureAttempts.merge(playerId, 1, Integer::sum);
        if (failures <= MAX_AUTOMATIC_RETRIES) {
            retryAfter.put(playerId, server.getTickCount() + RETRY_DELAY_TICKS);
            if (failureNotified.add(playerId)) {
                player.displayClientMessage(Component.translatable("message.megacataclysm.instance.failed_retry",
                        QuestMarkerText.resolve(spec.displayName()), RETRY_DELAY_TICKS / 20), false);
            }
            return;
        }

        // With the retry time removed, preparationMessage shows the "stopped" text rather than a
        // countdown.
        retryAfter.remove(playerId);
        blockedPreparations.add(playerId);
        player.displayClientMessage(Component.translatable("message.megacataclysm.instance.failed_stopped",
                QuestMarkerText.resolve(spec.displayName())), false);
    }

    /**
     * Finishes a settlement that passed its checks. The steps run in order: record the entity
     * positions while the session is still open, close the session, clear the failure state,
     * persist the anchors and then the layout version (which makes isReady true), register the
     * return endpoint, and finally move the player in.
     */
    private void finishPreparation(ServerLevel level, ServerPlayer player, EntitySettlement settlement) {
        UUID playerId = PartyContext.partyId(player);
        // Positions are measured relative to the entrance anchor, so when several entities share
        // an id, the one nearest the entrance is stored.
        Map<ResourceLocation, BlockPos> settledEntityAnchors = observedEntityAnchors(level, player, settlement.entrance().anchor());
        NativeStructurePlacement.finishTimeSlicedPlacement(level, settlement.placement());
        retryAfter.remove(playerId);
        failureNotified.remove(playerId);
        failureAttempts.remove(playerId);
        blockedPreparations.remove(playerId);
        data(level).setEntityAnchors(playerId, settledEntityAnchors);
        data(level).setLayoutVersion(playerId, spec.layoutVersion());
        registerEndpoint(player, settlement.returnPortal(), PortalEndpointRole.RETURN);
        // Only the member chosen by tick is moved, and only if that member is already in the
        // instance dimension. The half-block offsets centre the player on the arrival block.
        if (player.serverLevel() == level) {
            BlockPos arrival = arrival(player);
            player.teleportTo(arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5);
            player.resetFallDistance();
        }
        player.displayClientMessage(QuestMarkerText.resolve(spec.readyMessage()), false);
        MegaCataclysm.LOGGER.info("Prepared {} for {}: {} native pieces, entrance {} facing {}, return portal {}, boss anchor {}, rotation {}",
                spec.logName(), player.getGameProfile().getName(), spec.expectedPieceCount(), settlement.entrance().anchor(), settlement.entrance().outward(),
                settlement.returnPortal().anchor(), settlement.bossAnchor(), settlement.rotation());
    }

    /**
     * For each owned entity id, finds the living entity of that type in the cell that is nearest
     * to the centre of the reference block. Ids with no living entity are left out of the returned
     * immutable map.
     */
    private Map<ResourceLocation, BlockPos> observedEntityAnchors(ServerLevel level, ServerPlayer player, BlockPos reference) {
        Map<ResourceLocation, BlockPos> anchors = new LinkedHashMap<>();
        for (ResourceLocation entityId : spec.ownedStructureEntityIds()) {
            level.getEntitiesOfClass(LivingEntity.class, cellBounds(origin(player)),
                            entity -> entity.isAlive() && entityId.equals(entityType(entity))).stream()
                    .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(reference.getX() + 0.5D, reference.getY() + 0.5D, reference.getZ() + 0.5D)))
                    .ifPresent(entity -> anchors.put(entityId, entity.blockPosition().immutable()));
        }
        return Map.copyOf(anchors);
    }

    @Nullable
    private BuildPreparation startBuild(ServerLevel level, ServerPlayer player) {
        NativeDungeonEntryService.NativeEntrance previousEntrance = savedEntrance(player);
        NativeDungeonEntryService.NativeReturnPortal previousPortal = savedReturnPortal(player);
        // Old fixtures are cleared only when both the saved entrance and the saved return portal
        // exist.
        clearBuiltEntry(level, previousEntrance, previousPortal);
        discardOwnedStructureEntities(level, player, "instance placement");

        NativeStructurePlacement.GeneratedStructure generated;
        try {
            generated = NativeStructurePlacement.generateAtAuthoredBase(level, spec.dungeon().structureId(),
                    structurePosition(origin(player)), spec.dungeon().authoredBounds(), spec.generationEnvelope());
        } catch (RuntimeException exception) {
            MegaCataclysm.LOGGER.error("Could not generate native {} for {}",
                    spec.logName(), player.getGameProfile().getName(), exception);
            return null;
        }
        // The piece count must match exactly. With expectedPieceCount 12, a generated start with
        // 11 or 13 pieces is rejected.
        if (generated == null || generated.start().getPieces().size() != spec.expectedPieceCount()) {
            MegaCataclysm.LOGGER.error("Native {} did not provide its exact {}-piece layout for {}",
                    spec.logName(), spec.expectedPieceCount(), player.getGameProfile().getName());
            return null;
        }

        Rotation rotation;
        BlockPos base;
        List<StructurePiece> pieces = generated.start().getPieces();
        StructurePiece firstPiece = pieces.get(0);
        // For a pool element, the start piece's own position is the base. For a single template,
        // the base is the generated base moved by the dungeon's rotation pivot offset.
        if (firstPiece instanceof PoolElementStructurePiece startPiece) {
            rotation = startPiece.getRotation();
            base = startPiece.getPosition();
        } else if (firstPiece instanceof TemplateStructurePiece templatePiece) {
            rotation = templatePiece.getRotation();
            base = generated.base().offset(spec.dungeon().rotationPivotOffset());
        } else {
            MegaCataclysm.LOGGER.error("Native {} start piece has unsupported type {}",
                    spec.logName(), firstPiece.getClass().getName());
            return null;
        }
        List<BoundingBox> pieceBounds = pieces.stream().map(StructurePiece::getBoundingBox).toList();
        // Every local anchor goes through the same base and rotation, and outward directions are
        // turned by the rotation as well. For example, NORTH under CLOCKWISE_90 becomes EAST.
        NativeDungeonEntryService.NativeEntrance entrance = new NativeDungeonEntryService.NativeEntrance(
                NativeStructurePlacement.transform(base, spec.dungeon().entrance().localAnchor(), rotation),
                rotation.rotate(spec.dungeon().entrance().outward()));
        BlockPos bossAnchor = NativeStructurePlacement.transform(base, spec.dungeon().nativeBossAnchorLocal(), rotation);
        BlockPos checkpoint = NativeStructurePlacement.transform(base, spec.dungeon().routeCheckpointLocal(), rotation);
        BlockPos rewardAnchor = NativeStructurePlacement.transform(base, spec.rewardAnchorLocal(), rotation);
        @Nullable BlockPos activationAnchor = spec.activationAnchorLocal() == null ? null
                : NativeStructurePlacement.transform(base, spec.activationAnchorLocal(), rotation);
        NativeDungeonEntryService.NativeReturnPortal returnPortal = new NativeDungeonEntryService.NativeReturnPortal(
                NativeStructurePlacement.transform(base, spec.dungeon().returnPortal().localAnchor(), rotation),
                rotation.rotate(spec.dungeon().returnPortal().outward()));
        // Rejects the layout before any blocks are placed if an anchor leaves the structure or if
        // the structure or the entry fixtures leave the player's cell.
        if (!validateInstanceEnvelope(player, generated.bounds(), entrance, bossAnchor, checkpoint, rewardAnchor, activationAnchor, returnPortal)) {
            MegaCataclysm.LOGGER.error("{} anchors or entry fixtures escape their authored structure/cell: bounds={}, entrance={}, boss={}, checkpoint={}, reward={}, activation={}, portal={}, cell={}",
                    spec.logName(), generated.bounds(), entrance, bossAnchor, checkpoint, rewardAnchor, activationAnchor, returnPortal, cellBounds(origin(player)));
            return null;
        }

        NativeStructurePlacement.PlacementSession placement;
        try {
            // Begins the chunk preload that tick polls through isPreloadReady before placing any
            // blocks.
            placement = NativeStructurePlacement.beginTimeSlicedPlacement(level, generated);
        } catch (RuntimeException exception) {
            MegaCataclysm.LOGGER.error("Could not start native {} chunk preload for {} at {}",
                    spec.logName(), player.getGameProfile().getName(), generated.bounds(), exception);
            return null;
        }
        MegaCataclysm.LOGGER.info("Started asynchronous preload of {} chunks for native {} owned by {}",
                placement.chunkCount(), spec.logName(), player.getGameProfile().getName());
        return new BuildPreparation(generated, placement, pieceBounds, rotation, base, entrance,
                bossAnchor, checkpoint, rewardAnchor, activationAnchor, returnPortal);
    }

    /**
     * Checks the placed structure in two stages. First it checks the native contract (entrance,
     * route to the checkpoint, activation block) and the entry plan. Then it builds the entry
     * fixtures and checks them again along with the route from the portal arrival point. On
     * success it persists the anchors and opens an EntitySettlement. The layout version is written
     * only later, in finishPreparation.
     */
    private boolean finishBuild(ServerLevel level, ServerPlayer player, BuildPreparation preparation) {
        NativeStructurePlacement.GeneratedStructure generated = preparation.generated();
        List<BoundingBox> pieceBounds = preparation.pieceBounds();
        Rotation rotation = preparation.rotation();
        BlockPos base = preparation.base();
        NativeDungeonEntryService.NativeEntrance entrance = preparation.entrance();
        BlockPos bossAnchor = preparation.bossAnchor();
        BlockPos checkpoint = preparation.checkpoint();
        BlockPos rewardAnchor = preparation.rewardAnchor();
        @Nullable BlockPos activationAnchor = preparation.activationAnchor();
        NativeDungeonEntryService.NativeReturnPortal returnPortal = preparation.returnPortal();
        boolean flooded = spec.entranceMode() == EntranceMode.FLOODED;
        // Flooded entrances use the aquatic audit across the individual piece bounds. Dry
        // entrances use the walking route across the whole structure bounds.
        boolean entranceValid = flooded
                ? NativeDungeonEntryService.validateFloodedNativeEntrance(level, entrance, spec.dungeon().entrance())
                : NativeDungeonEntryService.validateNativeEntrance(level, entrance, spec.dungeon().entrance());
        NativeDungeonEntryService.AquaticRouteAudit aquaticRoute =
                flooded ? NativeDungeonEntryService.auditAquaticRoute(level, pieceBounds, entrance.anchor(), checkpoint, spec.routeMaximumNodes()) : null;
        boolean routeValid = flooded
                ? aquaticRoute.reached()
                : NativeDungeonEntryService.validateNativeRoute(level, generated.bounds(), entrance, checkpoint, spec.routeMaximumNodes());
        // The activation block is compared by registry id. A spec without an activation anchor
        // always passes this check.
        boolean activationValid = activationAnchor == null || BuiltInRegistries.BLOCK.getKey(level.getBlockState(activationAnchor).getBlock())
                .equals(spec.dungeon().nativeActivationBlock());
        ResourceLocation actualActivationBlock = activationAnchor == null ? null
                : BuiltInRegistries.BLOCK.getKey(level.getBlockState(activationAnchor).getBlock());
        if (!entranceValid || !routeValid || !activationValid) {
            MegaCataclysm.LOGGER.error("{} native contract failed: entranceValid={}, routeValid={}, aquaticRoute={}, activationValid={}, base={}, entrance={}, facing={}, checkpoint={}, boss={}, activation={}, actualActivationBlock={}, bounds={}",
                    spec.logName(), entranceValid, routeValid, aquaticRoute, activationValid, base, entrance.anchor(), entrance.outward(), checkpoint, bossAnchor, activationAnchor,
                    actualActivationBlock, generated.bounds());
            return false;
        }

        // The portal-placement check applies only to ENTRY_PLATFORM portals. The approach audit
        // runs only for dry dungeons whose portal is not on the entry platform, because for those
        // the route from the portal to the checkpoint goes through the structure.
        boolean entryPlatformPortal = spec.dungeon().returnPortal().placement() == NativeDungeonSpec.ReturnPortalPlacement.ENTRY_PLATFORM;
        boolean planValid = NativeDungeonEntryService.validateEntryPlan(entrance, spec.bridgeDistance(), returnPortal);
        boolean portalPlacementValid = !entryPlatformPortal
                || NativeDungeonEntryService.validateEntryPlatformPortal(entrance, spec.bridgeDistance(), returnPortal);
        NativeDungeonEntryService.ReturnPortalApproachAudit portalApproach = flooded || entryPlatformPortal ? null
                : NativeDungeonEntryService.validateReturnPortalApproach(level, generated.bounds(), returnPortal, checkpoint, spec.routeMaximumNodes());
        // portalApproach is null exactly when flooded or entryPlatformPortal is true, and those
        // cases stop the condition before valid() is called.
        if (!planValid || !portalPlacementValid || (!flooded && !entryPlatformPortal && !portalApproach.valid())) {
            MegaCataclysm.LOGGER.error("{} entry fixtures rejected: planValid={}, portalPlacementValid={}, portalApproach={}, entrance={}, portal={}, bounds={}",
                    spec.logName(), planValid, portalPlacementValid, portalApproach, entrance, returnPortal, generated.bounds());
            return false;
        }

        // From here on the world holds the entry fixtures, so every later failure in this method
        // removes them again.
        NativeDungeonEntryService.buildEntry(level, entrance, returnPortal, spec.portalBlock().get(),
                spec.entryTheme(), spec.bridgeDistance());
        boolean entryValid = flooded
                ? NativeDungeonEntryService.validateBuiltFloodedEntry(level, entrance, spec.bridgeDistance(), returnPortal, spec.portalBlock().get())
                : NativeDungeonEntryService.validateBuiltEntry(level, entrance, spec.bridgeDistance(), returnPortal, spec.portalBlock().get());
        NativeDungeonEntryService.AquaticRouteAudit builtAquaticRoute =
                flooded ? NativeDungeonEntryService.auditAquaticRoute(level, pieceBounds, entrance.anchor(), checkpoint, spec.routeMaximumNodes()) : null;
        boolean builtRouteValid = flooded
                ? builtAquaticRoute.reached()
                : NativeDungeonEntryService.validateNativeRoute(level, generated.bounds(), entrance, checkpoint, spec.routeMaximumNodes());
        // The arrival route is searched in bounds widened by the platform and portal when the
        // route runs over built fixtures outside the structure. The route ends at the block just
        // outside the entrance when flooded, or at the interior checkpoint otherwise.
        BlockPos portalArrival = NativeDungeonEntryService.findReturnPortalArrival(level, returnPortal);
        NativeDungeonEntryService.WalkableRouteAudit arrivalRoute = portalArrival == null ? null
                : NativeDungeonEntryService.auditWalkableRoute(level,
                flooded || entryPlatformPortal ? entryFixtureBounds(generated.bounds(), entrance, returnPortal) : generated.bounds(),
                portalArrival, flooded ? entrance.anchor().relative(entrance.outward()) : checkpoint, spec.routeMaximumNodes());
        if (!entryValid || !builtRouteValid || arrivalRoute == null || !arrivalRoute.reached()) {
            // Only the entry fixtures are cleared here. The placement session is closed by the
            // caller.
            NativeDungeonEntryService.clearBuiltEntry(level, entrance, spec.bridgeDistance(), returnPortal);
            MegaCataclysm.LOGGER.error("{} built contract failed: entryValid={}, routeValid={}, aquaticRoute={}, arrivalRoute={}, entrance={}, portal={}, arrival={}, bounds={}",
                    spec.logName(), entryValid, builtRouteValid, builtAquaticRoute, arrivalRoute, entrance, returnPortal, portalArrival, generated.bounds());
            return false;
        }

        // Anchors are saved now so the settlement phase and later queries can read them, while
        // isReady stays false until finishPreparation writes the layout version.
        data(level).setAnchors(PartyContext.partyId(player), bossAnchor, rewardAnchor, entrance.anchor(), entrance.outward(),
                returnPortal.anchor(), returnPortal.outward(), base, rotation);
        int currentTick = level.getServer().getTickCount();
        // Example: finishing on tick 5000 gives the first count check at 5001 and a failure
        // deadline at 5020.
        entitySettlements.put(PartyContext.partyId(player), new EntitySettlement(
                currentTick + 1, currentTick + ENTITY_SETTLE_TIMEOUT_TICKS, preparation.placement(), entrance, returnPortal,
                bossAnchor, rotation));
        return true;
    }

    /**
     * Three groups of checks: every anchor must lie in the structure bounds (the return portal
     * only when it is placed in the native interior), the structure must lie in the cell, and the
     * entry platform and portal frame footprints must lie in the cell.
     */
    private boolean validateInstanceEnvelope(ServerPlayer player, BoundingBox structure,
                                             NativeDungeonEntryService.NativeEntrance entrance, BlockPos bossAnchor, BlockPos checkpoint,
                                             BlockPos rewardAnchor, @Nullable BlockPos activationAnchor,
                                             NativeDungeonEntryService.NativeReturnPortal returnPortal) {
        // && binds tighter than ||, so the activation and portal clauses each apply only under
        // their own condition.
        if (!contains(structure, entrance.anchor()) || !contains(structure, bossAnchor)
                || !contains(structure, checkpoint) || !contains(structure, rewardAnchor)
                || activationAnchor != null && !contains(structure, activationAnchor)
                || spec.dungeon().returnPortal().placement() == NativeDungeonSpec.ReturnPortalPlacement.NATIVE_INTERIOR
                && !contains(structure, returnPortal.anchor())) {
            return false;
        }
        // The structure, the entry platform and the return portal must all fit inside the player's cell.
        AABB cell = cellBounds(origin(player));
        if (!contains(cell, structure)) {
            return false;
        }
        // The platform footprint runs 10 blocks across (lateral -4 to 5) and 9 blocks deep (-4 to
        // 4) around the platform centre, which is bridgeDistance blocks out from the entrance.
        // Each column is checked from one block below the feet to four blocks above.
        Direction bridgeSide = entrance.outward().getClockWise();
        BlockPos platform = entrance.anchor().relative(entrance.outward(), spec.bridgeDistance());
        for (int lateral = -4; lateral <= 5; lateral++) {
            for (int depth = -4; depth <= 4; depth++) {
                BlockPos feet = platform.relative(bridgeSide, lateral).relative(entrance.outward(), depth);
                if (!contains(cell, feet.below()) || !contains(cell, feet.above(4))) {
                    return false;
                }
            }
        }
        Direction portalSide = returnPortal.outward().getClockWise();
        // The portal frame is checked 4 blocks wide (lateral -1 to 2), from one block below the
        // anchor to three blocks above.
        for (int lateral = -1; lateral <= 2; lateral++) {
            if (!contains(cell, returnPortal.anchor().relative(portalSide, lateral).below())
                    || !contains(cell, returnPortal.anchor().relative(portalSide, lateral).above(3))) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(BoundingBox bounds, BlockPos position) {
        // Inclusive integer test on every axis. A position on the box's last block row counts as
        // inside.
        return position.getX() >= bounds.minX() && position.getX() <= bounds.maxX()
                && position.getY() >= bounds.minY() && position.getY() <= bounds.maxY()
                && position.getZ() >= bounds.minZ() && position.getZ() <= bounds.maxZ();
    }

    private static boolean contains(AABB outer, BoundingBox inner) {
        // Tests the centres of the minimum and maximum corner blocks. The cell is an axis-aligned
        // box, so containing both corner centres means every block centre of the inner box is
        // contained too.
        return outer.contains(inner.minX() + 0.5D, inner.minY() + 0.5D, inner.minZ() + 0.5D)
                && outer.contains(inner.maxX() + 0.5D, inner.maxY() + 0.5D, inner.maxZ() + 0.5D);
    }

    private static boolean contains(AABB bounds, BlockPos position) {
        return bounds.contains(position.getCenter());
    }

    /**
     * Returns the structure bounds widened to cover the entry platform and portal frame. This is
     * the search region for the arrival route when that route crosses built fixtures.
     */
    private BoundingBox entryFixtureBounds(BoundingBox structure, NativeDungeonEntryService.NativeEntrance entrance,
                                           NativeDungeonEntryService.NativeReturnPortal returnPortal) {
        // encapsulate grows this box in place, so a new box is built first and the structure
        // bounds passed in stay unchanged.
        BoundingBox result = new BoundingBox(structure.minX(), structure.minY(), structure.minZ(),
                structure.maxX(), structure.maxY(), structure.maxZ());
        Direction side = entrance.outward().getClockWise();
        BlockPos platform = entrance.anchor().relative(entrance.outward(), spec.bridgeDistance());
        // One block wider on every side than the footprint in validateInstanceEnvelope (lateral -5
        // to 6, depth -5 to 5), so the route search has room around the platform edge.
        for (int lateral = -5; lateral <= 6; lateral++) {
            for (int depth = -5; depth <= 5; depth++) {
                BlockPos feet = platform.relative(side, lateral).relative(entrance.outward(), depth);
                result.encapsulate(feet.below());
                result.encapsulate(feet.above(4));
            }
        }
        Direction portalSide = returnPortal.outward().getClockWise();
        for (int lateral = -1; lateral <= 2; lateral++) {
            result.encapsulate(returnPortal.anchor().relative(portalSide, lateral).below());
            result.encapsulate(returnPortal.anchor().relative(portalSide, lateral).above(3));
        }
        return result;
    }

    private static boolean requiresBossAtPlacement(NativeDungeonSpec.BossActivation activation) {
        // These three activation modes count on the template itself to spawn the boss, so
        // settlement must find one before it can succeed.
        return activation == NativeDungeonSpec.BossActivation.TEMPLATE_OWNED
                || activation == NativeDungeonSpec.BossActivation.TEMPLATE_OWNED_PLAYER_ITEM
                || activation == NativeDungeonSpec.BossActivation.TEMPLATE_WITH_OWNED_FALLBACK;
    }

    private SettlementStatus validateEntitySettlement(ServerLevel level, ServerPlayer player, EntitySettlement settlement, int currentTick) {
        // The check is held off until validateAfterTick, so it does not run on the tick the build
        // finished.
        if (currentTick < settlement.validateAfterTick()) {
            return SettlementStatus.WAITING;
        }
        boolean deadlineReached = currentTick >= settlement.deadlineTick();
        // On Peaceful the count contract is not checked at all. Otherwise a mismatch waits until
        // the deadline and becomes a failure there. Only the deadline check logs the mismatch.
        if (level.getDifficulty() != Difficulty.PEACEFUL && !validateNativeEntityCounts(level, player, deadlineReached)) {
            return deadlineReached ? SettlementStatus.FAILED : SettlementStatus.WAITING;
        }
        // Duplicate bosses are discarded before preparation, so only the single remaining boss is
        // prepared and made persistent.
        LivingEntity boss = canonicalizeBosses(level, player);
        if (boss != null) {
            if (!prepareBoss(boss)) {
                MegaCataclysm.LOGGER.error("Could not prepare native {} boss {} for combat", spec.logName(), boss.getUUID());
                return SettlementStatus.FAILED;
            }
            // Keep the prepared boss from despawning.
            if (boss instanceof Mob mob) {
                mob.setPersistenceRequired();
            }
        }
        // Outside Peaceful, activation modes that need a template-spawned boss keep waiting until
        // the deadline and then fail if no boss is present.
        if (level.getDifficulty() != Difficulty.PEACEFUL
                && requiresBossAtPlacement(spec.dungeon().bossActivation()) && boss == null) {
            if (deadlineReached) {
                MegaCataclysm.LOGGER.error("{} settled without its native boss for {}",
                        spec.logName(), player.getGameProfile().getName());
                return SettlementStatus.FAILED;
            }
            return SettlementStatus.WAITING;
        }
        // Reached only when every check passed. The cell's residents are handed to the population
        // policy before READY is returned.
        DungeonPopulationPolicy.preserveResidents(level, cellBounds(origin(player)));
        return SettlementStatus.READY;
    }

    /**
     * Counts every entity in the cell whose type is an owned id. It then checks each exact count,
     * each group's sum, and that every counted id belongs to a contract. The &= steps keep
     * evaluating after the first mismatch so the log shows the full state. Example: exact {a:2},
     * group {b,c} with total 3. Counts a=2, b=1, c=2 pass. Counts a=2, b=1, c=1 fail because the
     * group sums to 2.
     */
    private boolean validateNativeEntityCounts(ServerLevel level, ServerPlayer player, boolean logFailure) {
        Map<ResourceLocation, Integer> actual = new HashMap<>();
        for (Entity entity : level.getEntities((Entity) null, cellBounds(origin(player)),
                entity -> spec.ownedStructureEntityIds().contains(entityType(entity)))) {
            actual.merge(entityType(entity), 1, Integer::sum);
        }
        boolean valid = true;
        Set<ResourceLocation> accounted = new java.util.LinkedHashSet<>();
        for (Map.Entry<ResourceLocation, Integer> expected : spec.expectedEntityCounts().entrySet()) {
            accounted.add(expected.getKey());
            valid &= actual.getOrDefault(expected.getKey(), 0).equals(expected.getValue());
        }
        for (EntityCountGroup group : spec.expectedEntityGroups()) {
            int total = group.entityIds().stream().mapToInt(id -> actual.getOrDefault(id, 0)).sum();
            accounted.addAll(group.entityIds());
            valid &= total == group.expectedTotal();
        }
        valid &= actual.keySet().stream().allMatch(accounted::contains);
        if (!valid && logFailure) {
            MegaCataclysm.LOGGER.error("{} native entity composition drifted: actual={}, expected={}",
                    spec.logName(), actual, Map.of("exact", spec.expectedEntityCounts(), "groups", spec.expectedEntityGroups()));
        }
        return valid;
    }

    /**
     * Decides whether a boss entity may join the level. Entities from other dimensions and
     * entities of other types are always allowed. A boss inside an active owner's cell is allowed
     * unless a different bound boss is still alive there, and it is prepared, claimed and made
     * persistent on the way in.
     */
    boolean onNativeBossJoin(ServerLevel level, LivingEntity boss) {
        if (!level.dimension().equals(spec.dimension()) || !isBoss(boss)) {
            return true;
        }
        ServerPlayer owner = ownerFor(level, boss.blockPosition(), true);
        if (owner == null) {
            // Without an active owner, reject the boss only in a cell whose encounter is already finished.
            return ownerFor(level, boss.blockPosition(), false) == null;
        }
        UUID bound = QuestProgress.targetEntityUuid(owner, spec.bossQuest()).orElse(null);
        // A different bound UUID rejects the newcomer only while the bound boss is still alive in
        // the cell. Otherwise the newcomer replaces it through claimBoss.
        if (bound != null && !bound.equals(boss.getUUID())) {
            LivingEntity existing = bossesInCell(level, owner).stream()
                    .filter(entity -> bound.equals(entity.getUUID()) && entity.isAlive())
                    .findFirst()
                    .orElse(null);
            if (existing != null) {
                MegaCataclysm.LOGGER.warn("Rejected duplicate {} {} for {} because {} is already bound",
                        spec.logName(), boss.getUUID(), owner.getGameProfile().getName(), bound);
                return false;
            }
        }
        if (!prepareBoss(boss)) {
            MegaCataclysm.LOGGER.error("Rejected unprepared native {} boss {} for {}",
                    spec.logName(), boss.getUUID(), owner.getGameProfile().getName());
            return false;
        }
        claimBoss(owner, boss);
        if (boss instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        return true;
    }

    /** Binds the boss to the player whose encounter is still active in its cell. */
    @Nullable
    ServerPlayer captureDefeatOwner(LivingEntity boss) {
        // Only an owner whose field encounter is still active is returned. The claim also
        // refreshes that owner's reward anchor.
        if (!(boss.level() instanceof ServerLevel level)
                || !level.dimension().equals(spec.dimension()) || !isBoss(boss)) {
            return null;
        }
        ServerPlayer owner = ownerFor(level, boss.blockPosition(), true);
        if (owner != null) {
            claimBoss(owner, boss);
        }
        return owner;
    }

    /** Creates or reuses this instance's defeat exit portal and records its position. */
    boolean installDefeatExitPortal(ServerPlayer owner,
                                    ActTwoBossDefeatPortalService.PendingDefeatExit pending) {
        // The callback saves the installed portal under the owner's party. returnPortal and reset
        // read that saved record later.
        return ActTwoBossDefeatPortalService.install(owner, pending, spec.dimension(), cellBounds(origin(owner)),
                savedDefeatExitPortal(owner), spec.bossQuest(), spec.portalBlock().get(), spec.entryTheme(),
                portal -> data(owner.serverLevel()).setDefeatExitPortal(PartyContext.partyId(owner), portal.anchor(), portal.outward()),
                spec.logName(), spec.bossDisplayName());
    }

    @Nullable
    ServerPlayer activeQuestOwnerForBoss(ServerLevel level, LivingEntity boss, ResourceLocation activeQuest) {
        if (!level.dimension().equals(spec.dimension()) || !isBoss(boss)) {
            return null;
        }
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (QuestProgress.status(player, activeQuest) != QuestStatus.ACTIVE
                    || data(level).bossAnchor(PartyContext.partyId(player)) == null
                    || !cellBounds(origin(player)).contains(boss.position())) {
                continue;
            }
            return player;
        }
        return null;
    }

    @Nullable
    ServerPlayer activeQuestOwnerForEntityInCell(ServerLevel level, Entity entity, ResourceLocation activeQuest) {
        if (!level.dimension().equals(spec.dimension())) {
            return null;
        }
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (QuestProgress.status(player, activeQuest) == QuestStatus.ACTIVE
                    && data(level).bossAnchor(PartyContext.partyId(player)) != null
                    && cellBounds(origin(player)).contains(entity.position())) {
                return player;
            }
        }
        return null;
    }

    /** Whether a living boss remains inside the player's cell. */
    boolean hasLivingBoss(ServerPlayer player) {
        // The cell comes from origin, so asking for a party with no slot yet allocates one.
        ServerLevel level = instanceLevel(player);
        return level != null && !bossesInCell(level, player).isEmpty();
    }

    List<LivingEntity> livingEntitiesInCell(ServerPlayer player, ResourceLocation entityId) {
        // Uses origin and may therefore allocate a slot, unlike livingEntitiesInAllocatedCell
        // below.
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return List.of();
        }
        return level.getEntitiesOfClass(LivingEntity.class, cellBounds(origin(player)),
                entity -> entity.isAlive() && entityId.equals(entityType(entity)));
    }

    /** Looks only in an already allocated cell, so no new slot is allocated. */
    List<LivingEntity> livingEntitiesInAllocatedCell(ServerPlayer player, ResourceLocation entityId) {
        ServerLevel level = instanceLevel(player);
        BlockPos existingOrigin = existingOrigin(player);
        if (level == null || existingOrigin == null) {
            return List.of();
        }
        return level.getEntitiesOfClass(LivingEntity.class, cellBounds(existingOrigin),
                entity -> entity.isAlive() && entityId.equals(entityType(entity)));
    }

    /** Claims the entity as the quest's boss unless it is already owned by that quest. */
    void claimEntityForQuest(ServerPlayer player, ResourceLocation questId, LivingEntity entity) {
        if (!QuestTargetingService.isOwnedQuestBoss(player, questId, entity)) {
            QuestTargetingService.claimExternallySummonedQuestBoss(player, questId, entity);
        }
    }

    /**
     * Keeps the boss link up to date on each call. A finished encounter gets its exit portal and
     * has any remaining bosses removed. An unfinished one keeps its base return endpoint
     * registered. While the field encounter is active and the player is in a ready instance, the
     * single canonical boss is prepared and claimed, or the player gets a Peaceful notice once.
     */
    void bindBossIfReady(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return;
        }

        QuestProgress.status(player, spec.bossQuest());
        // After combat ends, leftover bosses are discarded and the Peaceful notice is allowed to
        // show again in a later encounter.
        if (ActTwoQuestRuntimeState.isCombatFinished(player, spec.bossQuest())) {
            ensureDefeatExitPortal(player);
            discardBossesInCell(level, player, "completed encounter");
            peacefulNotified.remove(PartyContext.partyId(player));
            return;
        }
        // While the encounter is not finished, keep the base return portal registered.
        ensureBaseReturnEndpoint(player);
        // Boss binding happens only while the field encounter is active, the player is inside the
        // instance dimension and the layout is ready.
        if (!ActTwoQuestRuntimeState.isFieldActive(player, spec.bossQuest()) || player.serverLevel() != level || !isReady(player)) {
            return;
        }
        setRewardAnchor(player);
        LivingEntity boss = canonicalizeBosses(level, player);
        if (boss != null) {
            if (!prepareBoss(boss)) {
                MegaCataclysm.LOGGER.error("Could not prepare native {} boss {} for combat",
                        spec.logName(), boss.getUUID());
                return;
            }
            claimBoss(player, boss);
            peacefulNotified.remove(PartyContext.partyId(player));
        } else if (level.getDifficulty() == Difficulty.PEACEFUL
                && peacefulNotified.add(PartyContext.partyId(player))) {
            player.displayClientMessage(Component.translatable("message.megacataclysm.instance.peaceful", QuestMarkerText.resolve(spec.bossDisplayName())), false);
        }
    }

    /** Runs the boss preparation once per boss and applies the boss scale on every call. */
    private boolean prepareBoss(LivingEntity boss) {
        // A boss prepared before only has its scale applied again, so the one-time preparation
        // predicate is not run twice on the same entity. If the predicate or the scale step fails,
        // the UUID is not recorded, so a later call tries the full preparation again.
        if (preparedBosses.contains(boss.getUUID())) {
            return ActTwoQuestBossScalePolicy.apply(boss, spec.bossScale());
        }
        if (!spec.bossPreparation().test(boss) || !ActTwoQuestBossScalePolicy.apply(boss, spec.bossScale())) {
            return false;
        }
        preparedBosses.add(boss.getUUID());
        return true;
    }

    /**
     * Reclaims the boss whenever it is not owned by the quest or its UUID differs from the bound
     * target. A missing bound UUID also leads to a claim, because equals(null) is false.
     */
    private void claimBoss(ServerPlayer player, LivingEntity boss) {
        setRewardAnchor(player);
        UUID bound = QuestProgress.targetEntityUuid(player, spec.bossQuest()).orElse(null);
        if (!QuestTargetingService.isOwnedQuestBoss(player, spec.bossQuest(), boss)
                || !boss.getUUID().equals(bound)) {
            QuestTargetingService.claimExternallySummonedQuestBoss(player, spec.bossQuest(), boss);
        }
    }

    /**
     * Does nothing when no reward anchor is saved yet, for example before the first successful
     * build.
     */
    private void setRewardAnchor(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        BlockPos reward = level == null ? null : data(level).rewardAnchor(PartyContext.partyId(player));
        if (reward != null) {
            QuestProgress.setHuntAnchor(player, spec.bossQuest(), new QuestTarget(
                    spec.dimension().location(), reward.getX(), reward.getY(), reward.getZ()));
        }
    }

    @Nullable
    private ServerPlayer ownerFor(ServerLevel level, BlockPos position, boolean activeOnly) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            boolean matchingState = activeOnly
                    ? ActTwoQuestRuntimeState.isFieldActive(player, spec.bossQuest())
                    : ActTwoQuestRuntimeState.isCombatFinished(player, spec.bossQuest());
            if (!matchingState || data(level).bossAnchor(PartyContext.partyId(player)) == null
                    || !cellBounds(origin(player)).contains(position.getCenter())) {
                continue;
            }
            return player;
        }
        return null;
    }

    @Nullable
    private LivingEntity canonicalizeBosses(ServerLevel level, ServerPlayer player) {
        List<LivingEntity> bosses = bossesInCell(level, player);
        BlockPos anchor = data(level).bossAnchor(PartyContext.partyId(player));
        UUID bound = QuestProgress.targetEntityUuid(player, spec.bossQuest()).orElse(null);
        LivingEntity canonical = bound == null ? null : bosses.stream()
                .filter(boss -> bound.equals(boss.getUUID()))
                .findFirst()
                .orElse(null);
        if (canonical == null && anchor != null) {
            canonical = bosses.stream()
                    .min(Comparator.comparingDouble((LivingEntity boss) -> anchor.distSqr(boss.blockPosition()))
                            .thenComparing(Entity::getUUID))
                    .orElse(null);
        }

        // Counts discards only for the warning. The canonical boss is compared by reference, so it
        // is never discarded.
        int removed = 0;
        for (LivingEntity boss : bosses) {
            if (boss != canonical) {
                boss.discard();
                removed++;
            }
        }
        if (removed > 0) {
            MegaCataclysm.LOGGER.warn("Removed {} duplicate {} bosses from cell owned by {}",
                    removed, spec.logName(), player.getGameProfile().getName());
        }
        return canonical;
    }

    private List<LivingEntity> bossesInCell(ServerLevel level, ServerPlayer player) {
        // Only living entities of the spec's boss type count, and the cell comes from origin, so
        // the call can allocate a slot.
        return level.getEntitiesOfClass(LivingEntity.class, cellBounds(origin(player)),
                entity -> entity.isAlive() && isBoss(entity));
    }

    private void discardBossesInCell(ServerLevel level, ServerPlayer player, String reason) {
        List<LivingEntity> bosses = bossesInCell(level, player);
        bosses.forEach(Entity::discard);
        if (!bosses.isEmpty()) {
            MegaCataclysm.LOGGER.info("Removed {} {} bosses from cell owned by {} after {}",
                    bosses.size(), spec.logName(), player.getGameProfile().getName(), reason);
        }
    }

    private void discardOwnedStructureEntities(ServerLevel level, ServerPlayer player, String reason) {
        // Unlike the boss helpers, this has no alive filter and matches every owned structure
        // entity type in the cell.
        List<Entity> entities = level.getEntities((Entity) null, cellBounds(origin(player)),
                entity -> spec.ownedStructureEntityIds().contains(entityType(entity)));
        entities.forEach(Entity::discard);
        if (!entities.isEmpty()) {
            MegaCataclysm.LOGGER.info("Removed {} owned {} structure entities before {}",
                    entities.size(), spec.logName(), reason);
        }
    }

    /**
     * Falls back to the cell's structure position when no boss anchor is saved, so quest markers
     * still point into the party's cell before the first build.
     */
    QuestTarget bossAnchor(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        BlockPos saved = level == null ? null : data(level).bossAnchor(PartyContext.partyId(player));
        BlockPos position = saved == null ? structurePosition(origin(player)) : saved;
        return new QuestTarget(spec.dimension().location(), position.getX(), position.getY(), position.getZ());
    }

    /** Returns the saved boss anchor, or null when none has been saved. */
    @Nullable
    QuestTarget bossAnchorIfAllocated(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        BlockPos saved = level == null ? null : data(level).bossAnchor(PartyContext.partyId(player));
        return saved == null ? null : new QuestTarget(spec.dimension().location(), saved.getX(), saved.getY(), saved.getZ());
    }

    /** Returns the position of the given entity recorded when the build settled. */
    @Nullable
    QuestTarget observedEntityAnchor(ServerPlayer player, ResourceLocation entityId) {
        ServerLevel level = instanceLevel(player);
        BlockPos saved = level == null ? null : data(level).entityAnchor(PartyContext.partyId(player), entityId);
        return saved == null ? null : new QuestTarget(spec.dimension().location(), saved.getX(), saved.getY(), saved.getZ());
    }

    /** Convert a package-authored local anchor through this player's allocated rotation. */
    QuestTarget authoredAnchor(ServerPlayer player, BlockPos localAnchor) {
        BlockPos position = authoredPosition(player, localAnchor);
        return new QuestTarget(spec.dimension().location(), position.getX(), position.getY(), position.getZ());
    }

    /**
     * When the base or rotation is missing, or the saved rotation name is not a valid one,
     * localAnchor is ignored and the cell's structure position is returned.
     */
    BlockPos authoredPosition(ServerPlayer player, BlockPos localAnchor) {
        ServerLevel level = instanceLevel(player);
        BlockPos base = level == null ? null : data(level).base(PartyContext.partyId(player));
        Rotation rotation = level == null ? null : data(level).rotation(PartyContext.partyId(player));
        return base == null || rotation == null
                ? structurePosition(origin(player))
                : NativeStructurePlacement.transform(base, localAnchor, rotation);
    }

    /** Ensures the defeat exit portal once the encounter is finished. */
    boolean ensureDefeatExitPortal(ServerPlayer player) {
        // Returns false when the instance is not ready or combat is not finished. Otherwise it
        // returns the defeat portal service's result.
        ServerLevel level = instanceLevel(player);
        if (level == null || !isReady(player)
                || !ActTwoQuestRuntimeState.isCombatFinished(player, spec.bossQuest())) {
            return false;
        }
        return ActTwoBossDefeatPortalService.ensure(player, spec.dimension(), cellBounds(origin(player)),
                spec.bossQuest(), savedDefeatExitPortal(player), spec.portalBlock().get(), spec.entryTheme());
    }

    /**
     * Registers the return portal endpoint, rebuilding the entry and
     * validating it when the registration does not succeed.
     */
    private boolean ensureBaseReturnEndpoint(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
        NativeDungeonEntryService.NativeReturnPortal portal = savedReturnPortal(player);
        if (level == null || entrance == null || portal == null || !isReady(player)) {
            return false;
        }
        // Registration is tried first. The entry is rebuilt and checked only when registration
        // fails, and the endpoint is registered again only if the rebuilt entry passes its check.
        if (registerEndpoint(player, portal, PortalEndpointRole.RETURN)) {
            return true;
        }
        NativeDungeonEntryService.buildEntry(level, entrance, portal, spec.portalBlock().get(),
                spec.entryTheme(), spec.bridgeDistance());
        boolean valid = spec.entranceMode() == EntranceMode.FLOODED
                ? NativeDungeonEntryService.validateBuiltFloodedEntry(level, entrance, spec.bridgeDistance(), portal, spec.portalBlock().get())
                : NativeDungeonEntryService.validateBuiltEntry(level, entrance, spec.bridgeDistance(), portal, spec.portalBlock().get());
        return valid && registerEndpoint(player, portal, PortalEndpointRole.RETURN);
    }

    private boolean registerEndpoint(ServerPlayer player, NativeDungeonEntryService.NativeReturnPortal portal,
                                     PortalEndpointRole role) {
        // The endpoint is registered with the portal block's registry id and the portal anchor's
        // position in the instance dimension.
        return QuestPortalEndpointService.materialized(player, spec.bossQuest(), role,
                BuiltInRegistries.BLOCK.getKey(spec.portalBlock().get()),
                new QuestTarget(spec.dimension().location(), portal.anchor().getX(), portal.anchor().getY(), portal.anchor().getZ()));
    }

    /**
     * Picks where a player lands: the arrival point the entry service finds at the return portal,
     * otherwise bridgeDistance - 2 blocks out from the entrance, otherwise 4 blocks along +Z from
     * the cell origin. For example, with bridgeDistance 8 the fallback is 6 blocks out from the
     * entrance.
     */
    BlockPos arrival(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        NativeDungeonEntryService.NativeReturnPortal portal = savedReturnPortal(player);
        BlockPos portalArrival = level != null && portal != null
                ? NativeDungeonEntryService.findReturnPortalArrival(level, portal) : null;
        if (portalArrival != null) {
            return portalArrival;
        }
        NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
        return entrance == null
                ? origin(player).offset(0, 0, 4)
                : entrance.anchor().relative(entrance.outward(), spec.bridgeDistance() - 2);
    }

    float arrivalYaw(ServerPlayer player) {
        NativeDungeonEntryService.NativeEntrance entrance = savedEntrance(player);
        // Faces the player back toward the entrance. With outward NORTH, the opposite is SOUTH,
        // which is yaw 0.
        return entrance == null ? 0.0F : entrance.outward().getOpposite().toYRot();
    }

    BlockPos returnPortal(ServerPlayer player) {
        // A saved defeat exit portal takes priority over the base return portal.
        NativeDungeonEntryService.NativeReturnPortal defeatExit = savedDefeatExitPortal(player);
        if (defeatExit != null) {
            return defeatExit.anchor();
        }
        NativeDungeonEntryService.NativeReturnPortal portal = savedReturnPortal(player);
        return portal == null ? origin(player).offset(0, 0, -4) : portal.anchor();
    }

    BlockPos origin(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        // The slot is allocated on first use. With no level, slot 0 is used and nothing is
        // allocated. Example: slot 3 with cellSpacing 1024 gives an origin at x 3072, at baseY and
        // z 0.
        int slot = level == null ? 0 : data(level).slotFor(PartyContext.partyId(player));
        return new BlockPos(slot * spec.cellSpacing(), spec.baseY(), 0);
    }

    /** Query an already-allocated instance without allocating a new slot. */
    @Nullable
    private BlockPos existingOrigin(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        Integer slot = level == null ? null : data(level).existingSlot(PartyContext.partyId(player));
        // Uses the same origin formula as origin, but returns null when the party has no saved
        // slot.
        return slot == null ? null : new BlockPos(slot * spec.cellSpacing(), spec.baseY(), 0);
    }

    /**
     * Cancels any in-progress preparation, removes the owned entities and all built portals and
     * fixtures from the world, then resets the saved entry and clears the party's retry and notice
     * state. The reset saved data gives the party a new slot, so the next build uses a fresh cell.
     */
    void reset(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level != null) {
            cancelPreparation(level, PartyContext.partyId(player));
            discardOwnedStructureEntities(level, player, "instance reset");
            clearBuiltEntry(level, savedEntrance(player), savedReturnPortal(player));
            NativeDungeonEntryService.NativeReturnPortal defeatExit = savedDefeatExitPortal(player);
            if (defeatExit != null) {
                NativeDungeonEntryService.dismantleStandaloneReturnPortal(level, defeatExit, spec.portalBlock().get(),
                        spec.entryTheme().platformFloor(), spec.entryTheme().portalFrame());
            }
            data(level).reset(PartyContext.partyId(player));
        }
        pending.remove(PartyContext.partyId(player));
        retryAfter.remove(PartyContext.partyId(player));
        failureAttempts.remove(PartyContext.partyId(player));
        blockedPreparations.remove(PartyContext.partyId(player));
        failureNotified.remove(PartyContext.partyId(player));
        peacefulNotified.remove(PartyContext.partyId(player));
    }

    @Nullable
    ServerLevel instanceLevel(ServerPlayer player) {
        return player.getServer().getLevel(spec.dimension());
    }

    /**
     * Carries the generated structure, placement session and world-space anchors that startBuild
     * computed to finishBuild, which runs many ticks later. Nothing has to be derived twice.
     */
    private record BuildPreparation(
            NativeStructurePlacement.GeneratedStructure generated,
            NativeStructurePlacement.PlacementSession placement,
            List<BoundingBox> pieceBounds,
            Rotation rotation,
            BlockPos base,
            NativeDungeonEntryService.NativeEntrance entrance,
            BlockPos bossAnchor,
            BlockPos checkpoint,
            BlockPos rewardAnchor,
            @Nullable BlockPos activationAnchor,
            NativeDungeonEntryService.NativeReturnPortal returnPortal) {
        BuildPreparation {
            pieceBounds = List.copyOf(pieceBounds);
        }
    }

    /**
     * validateAfterTick and deadlineTick bound the settlement checks. The other fields are what
     * finishPreparation needs to close the session, register the portal and log.
     */
    private record EntitySettlement(int validateAfterTick, int deadlineTick,
                                    NativeStructurePlacement.PlacementSession placement,
                                    NativeDungeonEntryService.NativeEntrance entrance,
                                    NativeDungeonEntryService.NativeReturnPortal returnPortal,
                                    BlockPos bossAnchor, Rotation rotation) {
    }

    /**
     * Returns null unless both the saved anchor and its saved direction are present.
     */
    @Nullable
    private NativeDungeonEntryService.NativeEntrance savedEntrance(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return null;
        }
        InstanceData data = data(level);
        BlockPos anchor = data.entrance(PartyContext.partyId(player));
        Direction outward = data.entranceOutward(PartyContext.partyId(player));
        return anchor == null || outward == null ? null : new NativeDungeonEntryService.NativeEntrance(anchor, outward);
    }

    @Nullable
    private NativeDungeonEntryService.NativeReturnPortal savedReturnPortal(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return null;
        }
        InstanceData data = data(level);
        BlockPos anchor = data.returnPortal(PartyContext.partyId(player));
        Direction outward = data.returnOutward(PartyContext.partyId(player));
        return anchor == null || outward == null ? null : new NativeDungeonEntryService.NativeReturnPortal(anchor, outward);
    }

    @Nullable
    private NativeDungeonEntryService.NativeReturnPortal savedDefeatExitPortal(ServerPlayer player) {
        ServerLevel level = instanceLevel(player);
        if (level == null) {
            return null;
        }
        InstanceData data = data(level);
        BlockPos anchor = data.defeatExitPortal(PartyContext.partyId(player));
        Direction outward = data.defeatExitOutward(PartyContext.partyId(player));
        return anchor == null || outward == null ? null
                : new NativeDungeonEntryService.NativeReturnPortal(anchor, outward);
    }

    private void clearBuiltEntry(ServerLevel level,
                                 @Nullable NativeDungeonEntryService.NativeEntrance entrance,
                                 @Nullable NativeDungeonEntryService.NativeReturnPortal portal) {
        // Does nothing unless both the entrance and the portal are known, because the entry
        // service clears them together.
        if (entrance != null && portal != null) {
            NativeDungeonEntryService.clearBuiltEntry(level, entrance, spec.bridgeDistance(), portal);
        }
    }

    private BlockPos structurePosition(BlockPos origin) {
        // The structure sits structureOffsetZ blocks along Z from the cell origin.
        return origin.offset(0, 0, spec.structureOffsetZ());
    }

    /**
     * Finds the origin of the nearest cell by rounding X to a multiple of cellSpacing. With
     * spacing 1024, x 1500 gives 1.46, which rounds to 1 and an origin of 1024. x 1600 gives 1.56,
     * which rounds to 2 and an origin of 2048.
     */
    AABB boundsAt(BlockPos position) {
        return cellBounds(new BlockPos((int) Math.round((double) position.getX() / spec.cellSpacing()) * spec.cellSpacing(), spec.baseY(), 0));
    }

    AABB cellBounds(BlockPos origin) {
        // The cell is cellSpacing/2 - 32 blocks to each side of the origin on X, which leaves 64
        // blocks between neighbouring cells. With spacing 1024, half is 480. Y spans -512 to 512.
        // Z runs from 192 blocks before the origin to 256 blocks past the structure offset.
        int half = spec.cellSpacing() / 2 - 32;
        return new AABB(origin.getX() - half, -512.0D, origin.getZ() - 192,
                origin.getX() + half, 512.0D, origin.getZ() + spec.structureOffsetZ() + 256);
    }

    private boolean isBoss(LivingEntity entity) {
        // A boss is matched only by entity type id, so every entity of that type counts.
        return spec.dungeon().bossEntityId().equals(entityType(entity));
    }

    private static ResourceLocation entityType(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
    }

    private InstanceData data(ServerLevel level) {
        // One saved data object per data file id, so different specs keep separate slot counters
        // and entries.
        return InstanceData.get(level, spec.dataFileId());
    }

    /**
     * Persistent per-party instance records. They are stored in the overworld's data storage
     * whatever the instance dimension is. instances maps each lower-case party UUID string to a
     * tag with the slot, layout version, anchor x/y/z triples, 2D direction values, rotation name
     * and entity anchors.
     */
    private static final class InstanceData extends SavedData {
        private static final String NEXT_SLOT = "next_slot";
        private static final String INSTANCES = "instances";
        private static final String SLOT = "slot";
        private static final String LAYOUT = "layout";
        private static final String ENTITY_ANCHORS = "entity_anchors";

        /**
         * Only ever incremented in the code shown, so slots are not reused. Each reset moves a
         * party to a new, higher slot.
         */
        private int nextSlot;
        private final CompoundTag instances;

        private InstanceData() {
            this(0, new CompoundTag());
        }

        private InstanceData(int nextSlot, CompoundTag instances) {
            // A negative stored value is raised to 0.
            this.nextSlot = Math.max(0, nextSlot);
            this.instances = instances;
        }

        static InstanceData get(ServerLevel level, String fileId) {
            // Loads or creates the record on first access. load reads existing data, and the
            // no-argument constructor starts an empty record.
            return level.getServer().overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(InstanceData::new, InstanceData::load), fileId);
        }

        /**
         * Allocates the next slot on first request and marks the data dirty so the allocation is
         * saved.
         */
        int slotFor(UUID playerId) {
            CompoundTag entry = ensureEntry(playerId);
            if (!entry.contains(SLOT)) {
                entry.putInt(SLOT, nextSlot++);
                setDirty();
            }
            return entry.getInt(SLOT);
        }

        int layoutVersion(UUID playerId) {
            CompoundTag entry = entry(playerId);
            // getInt reads a missing LAYOUT key as 0, which is the same as having no entry.
            return entry == null ? 0 : entry.getInt(LAYOUT);
        }

        /**
         * Also allocates a slot if needed. The single setDirty at the end covers both writes.
         */
        void setLayoutVersion(UUID playerId, int version) {
            CompoundTag entry = ensureEntry(playerId);
            if (!entry.contains(SLOT)) {
                entry.putInt(SLOT, nextSlot++);
            }
            entry.putInt(LAYOUT, Math.max(0, version));
            setDirty();
        }

        void setAnchors(UUID playerId, BlockPos boss, BlockPos reward, BlockPos entrance, Direction entranceOutward,
                        BlockPos returnPortal, Direction returnOutward, BlockPos base, Rotation rotation) {
            CompoundTag entry = ensureEntry(playerId);
            if (!entry.contains(SLOT)) {
                entry.putInt(SLOT, nextSlot++);
            }
            put(entry, "boss", boss);
            put(entry, "reward", reward);
            put(entry, "entrance", entrance);
            // Directions are stored by their horizontal index. The same index is read back with
            // from2DDataValue.
            entry.putInt("entrance_outward", entranceOutward.get2DDataValue());
            put(entry, "return", returnPortal);
            entry.putInt("return_outward", returnOutward.get2DDataValue());
            put(entry, "base", base);
            // The rotation is stored by its enum name. rotation() turns an unknown name into null.
            entry.putString("rotation", rotation.name());
            setDirty();
        }

        BlockPos bossAnchor(UUID playerId) {
            return position(entry(playerId), "boss");
        }

        @Nullable
        Integer existingSlot(UUID playerId) {
            return readExistingSlot(instances, playerId);
        }

        /**
         * Replaces the whole entity-anchor sub-tag, so ids missing from the new map are dropped.
         */
        void setEntityAnchors(UUID playerId, Map<ResourceLocation, BlockPos> anchors) {
            CompoundTag entry = ensureEntry(playerId);
            writeEntityAnchors(entry, anchors);
            setDirty();
        }

        @Nullable
        BlockPos entityAnchor(UUID playerId, ResourceLocation entityId) {
            return readEntityAnchor(entry(playerId), entityId);
        }

        BlockPos rewardAnchor(UUID playerId) {
            return position(entry(playerId), "reward");
        }

        BlockPos entrance(UUID playerId) {
            return position(entry(playerId), "entrance");
        }

        Direction entranceOutward(UUID playerId) {
            CompoundTag entry = entry(playerId);
            return entry == null || !entry.contains("entrance_outward") ? null : Direction.from2DDataValue(entry.getInt("entrance_outward"));
        }

        BlockPos returnPortal(UUID playerId) {
            return position(entry(playerId), "return");
        }

        Direction returnOutward(UUID playerId) {
            CompoundTag entry = entry(playerId);
            return entry == null || !entry.contains("return_outward") ? null : Direction.from2DDataValue(entry.getInt("return_outward"));
        }

        /**
         * Unlike setAnchors, this writes no slot. It relies on the entry's existing slot.
         */
        void setDefeatExitPortal(UUID playerId, BlockPos portal, Direction outward) {
            CompoundTag entry = ensureEntry(playerId);
            put(entry, "defeat_exit", portal);
            entry.putInt("defeat_exit_outward", outward.get2DDataValue());
            setDirty();
        }

        BlockPos defeatExitPortal(UUID playerId) {
            return position(entry(playerId), "defeat_exit");
        }

        Direction defeatExitOutward(UUID playerId) {
            CompoundTag entry = entry(playerId);
            return entry == null || !entry.contains("defeat_exit_outward")
                    ? null : Direction.from2DDataValue(entry.getInt("defeat_exit_outward"));
        }

        BlockPos base(UUID playerId) {
            return position(entry(playerId), "base");
        }

        Rotation rotation(UUID playerId) {
            CompoundTag entry = entry(playerId);
            if (entry == null || !entry.contains("rotation")) {
                return null;
            }
            // valueOf throws for a name that is not a Rotation constant. That case is treated like
            // a missing rotation.
            try {
                return Rotation.valueOf(entry.getString("rotation"));
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }

        /**
         * Gives the party a new slot and layout 0, which makes isReady false and sends the next
         * build to a fresh cell. It then removes every anchor triple, direction, rotation and
         * entity anchor.
         */
        void reset(UUID playerId) {
            CompoundTag entry = ensureEntry(playerId);
            entry.putInt(SLOT, nextSlot++);
            entry.putInt(LAYOUT, 0);
            for (String prefix : List.of("boss", "reward", "entrance", "return", "defeat_exit", "base")) {
                entry.remove(prefix + "_x");
                entry.remove(prefix + "_y");
                entry.remove(prefix + "_z");
            }
            entry.remove("entrance_outward");
            entry.remove("return_outward");
            entry.remove("defeat_exit_outward");
            entry.remove("rotation");
            entry.remove("entity_anchors");
            setDirty();
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt(NEXT_SLOT, nextSlot);
            // The tag is copied, so the saved tag does not share its instances compound with the
            // live one.
            tag.put(INSTANCES, instances.copy());
            return tag;
        }

        private static InstanceData load(CompoundTag tag, HolderLookup.Provider registries) {
            // getInt reads a missing next_slot as 0. A missing instances tag becomes an empty
            // record.
            return new InstanceData(tag.getInt(NEXT_SLOT), tag.contains(INSTANCES)
                    ? tag.getCompound(INSTANCES) : new CompoundTag());
        }

        /**
         * Stores a position as three integer keys sharing a prefix, for example boss_x, boss_y and
         * boss_z.
         */
        private static void put(CompoundTag entry, String prefix, BlockPos position) {
            entry.putInt(prefix + "_x", position.getX());
            entry.putInt(prefix + "_y", position.getY());
            entry.putInt(prefix + "_z", position.getZ());
        }

        @Nullable
        private static BlockPos position(@Nullable CompoundTag entry, String prefix) {
            // All three keys must be present, otherwise the position reads as null.
            return entry == null || !entry.contains(prefix + "_x") || !entry.contains(prefix + "_y") || !entry.contains(prefix + "_z")
                    ? null : new BlockPos(entry.getInt(prefix + "_x"), entry.getInt(prefix + "_y"), entry.getInt(prefix + "_z"));
        }

        /**
         * Creates the entry if needed. getCompound returns the tag stored in instances, so edits
         * to the returned tag go straight into the saved data.
         */
        private CompoundTag ensureEntry(UUID playerId) {
            String key = playerId.toString().toLowerCase();
            if (!instances.contains(key)) {
                instances.put(key, new CompoundTag());
            }
            return instances.getCompound(key);
        }

        @Nullable
        private CompoundTag entry(UUID playerId) {
            // Read-only counterpart of ensureEntry. It returns null rather than adding an entry.
            String key = playerId.toString().toLowerCase();
            return instances.contains(key) ? instances.getCompound(key) : null;
        }
    }

    /**
     * Each entity id string maps to the position packed into a single long by BlockPos.asLong.
     */
    static void writeEntityAnchors(CompoundTag entry, Map<ResourceLocation, BlockPos> anchors) {
        CompoundTag encoded = new CompoundTag();
        anchors.forEach((entityId, position) -> encoded.putLong(entityId.toString(), position.asLong()));
        entry.put(InstanceData.ENTITY_ANCHORS, encoded);
    }

    /**
     * Reads the slot without creating anything. It returns null when either the party entry or its
     * slot key is missing.
     */
    @Nullable
    static Integer readExistingSlot(CompoundTag instances, UUID playerId) {
        String key = playerId.toString().toLowerCase();
        if (!instances.contains(key)) {
            return null;
        }
        CompoundTag entry = instances.getCompound(key);
        return entry.contains(InstanceData.SLOT) ? entry.getInt(InstanceData.SLOT) : null;
    }

    @Nullable
    static BlockPos readEntityAnchor(@Nullable CompoundTag entry, ResourceLocation entityId) {
        // Returns null when there is no entry, no entity-anchor sub-tag, or no value for this id.
        // A stored value is unpacked with BlockPos.of.
        if (entry == null || !entry.contains(InstanceData.ENTITY_ANCHORS)) {
            return null;
        }
        CompoundTag encoded = entry.getCompound(InstanceData.ENTITY_ANCHORS);
        String key = entityId.toString();
        return encoded.contains(key) ? BlockPos.of(encoded.getLong(key)) : null;
    }
}
