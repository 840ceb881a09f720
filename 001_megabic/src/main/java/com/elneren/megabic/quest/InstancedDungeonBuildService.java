/*
 * Builds and tracks party-local dungeon interiors in one instance dimension, where each party and
 * type owns a persistent slot on a grid of 256-block cells. ensure queues a Job whenever the
 * stored layout version is below the version expected for the type. Each tick, tick runs one slice
 * of at most one ready job, chosen round-robin, and moves it through planning, chunk preload,
 * time-limited block placement and finalization. The static JOBS map, keyed by party and type, is
 * the state shared across calls. The target helpers turn a slot back into entrance, portal, boss
 * and arrival positions.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.content.DungeonRiftBlock;
import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megabic.world.DungeonDefenders;
import com.elneren.megacore.location.PortalArrivalBoundary;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Builds party-local interior layouts in one explicitly registered dimension.
 */
public final class InstancedDungeonBuildService {
    /**
     * Every lookup of this dimension through server.getLevel may return null, and each caller here
     * then returns null, false or an empty result instead of building.
     */
    public static final ResourceKey<Level> INSTANCE_DIMENSION = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("megabic", "authored_dungeon_instance"));

    /**
     * A stored layout below the expected version is rebuilt; expectedLayoutVersion gives 3 for
     * CITADEL and 2 for every other type.
     */
    private static final int BASE_LAYOUT_VERSION = 2;
    private static final int CITADEL_LAYOUT_VERSION = 3;
    /**
     * Distance between neighbouring instance origins on both axes; slot 1025 sits at column 1, row
     * 1, so its origin is x=256, z=256.
     */
    static final int INSTANCE_SPACING = 256;
    /**
     * Slots per grid row: slot s sits at column s mod 1024 and row s div 1024.
     */
    private static final int INSTANCE_GRID_WIDTH = 1024;
    private static final int INSTANCE_FLOOR_Y = 96;
    /**
     * placeBlocks reads the clock only once every 32 placements, so each slice places at least 32
     * blocks, or all that remain.
     */
    private static final int TIME_CHECK_INTERVAL = 32;
    /**
     * Budget of 8 ms per slice, counted from the start of runSlice.
     */
    private static final long WORK_SLICE_NANOS = 8_000_000L;

    /**
     * Insertion order keeps the tick snapshot stable, so the tick-count offset rotates fairly
     * through the pending jobs.
     */
    private static final Map<JobKey, Job> JOBS = new LinkedHashMap<>();

    private InstancedDungeonBuildService() {
    }

    /**
     * Drops all pending jobs and their preload handles without touching stored layout versions.
     */
    static void reset() {
        JOBS.clear();
    }

    /**
     * Picks the first eligible job starting at index tick mod job count; with 3 jobs on tick 10 it
     * checks indices 1, 2, 0. A job is eligible once its retry tick has passed and, in PRELOAD,
     * once its chunk future is done. A new job's retryAfterTick is 0, so it is eligible at once.
     */
    static void tick(MinecraftServer server) {
        if (JOBS.isEmpty()) {
            return;
        }

        List<Job> snapshot = new ArrayList<>(JOBS.values());
        int offset = Math.floorMod(server.getTickCount(), snapshot.size());
        Job claimedJob = null;
        for (int i = 0; i < snapshot.size(); i++) {
            Job candidate = snapshot.get((offset + i) % snapshot.size());
            boolean retryElapsed = server.getTickCount() >= candidate.retryAfterTick;
            boolean preloadReady = candidate.phase != Phase.PRELOAD
                    || (candidate.preload != null && candidate.preload.future().isDone());
            if (!retryElapsed || !preloadReady) {
                continue;
            }
            claimedJob = candidate;
            break;
        }
        // The shared work budget is asked only after a job is found, so ticks with nothing ready
        // use up no claim.
        if (claimedJob == null || !AuthoredLocationWorkBudget.tryClaim(server)) {
            return;
        }
        ServerLevel instance = server.getLevel(INSTANCE_DIMENSION);
        if (instance == null) {
            MegaBornInChaos.LOGGER.error("Authored dungeon instance dimension is unavailable");
            // Without the dimension no job can progress, so the whole queue is dropped.
            JOBS.clear();
            return;
        }

        // At most one slice of one job runs per tick.
        runSlice(instance, claimedJob);
    }

    /**
     * Always resolves the entrance first, which may allocate a slot through originTarget with
     * create set. An up-to-date layout only re-registers the return endpoint. Otherwise a build
     * job is queued once per party and type, and repeated calls keep the existing job. The
     * entrance is returned even while that job is still pending.
     */
    static QuestTarget ensure(ServerPlayer player, InstancedDungeonType type) {
        QuestTarget entrance = originTarget(player, type, true);
        if (entrance == null) {
            return null;
        }
        ServerLevel instance = player.getServer().getLevel(INSTANCE_DIMENSION);
        if (instance == null) {
            return null;
        }
        InstancedDungeonData state = InstancedDungeonData.get(instance);
        java.util.UUID partyId = PartyContext.partyId(player);
        int version = state.layoutVersion(partyId, type);
        if (version >= expectedLayoutVersion(type)) {
            registerReturnEndpoint(player, type);
            return entrance;
        }
        // The calling player becomes the job's recipient for the ready message, while the key uses
        // the party id.
        JOBS.computeIfAbsent(new JobKey(partyId, type),
                ignored -> new Job(player.getUUID(), type, BlockPos.containing(
                        entrance.x(), entrance.y(), entrance.z())));
        return entrance;
    }

    /**
     * Uses at-least comparison, so a layout stored above the expected version still counts as
     * ready.
     */
    static boolean isReady(ServerPlayer player, InstancedDungeonType type) {
        ServerLevel instance = player.getServer().getLevel(INSTANCE_DIMENSION);
        return instance != null && InstancedDungeonData.get(instance).layoutVersion(
                PartyContext.partyId(player), type) >= expectedLayoutVersion(type);
    }

    /**
     * True from the moment ensure queues a job until finalizeBuild or resetLayout removes it.
     */
    static boolean isPending(java.util.UUID partyId, InstancedDungeonType type) {
        return JOBS.containsKey(new JobKey(partyId, type));
    }

    /**
     * Rebuilds the origin with the same slot maths as originTarget, clears the defenders of that
     * grid cell and sets the layout to 0, so the next ensure rebuilds on the same slot. slotFor
     * allocates a slot when none exists. A pending job is dropped and its chunk reservation
     * released.
     */
    static void resetLayout(ServerLevel dimension, java.util.UUID playerId, InstancedDungeonType type) {
        java.util.UUID partyId = PartyContext.partyId(dimension);
        BlockPos oldOrigin = new BlockPos(
                Math.floorMod(InstancedDungeonData.get(dimension).slotFor(partyId, type),
                        INSTANCE_GRID_WIDTH) * INSTANCE_SPACING,
                INSTANCE_FLOOR_Y,
                Math.floorDiv(InstancedDungeonData.get(dimension).slotFor(partyId, type),
                        INSTANCE_GRID_WIDTH) * INSTANCE_SPACING);
        DungeonDefenders.reset(dimension, OwnedInstanceRegistry.gridCell(dimension, oldOrigin,
                INSTANCE_SPACING));
        InstancedDungeonData.get(dimension).resetLayout(partyId, type);
        Job removed = JOBS.remove(new JobKey(partyId, type));
        if (removed != null && removed.preload != null) {
            AuthoredLocationChunkService.release(dimension, removed.preload);
        }
    }

    /**
     * Requires exact equality with the expected version, unlike isReady.
     */
    static boolean isLayoutCurrent(ServerLevel instance, java.util.UUID playerId,
            InstancedDungeonType type) {
        return InstancedDungeonData.get(instance).layoutVersion(
                PartyContext.partyId(instance), type) == expectedLayoutVersion(type);
    }

    static void markLayoutCurrent(ServerLevel instance, java.util.UUID playerId,
            InstancedDungeonType type) {
        InstancedDungeonData.get(instance).setLayoutVersion(
                PartyContext.partyId(instance), type, expectedLayoutVersion(type));
    }

    /**
     * With create false, returns null until the party's layout version is above 0, meaning it was
     * built and not reset since. With create true, slotFor may allocate a new slot. Example: slot
     * 3 gives origin (768, 96, 0).
     */
    @Nullable
    static QuestTarget originTarget(ServerPlayer player, InstancedDungeonType type, boolean create) {
        ServerLevel instance = player.getServer().getLevel(INSTANCE_DIMENSION);
        if (instance == null) {
            return null;
        }
        InstancedDungeonData state = InstancedDungeonData.get(instance);
        java.util.UUID partyId = PartyContext.partyId(player);
        if (!create && state.layoutVersion(partyId, type) <= 0) {
            return null;
        }
        int slot = state.slotFor(partyId, type);
        int x = Math.floorMod(slot, INSTANCE_GRID_WIDTH) * INSTANCE_SPACING;
        int z = Math.floorDiv(slot, INSTANCE_GRID_WIDTH) * INSTANCE_SPACING;
        return targetAt(instance, new BlockPos(x, INSTANCE_FLOOR_Y, z));
    }

    /**
     * Same origin shifted along z by the type's return portal offset; null whenever originTarget
     * is null.
     */
    @Nullable
    static QuestTarget portalTarget(ServerPlayer player, InstancedDungeonType type, boolean create) {
        QuestTarget origin = originTarget(player, type, create);
        return origin == null ? null : new QuestTarget(
                origin.dimension(), origin.x(), origin.y(),
                origin.z() + type.returnPortalOffsetZ());
    }

    @Nullable
    static QuestTarget bossTarget(ServerPlayer player, InstancedDungeonType type, boolean create) {
        QuestTarget origin = originTarget(player, type, create);
        return origin == null ? null : type.bossTarget(origin);
    }

    /**
     * Works only for already-built layouts, because create is false, and places the arrival on the
     * south side of the return portal.
     */
    static BlockPos instanceArrival(ServerPlayer player, InstancedDungeonType type) {
        QuestTarget portal = portalTarget(player, type, false);
        return portal == null ? null : PortalArrivalBoundary.authoredArrival(
                new BlockPos(portal.x(), portal.y(), portal.z()), Direction.SOUTH);
    }

    static BlockPos surfaceArrival(QuestTarget surfaceGateway) {
        return PortalArrivalBoundary.authoredArrival(new BlockPos(surfaceGateway.x(),
                surfaceGateway.y(), surfaceGateway.z()), Direction.SOUTH);
    }

    /**
     * For players, returns the arrival of the built instance whose origin is nearest by squared
     * horizontal distance. Otherwise, or when no instance is built, it snaps to the nearest grid
     * origin on the floor: x=300 gives round(1.17)=1, which is x=256.
     */
    static BlockPos emergencyDestination(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            BlockPos nearest = null;
            double bestDistance = Double.MAX_VALUE;
            for (InstancedDungeonType type : InstancedDungeonType.values()) {
                QuestTarget origin = originTarget(player, type, false);
                BlockPos arrival = instanceArrival(player, type);
                if (origin == null || arrival == null) {
                    continue;
                }
                double dx = entity.getX() - origin.x();
                double dz = entity.getZ() - origin.z();
                double distance = dx * dx + dz * dz;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    nearest = arrival;
                }
            }
            if (nearest != null) {
                return nearest;
            }
        }
        int columnX = (int) Math.round(entity.getX() / INSTANCE_SPACING);
        int columnZ = (int) Math.round(entity.getZ() / INSTANCE_SPACING);
        return new BlockPos(columnX * INSTANCE_SPACING,
                INSTANCE_FLOOR_Y, columnZ * INSTANCE_SPACING);
    }

    /**
     * Snaps the entity to its nearest grid cell and turns the cell back into a slot (column + row
     * * 1024). It then finds the type stored for that slot and returns the arrival beside that
     * type's return portal. It is null outside a server level or when no instance owns the slot.
     */
    @Nullable
    static BlockPos deathArrival(Entity entity) {
        if (!(entity.level() instanceof ServerLevel instance)) {
            return null;
        }
        int columnX = (int) Math.round(entity.getX() / INSTANCE_SPACING);
        int columnZ = (int) Math.round(entity.getZ() / INSTANCE_SPACING);
        InstancedDungeonType type = InstancedDungeonData.get(instance).typeAtSlot(columnX + columnZ * INSTANCE_GRID_WIDTH);
        if (type == null) {
            return null;
        }
        return PortalArrivalBoundary.authoredArrival(new BlockPos(
                columnX * INSTANCE_SPACING, INSTANCE_FLOOR_Y,
                columnZ * INSTANCE_SPACING + type.returnPortalOffsetZ()), Direction.SOUTH);
    }

    /**
     * A runtime failure in any phase leaves the phase and placement index as they are and delays
     * the job by 100 ticks, so the next slice resumes from the same point.
     */
    private static void runSlice(ServerLevel instance, Job job) {
        long startedAt = System.nanoTime();
        try {
            switch (job.phase) {
                case PLAN -> prepare(instance, job);
                case PRELOAD -> acceptPreload(instance, job);
                case PLACE -> placeBlocks(instance, job, startedAt);
                case FINALIZE -> finalizeBuild(instance, job);
            }
        } catch (RuntimeException exception) {
            job.retryAfterTick = instance.getServer().getTickCount() + 100;
            MegaBornInChaos.LOGGER.error(
                    "Could not build instanced {} for {}; retry scheduled in 100 ticks",
                    job.type.name(), job.playerId, exception);
        }
    }

    /**
     * Order matters because placements run in list order and a later block overwrites an earlier
     * one at the same position. First comes the approach, then the type's layout, then the
     * gateway, then the safety envelope derived from all of these. The chunks of every placement
     * are then requested for preload.
     */
    private static void prepare(ServerLevel instance, Job job) {
        List<AuthoredDungeonBuildEngine.Placement> placements = new ArrayList<>();
        placements.addAll(createReturnApproach(job.type, job.origin));
        placements.addAll(job.type.createPlacements(job.origin));
        placements.addAll(createReturnGateway(job.type, job.origin));
        List<AuthoredDungeonBuildEngine.Placement> safetyEnvelope =
                InstancedDungeonSafetyEnvelope.create(job.type, job.origin, placements);
        placements.addAll(safetyEnvelope);
        job.placements = List.copyOf(placements);
        job.preload = AuthoredLocationChunkService.preload(instance, affectedChunks(job.placements));
        job.phase = Phase.PRELOAD;
        MegaBornInChaos.LOGGER.info("Prepared {} placements ({} safety-shell blocks) for instanced {} owned by {}",
                job.placements.size(), safetyEnvelope.size(), job.type.name(), job.playerId);
    }

    /**
     * join on a completed future throws CompletionException only if loading failed. Then the
     * reservation is swapped for a new one and the job stays in PRELOAD.
     */
    private static void acceptPreload(ServerLevel instance, Job job) {
        if (job.preload == null || !job.preload.future().isDone()) {
            return;
        }
        try {
            job.preload.future().join();
        } catch (CompletionException exception) {
            // Release the failed reservation and request a fresh one.
            AuthoredLocationChunkService.release(instance, job.preload);
            job.preload = AuthoredLocationChunkService.preload(instance, affectedChunks(job.placements));
            return;
        }
        job.phase = Phase.PLACE;
    }

    /**
     * Resumes at placementIndex and advances it before each setBlock, so a slice that runs out of
     * time continues with the next placement on a later tick. UPDATE_CLIENTS sends changes to
     * clients without neighbour updates.
     */
    private static void placeBlocks(ServerLevel instance, Job job, long startedAt) {
        int processed = 0;
        while (job.placementIndex < job.placements.size()) {
            AuthoredDungeonBuildEngine.Placement placement = job.placements.get(job.placementIndex++);
            instance.setBlock(placement.position(), placement.state(), Block.UPDATE_CLIENTS);
            processed++;
            if (processed % TIME_CHECK_INTERVAL == 0
                    && System.nanoTime() - startedAt >= WORK_SLICE_NANOS) {
                return;
            }
        }
        job.phase = Phase.FINALIZE;
    }

    /**
     * Fixtures go in after all blocks. The gateway is placed again afterwards so its frame and
     * rift blocks win over any fixture at the same positions. Only then is the layout version
     * saved, the chunks released and the job removed. An offline recipient skips the endpoint,
     * anchor and message; a later ensure registers the endpoint once the layout is current.
     */
    private static void finalizeBuild(ServerLevel instance, Job job) {
        job.type.placeFixtures(instance, job.origin);
        ensureReturnGateway(instance, job.type, job.origin);
        int completedLayout = expectedLayoutVersion(job.type);
        java.util.UUID partyId = PartyContext.partyId(instance);
        InstancedDungeonData.get(instance).setLayoutVersion(partyId, job.type, completedLayout);
        AuthoredLocationChunkService.release(instance, job.preload);
        JOBS.remove(new JobKey(partyId, job.type));

        ServerPlayer recipient =
                instance.getServer().getPlayerList().getPlayer(job.playerId);
        if (recipient != null) {
            registerReturnEndpoint(recipient, job.type);
            refreshBossAnchor(recipient, job.type);
            recipient.displayClientMessage(Component.translatable(
                    "message.megabic.dungeon.ready", job.type.displayName()), false);
        }
        MegaBornInChaos.LOGGER.info("Completed instanced {} layout {} for {} at {}",
                job.type.name(), completedLayout, job.playerId, job.origin.toShortString());
    }

    private static int expectedLayoutVersion(InstancedDungeonType type) {
        return type == InstancedDungeonType.CITADEL ? CITADEL_LAYOUT_VERSION : BASE_LAYOUT_VERSION;
    }

    /** Points the active boss quest's hunt anchor at this instance's boss target. */
    static void refreshBossAnchor(ServerPlayer player, InstancedDungeonType type) {
        // Acts only while the boss quest is active and not waiting for an NPC turn-in.
        if (QuestProgress.status(player, type.bossQuest()) != QuestStatus.ACTIVE
                || QuestService.isAwaitingNpcTurnIn(player, type.bossQuest())) {
            return;
        }
        // create is true here, so a missing slot is allocated rather than the update being
        // skipped.
        QuestTarget desired = bossTarget(player, type, true);
        if (desired == null) {
            return;
        }
        QuestTarget current = QuestProgress.huntAnchor(player, type.bossQuest()).orElse(null);
        if (desired.equals(current)) {
            return;
        }
        // An anchor outside the instance dimension is dropped together with its hunt state.
        if (current != null && !current.dimension().equals(INSTANCE_DIMENSION.location())) {
            QuestTargetingService.discardOwnedQuestTarget(player, type.bossQuest());
            QuestProgress.clearHuntState(player, type.bossQuest());
        }
        // The entity binding is cleared after the new anchor and position are set, so no earlier
        // boss entity stays bound.
        QuestProgress.setHuntAnchor(player, type.bossQuest(), desired);
        QuestProgress.updateTargetEntityPosition(player, type.bossQuest(), desired);
        QuestProgress.clearTargetEntityBinding(player, type.bossQuest());
    }

    /**
     * Returns false without registering when the party has no built layout, because create is
     * false.
     */
    static boolean registerReturnEndpoint(ServerPlayer player, InstancedDungeonType type) {
        QuestTarget portal = portalTarget(player, type, false);
        return portal != null && QuestPortalEndpointService.materialized(player,
                type.bossQuest(), PortalEndpointRole.RETURN,
                MegaBicContent.DUNGEON_RIFT.getId(), portal);
    }

    /**
     * Builds a corridor 9 wide (x -4 to 4) from three blocks before the portal offset up to z=1;
     * it is empty when the offset is above 4. Each column gets three foundation blocks below the
     * floor, the floor at y-1 and air from y0 to y6. On the outer columns a frame block comes
     * after the air, so it replaces the air at y0.
     */
    private static List<AuthoredDungeonBuildEngine.Placement> createReturnApproach(
            InstancedDungeonType type, BlockPos origin) {
        List<AuthoredDungeonBuildEngine.Placement> placements = new ArrayList<>();
        BlockState floor = themeFloor(type);
        BlockState foundation = themeFoundation(type);
        int startZ = type.returnPortalOffsetZ() - 3;
        for (int x = -4; x <= 4; x++) {
            for (int z = startZ; z <= 1; z++) {
                BlockPos floorPosition = origin.offset(x, -1, z);
                for (int foundationY = 1; foundationY <= 3; foundationY++) {
                    placements.add(new AuthoredDungeonBuildEngine.Placement(
                            floorPosition.below(foundationY), foundation));
                }
                placements.add(new AuthoredDungeonBuildEngine.Placement(floorPosition, floor));
                for (int y = 0; y <= 6; y++) {
                    placements.add(new AuthoredDungeonBuildEngine.Placement(
                            origin.offset(x, y, z), Blocks.AIR.defaultBlockState()));
                }
                if (Math.abs(x) == 4) {
                    placements.add(new AuthoredDungeonBuildEngine.Placement(
                            origin.offset(x, 0, z), themeFrame(type)));
                }
            }
        }
        return placements;
    }

    /**
     * Makes a 4-wide, 5-tall frame in the x-y plane at the portal offset, spanning x -1 to 2 and y
     * -1 to 3. The inner 2x3 is filled with rift blocks on the X axis, 20 placements in all.
     */
    private static List<AuthoredDungeonBuildEngine.Placement> createReturnGateway(
            InstancedDungeonType type, BlockPos origin) {
        List<AuthoredDungeonBuildEngine.Placement> placements = new ArrayList<>();
        BlockPos anchor = origin.offset(0, 0, type.returnPortalOffsetZ());
        BlockState frame = themeFrame(type);
        for (int x = -1; x <= 2; x++) {
            placements.add(new AuthoredDungeonBuildEngine.Placement(anchor.offset(x, -1, 0), frame));
            placements.add(new AuthoredDungeonBuildEngine.Placement(anchor.offset(x, 3, 0), frame));
        }
        for (int y = 0; y <= 2; y++) {
            placements.add(new AuthoredDungeonBuildEngine.Placement(anchor.offset(-1, y, 0), frame));
            placements.add(new AuthoredDungeonBuildEngine.Placement(anchor.offset(2, y, 0), frame));
            for (int x = 0; x <= 1; x++) {
                placements.add(new AuthoredDungeonBuildEngine.Placement(anchor.offset(x, y, 0),
                        MegaBicContent.DUNGEON_RIFT.get().defaultBlockState()
                                .setValue(DungeonRiftBlock.AXIS, Direction.Axis.X)));
            }
        }
        return placements;
    }

    /**
     * Writes the gateway placements straight into the world, outside the sliced placement.
     */
    private static void ensureReturnGateway(ServerLevel instance, InstancedDungeonType type,
            BlockPos origin) {
        for (AuthoredDungeonBuildEngine.Placement placement : createReturnGateway(type, origin)) {
            instance.setBlock(placement.position(), placement.state(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Removes duplicate chunks by their packed long value and keeps them in order of first use.
     */
    private static List<ChunkPos> affectedChunks(
            List<AuthoredDungeonBuildEngine.Placement> placements) {
        List<ChunkPos> chunks = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (AuthoredDungeonBuildEngine.Placement placement : placements) {
            ChunkPos chunk = new ChunkPos(placement.position());
            if (seen.add(chunk.toLong())) {
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    /**
     * Each theme switch covers all five types; a new enum constant will not compile until every
     * switch gets a case.
     */
    private static BlockState themeFloor(InstancedDungeonType type) {
        return switch (type) {
            case CHAPEL -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            case MANOR -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
            case CRYPT -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case HOUND -> Blocks.MUD_BRICKS.defaultBlockState();
            case CITADEL -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        };
    }

    private static BlockState themeFoundation(InstancedDungeonType type) {
        return switch (type) {
            case CHAPEL, CRYPT -> Blocks.DEEPSLATE.defaultBlockState();
            case MANOR -> Blocks.STONE_BRICKS.defaultBlockState();
            case HOUND -> Blocks.PACKED_MUD.defaultBlockState();
            case CITADEL -> Blocks.BLACKSTONE.defaultBlockState();
        };
    }

    private static BlockState themeFrame(InstancedDungeonType type) {
        return switch (type) {
            case CHAPEL -> Blocks.CHISELED_DEEPSLATE.defaultBlockState();
            case MANOR -> Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
            case CRYPT -> Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
            case HOUND -> Blocks.BONE_BLOCK.defaultBlockState();
            case CITADEL -> Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
        };
    }

    private static QuestTarget targetAt(ServerLevel level, BlockPos position) {
        return new QuestTarget(level.dimension().location(),
                position.getX(), position.getY(), position.getZ());
    }

    private enum Phase { PLAN, PRELOAD, PLACE, FINALIZE }

    /**
     * Every call in this class builds the key from the party id.
     */
    private record JobKey(java.util.UUID playerId, InstancedDungeonType type) {
    }

    /**
     * Holds one build's mutable progress: current phase, the immutable placement list, the index
     * of the next placement, the chunk reservation and the earliest tick for a retry.
     */
    private static final class Job {
        private final java.util.UUID playerId;
        private final InstancedDungeonType type;
        /**
         * Stores an immutable copy, so a mutable position passed in cannot move the origin later.
         */
        private final BlockPos origin;
        private Phase phase = Phase.PLAN;
        private List<AuthoredDungeonBuildEngine.Placement> placements = List.of();
        private int placementIndex;
        private AuthoredLocationChunkService.PreloadHandle preload;
        private int retryAfterTick;

        private Job(java.util.UUID playerId, InstancedDungeonType type, BlockPos origin) {
            this.playerId = playerId;
            this.type = type;
            this.origin = origin.immutable();
        }
    }
}
