/*
 * Builds one catalog mine at a time in the world, spread over many server ticks. begin, or
 * resumeAfterServerStart after a restart, checks road admission and registers the authored
 * location. It then has schedule store a single static Job holding the surface and interior
 * placement lists and a chunk preload. tick moves that Job through PRELOAD, VALIDATE,
 * SURFACE_PLACE and INTERIOR_PLACE, handling at most 192 placements per tick and only when the
 * shared work budget is claimed. The final checks cover deposits, the passage and the reward
 * caches, and then the location is committed and the mine marked active; fail instead releases the
 * chunks, marks the mine failed and clears the Job.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.NaturalVegetation;
import com.elneren.megacore.location.PlayerPlacedBlocks;
import com.elneren.megacore.loot.LootrContainerConversionService;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.quest.api.AuthoredLocationWorkBudget;
import com.elneren.megamining.MegaMining;

import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.Tags;

public final class CatalogMineBuildService {
    /**
     * Caps the positions validated or placed in one tick. For example, 500 placements take three
     * ticks: 192, then 192, then 116.
     */
    private static final int MAX_PLACEMENTS_PER_TICK = 192;
    /**
     * Owner string claimed from the shared work budget on each tick that validates or places
     * blocks.
     */
    private static final String WORK_OWNER = "megamining:catalog_mine_build";
    /**
     * The single in-flight build, and the only state shared between ticks. It is set by schedule
     * and cleared on success, on failure, by stop and at server start.
     */
    @Nullable private static Job activeJob;

    private CatalogMineBuildService() {}

    /**
     * True from schedule until the Job finishes, fails or is stopped, including while chunks are
     * still preloading.
     */
    public static boolean busy() { return activeJob != null; }

    /**
     * BUSY means the caller may try again later, because a Job already runs or road admission is
     * pending. REJECTED means this request will not start.
     */
    public enum BeginResult {STARTED, BUSY, REJECTED}

    /**
     * The instance number is read before admission, so the road boundary is judged for the
     * instance about to be created. A pending admission is reported as BUSY and not REJECTED,
     * which lets the caller retry. The real start goes through startIfAccepted, and its boolean
     * result becomes STARTED or REJECTED.
     */
    public static BeginResult begin(MinecraftServer server, AuthoredMineDefinition mine,
            MineSurfacePlanner.Site site) {
        if (activeJob != null) return BeginResult.BUSY;
        if (mine.legacyOldIron()) return BeginResult.REJECTED;
        var level = level(server, mine.dimension());
        if (level == null) return BeginResult.REJECTED;
        var data = MineCatalogData.get(level);
        int instanceNumber = data.entry(mine).nextInstanceNumber();
        InitialMineRoadBoundary.Admission admission =
                InitialMineRoadBoundary.forLevel(level, mine, instanceNumber, site.surfaceAnchor(),
                        site.forward());
        if (admission.pending()) return BeginResult.BUSY;
        if (!admission.accepted()) {
            MegaMining.LOGGER.error(admission.failureMessage(mine));
            return BeginResult.REJECTED;
        }
        // The road approach handed to the projection is the admission's expected handoff when one
        // exists, the same point the resume paths compare against.
        boolean started = InitialMineRoadBoundary.startIfAccepted(admission, () -> beginAccepted(
                level, mine, site, data, instanceNumber,
                projectionApproach(admission, site.surfaceAnchor(), site.forward())), false);
        return started ? BeginResult.STARTED : BeginResult.REJECTED;
    }

    /**
     * Runs only once admission has been accepted. The interior plan is built first because
     * data.begin needs its deposits. If the catalog refuses to begin, the authority record just
     * created is failed so it does not stay unfinished. Returns false without scheduling in either
     * refusal case.
     */
    private static boolean beginAccepted(
            net.minecraft.server.level.ServerLevel level, AuthoredMineDefinition mine,
            MineSurfacePlanner.Site site, MineCatalogData data, int instanceNumber,
            BlockPos roadApproach) {
        var interiorPlan = CatalogMineLayout.create(mine, site.interiorAnchor(), site.forward());
        var authority = MineAuthoredLocationProjection.begin(level, mine, site.surfaceAnchor(),
                site.forward(), roadApproach, instanceNumber);
        // When the projection record is not owned by this caller, nothing is written to the
        // catalog and nothing is scheduled.
        if (!authority.placementOwnedByCaller()) return false;
        if (!data.begin(mine, site.surfaceAnchor(), site.interiorAnchor(), 11,
                interiorPlan.deposits())) {
            MineAuthoredLocationProjection.fail(level, mine, authority.record().key());
            return false;
        }
        schedule(level, mine, site.surfaceAnchor(), site.interiorAnchor(), interiorPlan,
                authority.record().key());
        return true;
    }

    /**
     * Called at server start. It clears any Job left from before, then walks the mines in their
     * defined order. A PREPARING mine whose dimension is missing is marked failed. A FAILED mine
     * with saved anchors and an exact physical plan is retried when admission and its saved
     * authority anchors agree. The first PREPARING mine that passes every check is rescheduled and
     * the method returns, so at most one Job starts.
     */
    public static void resumeAfterServerStart(MinecraftServer server) {
        activeJob = null;
        var data = MineCatalogData.get(server.overworld());
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (mine.legacyOldIron()) continue;
            var entry = data.entry(mine);
            var level = level(server, mine.dimension());
            if (level == null) {
                if (entry.state() == MineCatalogData.State.PREPARING) {
                    data.markFailed(mine, "dimension is unavailable: " + mine.dimension());
                }
                continue;
            }
            // Retry path. It needs both saved anchors and a layout version that CatalogMineLayout
            // can rebuild exactly.
            if (entry.state() == MineCatalogData.State.FAILED && entry.surface() != null
                    && entry.interior() != null && CatalogMineLayout.hasExactPhysicalPlan(
                            entry.layoutVersion())) {
                // The forward direction is recovered from the saved surface and interior anchors.
                Direction savedForward = MineGeometry.forward(entry.surface(), entry.interior());
                InitialMineRoadBoundary.Admission admission = InitialMineRoadBoundary.forLevel(
                        level, mine, entry.instanceNumber(), entry.surface(), savedForward);
                // While admission is pending, the entry is left FAILED and unchanged.
                if (admission.pending()) continue;
                if (!admission.accepted()) {
                    MegaMining.LOGGER.error(admission.failureMessage(mine));
                    continue;
                }
                var failedRecord = MineAuthoredLocationProjection.unfinished(server, mine)
                        .orElse(null);
                // An unfinished authority record whose anchors differ from the canonical road
                // handoff blocks the retry, and the entry stays FAILED.
                if (failedRecord != null && !MineAuthoredLocationProjection.matchesSurfaceAnchors(
                        failedRecord, mine, entry.surface(), savedForward,
                        projectionApproach(admission, entry.surface(), savedForward))) {
                    MegaMining.LOGGER.error(
                            "{} failed authority anchors disagree with its canonical road handoff",
                            mine.id());
                    continue;
                }
                // The entry is re-read only after a successful retry, so the PREPARING check below
                // sees the new state.
                if (data.retry(mine)) {
                    MineAuthoredLocationProjection.repair(level, mine);
                    entry = data.entry(mine);
                }
            }
            // Only PREPARING entries are resumed, including any retried just above.
            if (entry.state() != MineCatalogData.State.PREPARING) continue;
            // Without both anchors or an exact plan the saved layout cannot be rebuilt, so the
            // entry is failed rather than resumed.
            if (entry.surface() == null || entry.interior() == null
                    || !CatalogMineLayout.hasExactPhysicalPlan(entry.layoutVersion())) {
                data.markFailed(mine, "saved catalog layout requires migration");
                continue;
            }
            Direction forward = MineGeometry.forward(entry.surface(), entry.interior());
            InitialMineRoadBoundary.Admission admission = InitialMineRoadBoundary.forLevel(
                    level, mine, entry.instanceNumber(), entry.surface(), forward);
            if (admission.pending()) continue;
            // Unlike the retry path, a rejection here marks the entry failed and also fails its
            // unfinished authority record.
            if (!admission.accepted()) {
                String reason = admission.failureMessage(mine);
                data.markFailed(mine, reason);
                MineAuthoredLocationProjection.failUnfinished(level, mine);
                MegaMining.LOGGER.error(reason);
                continue;
            }
            var savedRecord = MineAuthoredLocationProjection.unfinished(server, mine).orElse(null);
            if (savedRecord != null && !MineAuthoredLocationProjection.matchesSurfaceAnchors(
                    savedRecord, mine, entry.surface(), forward,
                    projectionApproach(admission, entry.surface(), forward))) {
                String reason = mine.id()
                        + " saved authority anchors disagree with its canonical road handoff";
                data.markFailed(mine, reason);
                MineAuthoredLocationProjection.failUnfinished(level, mine);
                MegaMining.LOGGER.error(reason);
                continue;
            }
            // Effectively final copy for the lambda, because entry may have been reassigned above.
            var resumedEntry = entry;
            // The interior is rebuilt with createForLayout and the saved layout version, so the
            // resumed placements follow the saved plan.
            InitialMineRoadBoundary.startIfAccepted(admission, () -> {
                var authority = MineAuthoredLocationProjection.begin(level, mine,
                        resumedEntry.surface(), forward,
                        projectionApproach(admission, resumedEntry.surface(), forward),
                        resumedEntry.instanceNumber());
                schedule(level, mine, resumedEntry.surface(), resumedEntry.interior(),
                        CatalogMineLayout.createForLayout(mine, resumedEntry.interior(), forward,
                                resumedEntry.layoutVersion()),
                        authority.record().key());
                return true;
            }, false);
            // Only one mine is resumed at a time.
            return;
        }
    }

    /**
     * Prefers the admission's expected handoff and otherwise computes the road handoff from
     * surface and forward. begin and both resume checks all use it, so anchors are compared
     * against the same point.
     */
    private static BlockPos projectionApproach(
            InitialMineRoadBoundary.Admission admission, BlockPos surface, Direction forward) {
        return admission.expectedHandoff() != null ? admission.expectedHandoff()
                : MineAuthoredLocationProjection.roadHandoff(surface, forward);
    }

    /**
     * Per-tick driver. PRELOAD is polled without claiming the budget, while the other phases wait
     * for a budget claim; a tick without the claim only delays the build. If the dimension
     * disappears, the Job is failed against overworld data. Any unexpected throwable first fails
     * the Job, clearing activeJob, and is then rethrown so it still propagates.
     */
    public static void tick(MinecraftServer server) {
        Job job = activeJob;
        if (job == null) return;
        var level = level(server, job.mine.dimension());
        if (level == null) {
            fail(server.overworld(), job, "dimension disappeared during construction");
            return;
        }
        try {
            if (job.phase == Phase.PRELOAD) {
                acceptPreload(level, job);
                return;
            }
            if (!AuthoredLocationWorkBudget.tryClaim(server, WORK_OWNER)) return;
            if (job.phase == Phase.VALIDATE) validateSlice(level, job);
            else placeSlice(level, job);
        } catch (RuntimeException | Error failure) {
            fail(level, job, "unexpected placement failure: " + failure.getMessage());
            throw failure;
        }
    }

    /**
     * Releases preloaded chunks when the level still exists and drops the Job without marking it
     * failed. The catalog entry keeps its state, so resumeAfterServerStart can pick it up.
     */
    public static void stop(MinecraftServer server) {
        Job job = activeJob;
        if (job == null) return;
        var level = level(server, job.mine.dimension());
        if (level != null && job.preload != null) AuthoredLocationChunkService.release(level,
                job.preload);
        activeJob = null;
    }

    /**
     * Creates the Job. Layout version 11 or later uses AuthoredCaveLayout for the surface; older
     * versions use the legacy surface layout. Only legacy NETHER_ORE_DRIFT surfaces get nether
     * blocks swapped in. reconcile adjusts the interior placements where they meet the surface
     * passage. The preload covers the deduplicated union of both plans' affected chunks.
     */
    private static void schedule(net.minecraft.server.level.ServerLevel level,
            AuthoredMineDefinition mine, BlockPos surface, BlockPos interior,
            CatalogMineLayout.Plan interiorPlan, LocationKey locationKey) {
        Direction forward = MineGeometry.forward(surface, interior);
        // Read from the catalog entry, which begin has just written through data.begin.
        boolean authored = MineCatalogData.get(level).entry(mine).layoutVersion() >= 11;
        var surfacePlan = authored
                ? AuthoredCaveLayout.surface(mine, surface, forward)
                : OldIronMineSurfaceLayout.createLegacy(surface, forward);
        List<OldIronMineLayout.Placement> surfacePlacements =
                !authored && mine == AuthoredMineDefinition.NETHER_ORE_DRIFT
                ? netherSurface(surfacePlan.placements())
                : surfacePlan.placements();
        var connection = MinePassageConnection.reconcile(surfacePlacements,
                interiorPlan.placements(), surface, interior, forward);
        activeJob = new Job(mine, surface.immutable(), interior.immutable(), surfacePlacements,
                connection.interiorPlacements(), interiorPlan.deposits(), interiorPlan.rewardCaches(),
                locationKey, AuthoredLocationChunkService.preload(level, Stream.concat(
                surfacePlan.affectedChunks().stream(), interiorPlan.affectedChunks().stream())
                .distinct().toList()));
        // surfacePlan.placements().size() equals the scheduled surface count because netherSurface
        // maps placements one to one.
        MegaMining.LOGGER.info(
                    "Prepared catalog mine {} with {} surface and {} underground placements "
                    + "({} passage corrections)", mine.id(), surfacePlan.placements().size(),
                    connection.interiorPlacements().size(), connection.corrections());
    }

    /**
     * Maps each placement one to one and keeps its position. Spruce planks become crimson planks,
     * cobbled deepslate becomes blackstone, and a spruce log becomes a crimson stem on the same
     * axis; for example, SPRUCE_LOG with AXIS=z becomes CRIMSON_STEM with AXIS=z. Every other
     * state passes through unchanged.
     */
    private static List<OldIronMineLayout.Placement> netherSurface(
            List<OldIronMineLayout.Placement> source) {
        return source.stream().map(placement -> {
            BlockState state = placement.state();
            BlockState replacement = state;
            if (state.is(Blocks.SPRUCE_PLANKS)) {
                replacement = Blocks.CRIMSON_PLANKS.defaultBlockState();
            } else if (state.is(Blocks.COBBLED_DEEPSLATE)) {
                replacement = Blocks.BLACKSTONE.defaultBlockState();
            } else if (state.is(Blocks.SPRUCE_LOG)) {
                replacement = Blocks.CRIMSON_STEM.defaultBlockState()
                        .setValue(RotatedPillarBlock.AXIS,
                                state.getValue(RotatedPillarBlock.AXIS));
            }
            return new OldIronMineLayout.Placement(placement.position(), replacement);
        }).toList();
    }

    /**
     * Returns early until the future is done, so join never blocks the tick. Every requested chunk
     * must come back: 12 requested and 11 returned fails the build. A future that completed
     * exceptionally arrives here as CompletionException.
     */
    private static void acceptPreload(net.minecraft.server.level.ServerLevel level, Job job) {
        if (job.preload == null || !job.preload.future().isDone()) return;
        try {
            if (job.preload.future().join().size() != job.preload.chunks().size()) {
                fail(level, job, "one or more chunks could not reach FULL status");
                return;
            }
            job.phase = Phase.VALIDATE;
        } catch (CompletionException exception) {
            fail(level, job, "chunk preload failed: " + exception.getCause());
        }
    }

    /**
     * First waits until no non-spectator player is inside the build volume. Layout version 11 or
     * later skips the block checks and goes straight to surface placement. Otherwise it checks up
     * to 192 positions per tick, resuming at validationIndex. A position fails if it is recorded
     * as player-placed, holds a block entity that is not natural vegetation, or holds a block
     * replaceableNatural rejects.
     */
    private static void validateSlice(net.minecraft.server.level.ServerLevel level, Job job) {
        if (!job.playerVolumeChecked) {
            // Wait until no non-spectator player stands inside the build volume.
            for (var player : level.players()) {
                if (!player.isSpectator() && job.volume.contains(player.position())) return;
            }
            // Once the volume has been clear, validation does not check for players again;
            // placeSlice repeats its own check every tick.
            job.playerVolumeChecked = true;
        }
        if (MineCatalogData.get(level).entry(job.mine).layoutVersion() >= 11) {
            job.index = 0;
            job.phase = Phase.SURFACE_PLACE;
            return;
        }
        List<OldIronMineLayout.Placement> placements = job.validationList;
        for (int processed = 0; job.validationIndex < placements.size()
                && processed < MAX_PLACEMENTS_PER_TICK; processed++) {
            var placement = placements.get(job.validationIndex++);
            BlockState current = level.getBlockState(placement.position());
            if (PlayerPlacedBlocks.get(level).contains(placement.position(), current)) {
                fail(level, job, "player changed the reserved mine site at "
                        + placement.position().toShortString());
                return;
            }
            // A block already matching the plan passes before the block-entity test, so a planned
            // block with a block entity can already be present.
            if (current.equals(placement.state())) continue;
            if (level.getBlockEntity(placement.position()) != null
                    && !NaturalVegetation.contains(current)) {
                fail(level, job, "block entity occupies "
                        + placement.position().toShortString());
                return;
            }
            if (!replaceableNatural(current, job.mine)) {
                fail(level, job, "non-natural block " + current.getBlock()
                        + " occupies " + placement.position().toShortString());
                return;
            }
        }
        // index is reset because both placement phases share it.
        if (job.validationIndex >= placements.size()) {
            job.index = 0;
            job.phase = Phase.SURFACE_PLACE;
        }
    }

    /**
     * Common natural blocks, ores, leaves, logs and fluids are accepted for any mine. Beyond
     * those, NETHER_ORE_DRIFT accepts the listed nether blocks and every other mine accepts
     * overworld stone, soils, sand, snow and ice. For example, netherrack in an overworld mine
     * returns false, while deepslate, tagged as overworld base stone, returns true.
     */
    static boolean replaceableNatural(BlockState state, AuthoredMineDefinition mine) {
        if (state.isAir() || state.canBeReplaced() || state.is(Blocks.WATER)
                || state.is(Blocks.LAVA) || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY)
                || state.is(Blocks.MAGMA_BLOCK) || NaturalVegetation.contains(state)
                || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                || state.is(Tags.Blocks.ORES)) return true;
        if (mine == AuthoredMineDefinition.NETHER_ORE_DRIFT) {
            return state.is(BlockTags.BASE_STONE_NETHER) || state.is(Blocks.NETHERRACK)
                    || state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL)
                    || state.is(Blocks.BASALT) || state.is(Blocks.BLACKSTONE)
                    || state.is(Blocks.CRIMSON_NYLIUM) || state.is(Blocks.WARPED_NYLIUM)
                    || state.is(Blocks.NETHER_WART_BLOCK) || state.is(Blocks.WARPED_WART_BLOCK)
                    || state.is(Blocks.WEEPING_VINES) || state.is(Blocks.WEEPING_VINES_PLANT)
                    || state.is(Blocks.TWISTING_VINES) || state.is(Blocks.TWISTING_VINES_PLANT)
                    || state.is(Blocks.CRIMSON_ROOTS) || state.is(Blocks.WARPED_ROOTS)
                    || state.is(Blocks.NETHER_SPROUTS) || state.is(Blocks.CRIMSON_FUNGUS)
                    || state.is(Blocks.WARPED_FUNGUS) || state.is(Blocks.FIRE)
                    || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.SHROOMLIGHT)
                    || state.is(Blocks.GLOWSTONE) || state.is(Blocks.BONE_BLOCK)
                    || state.is(Blocks.MAGMA_BLOCK);
        }
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND) || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE) || state.is(Blocks.TUFF)
                || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.ICE);
    }

    /**
     * Skips the whole tick while a non-spectator is inside the volume. Places up to 192 entries of
     * the current phase's list, starting at job.index. Reward-cache positions are handled on their
     * own path. A resource block at a position recorded as consumed is placed as air, so mined
     * deposits stay mined. When the surface list ends the phase switches to interior; when the
     * interior list ends the final checks run and the build is committed.
     */
    private static void placeSlice(net.minecraft.server.level.ServerLevel level, Job job) {
        if (level.players().stream().anyMatch(player -> !player.isSpectator()
                && job.volume.contains(player.position()))) return;
        List<OldIronMineLayout.Placement> placements = job.phase == Phase.SURFACE_PLACE
                ? job.surfacePlacements : job.interiorPlacements;
        var data = MineCatalogData.get(level);
        for (int processed = 0; job.index < placements.size()
                && processed < MAX_PLACEMENTS_PER_TICK; processed++) {
            var placement = placements.get(job.index++);
            // The player-placed check applies only to layouts below version 11.
            if (data.entry(job.mine).layoutVersion() < 11
                    && PlayerPlacedBlocks.get(level).contains(placement.position(),
                            level.getBlockState(placement.position()))) {
                fail(level, job, "player changed the reserved mine site during construction");
                return;
            }
            MineRewardCachePlan rewardCache =
                    rewardCacheAt(job.rewardCaches, placement.position());
            // The cache block is placed first and then initialized. If initialization is refused,
            // the index is stepped back, so a later tick places and initializes the same entry
            // again.
            if (rewardCache != null) {
                // Step back so this cache placement is retried on a later tick.
                if (!LootrContainerConversionService.isAvailable(level)) {
                    job.index--;
                    return;
                }
                MineConstructionPlacement.place(level, placement.position(),
                        placement.state(), 4);
                try {
                    if (!MineRewardCacheService.initializeOne(level, job.mine, rewardCache)) {
                        job.index--;
                        return;
                    }
                } catch (IllegalStateException invalidCache) {
                    fail(level, job, invalidCache.getMessage());
                    return;
                }
                continue;
            }
            ResourceKind kind = MegaMiningBlocks.resourceKind(placement.state());
            if (kind != null && data.isConsumed(job.mine, placement.position())) {
                MineConstructionPlacement.place(level, placement.position(),
                        Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            } else {
                MineConstructionPlacement.place(level, placement.position(),
                        placement.state(), Block.UPDATE_CLIENTS);
            }
        }
        // An unfinished list continues from job.index on the next tick.
        if (job.index < placements.size()) return;
        if (job.phase == Phase.SURFACE_PLACE) {
            job.index = 0;
            job.phase = Phase.INTERIOR_PLACE;
            return;
        }
        // Each planned deposit is judged by MineDepositProjectionPolicy from its consumed flag,
        // whether the block is air, and the actual kind compared with the planned one. The message
        // tells apart a consumed deposit that reappeared from a missing projection.
        for (var deposit : job.deposits) {
            boolean consumed = data.isConsumed(job.mine, deposit.position());
            var actualState = level.getBlockState(deposit.position());
            var actual = MegaMiningBlocks.resourceKind(actualState);
            if (!MineDepositProjectionPolicy.matches(consumed, actualState.isAir(), actual,
                    deposit.kind())) {
                fail(level, job, (consumed ? "consumed deposit was resurrected at "
                        : "deposit projection missing at ") + deposit.position().toShortString());
                return;
            }
        }
        // The built world must leave an open passage between the surface and interior anchors.
        try {
            MinePassageConnection.requireWorldPassage(level, job.surface, job.interior,
                    MineGeometry.forward(job.surface, job.interior));
        } catch (IllegalStateException blockedPassage) {
            fail(level, job, blockedPassage.getMessage());
            return;
        }
        try {
            // When this returns false the Job stays active with its index at the end of the
            // interior list. The next tick places nothing and reruns these final checks.
            if (!MineRewardCacheService.initialize(level, job.mine, job.rewardCaches)) return;
        } catch (IllegalStateException invalidCache) {
            fail(level, job, invalidCache.getMessage());
            return;
        }
        // Commit order: the projection record, then the active catalog state, then the chunk
        // release, and last the cleared Job.
        MineAuthoredLocationProjection.commit(level, job.mine, job.locationKey);
        data.markActive(job.mine);
        AuthoredLocationChunkService.release(level, job.preload);
        activeJob = null;
        MegaMining.LOGGER.info("Activated catalog mine {} at {} in {}",
                job.mine.id(), job.surface.toShortString(), job.mine.dimension());
    }


    /**
     * Linear search that returns the first planned cache at exactly this position, or null.
     */
    @Nullable
    private static MineRewardCachePlan rewardCacheAt(List<MineRewardCachePlan> rewardCaches,
            BlockPos position) {
        return rewardCaches.stream()
                .filter(cache -> cache.position().equals(position))
                .findFirst()
                .orElse(null);
    }

    private static List<ChunkPos> affectedChunks(List<OldIronMineLayout.Placement> placements) {
        return placements.stream().map(placement -> new ChunkPos(placement.position())).distinct().toList();
    }

    /**
     * Undoes a build in progress: releases the preload if present, marks the catalog entry failed
     * with the reason, fails the authority record for this Job's location key, clears the Job and
     * logs. It does not throw.
     */
    private static void fail(net.minecraft.server.level.ServerLevel level, Job job, String reason) {
        if (job.preload != null) AuthoredLocationChunkService.release(level, job.preload);
        MineCatalogData.get(level).markFailed(job.mine, reason);
        MineAuthoredLocationProjection.fail(level, job.mine, job.locationKey);
        activeJob = null;
        MegaMining.LOGGER.error("Catalog mine {} construction failed: {}", job.mine.id(), reason);
    }

    /**
     * Returns null when the server has no level for the dimension id.
     */
    @Nullable private static net.minecraft.server.level.ServerLevel level(
            MinecraftServer server, ResourceLocation dimension) {
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
    }

    /**
     * Mutable progress of one build. index is shared by both placement phases, while
     * validationIndex walks validationList, which holds the surface placements followed by the
     * interior ones. volume bounds every placement and is used for the player-presence checks.
     */
    private static final class Job {
        private final AuthoredMineDefinition mine;
        private final BlockPos surface;
        private final BlockPos interior;
        private final List<OldIronMineLayout.Placement> surfacePlacements;
        private final List<OldIronMineLayout.Placement> interiorPlacements;
        private final List<OldIronMineLayout.Deposit> deposits;
        private final List<MineRewardCachePlan> rewardCaches;
        private final LocationKey locationKey;
        private final List<OldIronMineLayout.Placement> validationList;
        private final AABB volume;
        /**
         * Checked for null before each release in stop, fail and acceptPreload.
         */
        private AuthoredLocationChunkService.PreloadHandle preload;
        /**
         * Phases advance only forward: PRELOAD, VALIDATE, SURFACE_PLACE, then INTERIOR_PLACE.
         */
        private Phase phase = Phase.PRELOAD;
        private int index;
        private int validationIndex;
        private boolean playerVolumeChecked;

        private Job(AuthoredMineDefinition mine, BlockPos surface, BlockPos interior,
                List<OldIronMineLayout.Placement> surfacePlacements,
                List<OldIronMineLayout.Placement> interiorPlacements,
                List<OldIronMineLayout.Deposit> deposits,
                List<MineRewardCachePlan> rewardCaches,
                LocationKey locationKey,
                AuthoredLocationChunkService.PreloadHandle preload) {
            this.mine = mine;
            this.surface = surface;
            this.interior = interior;
            this.surfacePlacements = surfacePlacements;
            this.interiorPlacements = interiorPlacements;
            this.deposits = deposits;
            this.rewardCaches = rewardCaches;
            this.locationKey = locationKey;
            this.validationList = Stream.concat(surfacePlacements.stream(),
                    interiorPlacements.stream()).toList();
            this.volume = volume(validationList);
            this.preload = preload;
        }
    }

    /**
     * Takes the min and max block coordinates and adds 1 to each max, so the box covers whole
     * blocks. For example, placements at x 10 and x 14 give an x range from 10.0 to 15.0.
     */
    private static AABB volume(List<OldIronMineLayout.Placement> placements) {
        int minX = Integer.MAX_VALUE; int minY = Integer.MAX_VALUE; int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE; int maxY = Integer.MIN_VALUE; int maxZ = Integer.MIN_VALUE;
        for (var placement : placements) {
            var pos = placement.position();
            minX = Math.min(minX, pos.getX()); minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ()); maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY()); maxZ = Math.max(maxZ, pos.getZ());
        }
        return new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0);
    }

    /**
     * Declared in the order a Job passes through them; tick polls PRELOAD without claiming the
     * work budget.
     */
    private enum Phase {PRELOAD, VALIDATE, SURFACE_PLACE, INTERIOR_PLACE}
}
