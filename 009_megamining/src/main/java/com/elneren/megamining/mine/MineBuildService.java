/*
 * Builds the Old Iron mine in the overworld as one resumable job that places blocks across many
 * server ticks. It also chooses which kind of build to start: fresh, retry after failure, legacy
 * migration, in-place upgrade or relocation. Each entry point checks the persisted mine ledger and
 * the authored-location record, asks the road boundary to admit the surface anchor and forward
 * direction, updates the ledger and record, then calls schedule, which stores a single Job in the
 * static activeJob. tick moves that job through surface preload, surface placement, interior
 * preload and interior placement, then verifies deposits, the passage and reward caches before
 * committing the record and marking the ledger active. A failure at any step releases preloaded
 * chunks, marks the ledger failed, fails a preparing record and clears activeJob.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.loot.LootrContainerConversionService;
import com.elneren.megacore.npc.NpcService;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.quest.api.AuthoredLocationWorkBudget;
import com.elneren.megamining.MegaMining;
import com.elneren.megastart.api.StarterShelterApi;

import java.util.List;
import java.util.concurrent.CompletionException;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class MineBuildService {
    /**
     * Upper bound on placements handled in one placeSlice call, and reward-cache placements count
     * toward it. For example, 1000 interior placements need at least ceil(1000/192) = 6 placing
     * ticks, more if budget claims fail or a cache stalls.
     */
    static final int MAX_PLACEMENTS_PER_TICK = 192;
    /**
     * Owner key claimed from AuthoredLocationWorkBudget on each placing tick; when the claim fails
     * no blocks are placed that tick. The preload phases never claim it.
     */
    static final String WORK_BUDGET_OWNER = "megamining:authored_mine_build";
    /**
     * The one build in progress, or null when idle; each public entry point except
     * resumeAfterServerStart returns BUSY while it is set. It is held only in memory, so
     * resumeAfterServerStart clears it and rebuilds a job from the saved ledger and record.
     */
    @Nullable
    private static Job activeJob;

    private MineBuildService() {
    }

    /**
     * Returns a CreateResult instead of throwing. The retry branch for a FAILED ledger uses the
     * failed anchors and ignores the given site, while the UNBOUND branch builds at the site. A
     * pending road admission maps to BUSY at every step so the caller can try again later.
     */
    public static CreateResult create(ServerLevel surfaceLevel, MineSurfacePlanner.Site site) {
        if (activeJob != null) {
            return CreateResult.BUSY;
        }
        BlockPos surfaceAnchor = site.surfaceAnchor();
        MineWorldData data = MineWorldData.get(surfaceLevel);
        InitialMineRoadBoundary.Admission freshAdmission = null;
        // Admission for the new site is computed first, and the empty-planning flag is cleared
        // only once the road boundary accepts it. The same admission is reused further down
        // instead of being asked for twice.
        if (data.isEmptyPlanningFailure()) {
            freshAdmission = InitialMineRoadBoundary.forLevel(
                    surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE,
                    1, surfaceAnchor, site.forward());
            if (freshAdmission.pending()) {
                return CreateResult.BUSY;
            }
            if (!freshAdmission.accepted()) {
                MegaMining.LOGGER.error(
                        freshAdmission.failureMessage(AuthoredMineDefinition.OLD_IRON_MINE));
                return CreateResult.ROAD_BOUNDARY_REJECTED;
            }
            data.clearEmptyPlanningFailure();
        }
        // A retry is possible only for layout version 20 with an unfinished anchor pair on record.
        // Forward is derived from the saved surface-to-interior pair, so the retry rebuilds
        // exactly where the failed attempt was.
        if (data.state() == MineWorldData.State.FAILED) {
            MineAuthoredLocationProjection.AnchorPair failedAnchors = MineAuthoredLocationProjection
                    .unfinishedOldIron(surfaceLevel.getServer()).orElse(null);
            if (data.layoutVersion() != 20 || failedAnchors == null) {
                return CreateResult.INCOMPATIBLE_FAILED_LAYOUT;
            }
            // A non-null replacement source means the failed attempt was a relocation, so the
            // retry must also restore the old site.
            MineAuthoredLocationProjection.AnchorPair replacementSource = MineAuthoredLocationProjection
                    .replacementSourceOldIron(surfaceLevel.getServer()).orElse(null);
            Direction failedForward = MineGeometry.forward(
                    failedAnchors.surface(), failedAnchors.interior());
            InitialMineRoadBoundary.Admission admission = InitialMineRoadBoundary.forLevel(
                    surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE,
                    1,
                    failedAnchors.surface(), failedForward);
            if (admission.pending()) {
                return CreateResult.BUSY;
            }
            AuthoredLocationRecord failedRecord = MineAuthoredLocationProjection
                    .oldIronRecord(surfaceLevel.getServer()).orElse(null);
            // The record must agree with both the failed anchors and the handoff the road boundary
            // expects. The log message tells the two causes apart: accepted but mismatched
            // anchors, or a rejected admission.
            if (!admission.accepted() || !MineAuthoredLocationProjection.matchesOldIronAnchors(
                    failedRecord, failedAnchors, admission.expectedHandoff())) {
                MegaMining.LOGGER.error(admission.accepted()
                        ? "Old Iron failed authority anchors disagree with its canonical road handoff"
                        : admission.failureMessage(AuthoredMineDefinition.OLD_IRON_MINE));
                return CreateResult.ROAD_BOUNDARY_REJECTED;
            }
            // A relocation retry needs the old layout version's exact footprint for cleanup;
            // without it the only way forward is a fresh world.
            if (replacementSource != null && !OldIronMineLayout.canRestoreFootprint(
                    data.replacementSourceLayoutVersion())) {
                return CreateResult.FRESH_WORLD_REQUIRED;
            }
            // The ledger must accept the retry before the record is repaired, so a refused retry
            // leaves the record untouched.
            if (!data.retryPreparing()) {
                return CreateResult.ALREADY_EXISTS;
            }
            MineAuthoredLocationProjection.repair(surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE);
            if (replacementSource != null) {
                scheduleRelocation(surfaceLevel, replacementSource.surface(), replacementSource.interior(),
                        data.replacementSourceLayoutVersion(),
                        failedAnchors.surface(), failedAnchors.interior());
            } else {
                schedule(surfaceLevel, failedAnchors.surface(), failedAnchors.interior());
            }
            return CreateResult.RETRY_STARTED;
        }
        // Reached only when the ledger is not FAILED; any state other than UNBOUND means a mine
        // already exists or is being built.
        if (data.state() != MineWorldData.State.UNBOUND) {
            return CreateResult.ALREADY_EXISTS;
        }
        InitialMineRoadBoundary.Admission admission = freshAdmission != null ? freshAdmission
                : InitialMineRoadBoundary.forLevel(
                        surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE,
                        1,
                        surfaceAnchor, site.forward());
        if (admission.pending()) {
            return CreateResult.BUSY;
        }
        // Rejection is logged here, but the returned value comes from startIfAccepted, which is
        // given beginInitial as the action and ROAD_BOUNDARY_REJECTED as the alternative result.
        if (!admission.accepted()) {
            MegaMining.LOGGER.error(
                    admission.failureMessage(AuthoredMineDefinition.OLD_IRON_MINE));
        }
        return InitialMineRoadBoundary.startIfAccepted(admission,
                () -> beginInitial(surfaceLevel, site, data, admission.expectedHandoff()),
                CreateResult.ROAD_BOUNDARY_REJECTED);
    }

    /**
     * Claims the authored-location record before touching the ledger. If the record's placement
     * belongs to another owner, nothing is changed and ALREADY_EXISTS is returned. If the ledger
     * then refuses to begin, the record that was just begun is failed so it does not stay
     * preparing. Layout version 20 and the interior deposit list are written to the ledger before
     * the job is scheduled, so a restart finds them.
     */
    private static CreateResult beginInitial(
            ServerLevel surfaceLevel,
            MineSurfacePlanner.Site site,
            MineWorldData data,
            BlockPos roadApproach) {
        BlockPos surfaceAnchor = site.surfaceAnchor();
        Direction forward = site.forward();
        BlockPos interiorAnchor = site.interiorAnchor();
        OldIronMineLayout.Plan interiorPlan = OldIronMineLayout.create(interiorAnchor, forward);
        var authority = MineAuthoredLocationProjection.beginOldIron(
                surfaceLevel, surfaceAnchor, interiorAnchor, roadApproach);
        if (!authority.placementOwnedByCaller()) {
            return CreateResult.ALREADY_EXISTS;
        }
        if (!data.begin(
                "megamining:old_iron_mine",
                Level.OVERWORLD.location().toString(),
                20,
                interiorPlan.deposits())) {
            MineAuthoredLocationProjection.fail(
                    surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE, authority.record().key());
            return CreateResult.ALREADY_EXISTS;
        }
        schedule(surfaceLevel, surfaceAnchor, interiorAnchor,
                OldIronMineSurfaceLayout.create(surfaceAnchor, forward), interiorPlan);
        return CreateResult.STARTED;
    }

    /**
     * Converts a ledger whose layout is older than version 20 to the physical overworld mine. The
     * resource-migration check comes first and wins over every other condition. An overworld
     * ledger is upgraded in place; a ledger in the separate mine dimension is rebuilt at the
     * canonical surface anchor.
     */
    public static CreateResult migrateLegacy(ServerLevel surfaceLevel) {
        if (activeJob != null) {
            return CreateResult.BUSY;
        }
        MineWorldData data = MineWorldData.get(surfaceLevel);
        MineAuthoredLocationProjection.AnchorPair canonical = MineAuthoredLocationProjection
                .currentOldIron(surfaceLevel.getServer()).orElse(null);
        if (MineResourceMigrationService.supportsOldIronSource(data.layoutVersion())) {
            return CreateResult.RESOURCE_MIGRATION_PENDING;
        }
        if (canonical == null
                || data.layoutVersion() >= 20
                || !"megamining:old_iron_mine".equals(data.mineId())) {
            return CreateResult.NOT_LEGACY_LAYOUT;
        }
        // An overworld dimension means the mine is already physical, so only its layout is
        // replaced, and that needs the old footprint to be restorable.
        if (Level.OVERWORLD.location().toString().equals(data.dimension())) {
            if (!OldIronMineLayout.canRestoreFootprint(data.layoutVersion())) {
                return CreateResult.FRESH_WORLD_REQUIRED;
            }
            return upgradePhysicalInPlace(surfaceLevel, data);
        }
        if (!MineDimensions.OLD_IRON_MINE.location().toString().equals(data.dimension())) {
            return CreateResult.NOT_LEGACY_LAYOUT;
        }
        ServerLevel legacyLevel = surfaceLevel.getServer().getLevel(MineDimensions.OLD_IRON_MINE);
        // Players inside the legacy mine dimension block migration; when that level is not loaded
        // (null), no player can be inside and migration goes ahead.
        if (legacyLevel != null && !legacyLevel.players().isEmpty()) {
            return CreateResult.MIGRATION_PLAYER_INSIDE;
        }
        // Forward comes from MineGeometry.outward between the ready starter shelter's anchor, or
        // the world spawn when no shelter is ready, and the canonical surface anchor.
        BlockPos shelterAnchor = StarterShelterApi.readyShelter(surfaceLevel)
                .map(StarterShelterApi.Shelter::anchor).orElse(surfaceLevel.getSharedSpawnPos());
        Direction forward = MineGeometry.outward(shelterAnchor, canonical.surface());
        InitialMineRoadBoundary.Admission admission = InitialMineRoadBoundary.forLevel(
                surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE,
                1,
                canonical.surface(), forward);
        if (admission.pending()) {
            return CreateResult.BUSY;
        }
        if (!admission.accepted()) {
            MegaMining.LOGGER.error(
                    admission.failureMessage(AuthoredMineDefinition.OLD_IRON_MINE));
            return CreateResult.ROAD_BOUNDARY_REJECTED;
        }
        // The interior anchor is recomputed from surface and forward; the interior from the
        // canonical record is not reused.
        BlockPos interiorAnchor = MineGeometry.interiorAnchor(canonical.surface(), forward);
        // Surface plan uses the legacy-migration variant, which is also given the level.
        OldIronMineSurfaceLayout.Plan surfacePlan = OldIronMineSurfaceLayout.createForLegacyMigration(
                surfaceLevel, canonical.surface(), forward);
        OldIronMineLayout.Plan interiorPlan = OldIronMineLayout.create(interiorAnchor, forward);
        var authority = MineAuthoredLocationProjection.beginOldIronProjectionMigration(
                surfaceLevel,
                new MineAuthoredLocationProjection.AnchorPair(canonical.surface(), interiorAnchor),
                admission.expectedHandoff());
        // On ledger refusal both the ledger and the record that was just begun are failed, so
        // neither stays half-begun.
        if (!data.migrateToPhysicalMine(
                Level.OVERWORLD.location().toString(), 20, interiorPlan.deposits())) {
            data.markFailed("mine ledger rejected canonical physical migration anchors");
            MineAuthoredLocationProjection.fail(
                    surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE, authority.key());
            return CreateResult.NOT_LEGACY_LAYOUT;
        }
        schedule(surfaceLevel, canonical.surface(), interiorAnchor, surfacePlan, interiorPlan);
        return CreateResult.MIGRATION_STARTED;
    }

    /**
     * Rebuilds an ACTIVE physical mine on the same surface anchor with a freshly computed interior
     * anchor. The old version's combined surface and interior bounds are used both to refuse while
     * a player stands inside and, through the Relocation record, to clean up after surface
     * placement.
     */
    private static CreateResult upgradePhysicalInPlace(ServerLevel level, MineWorldData data) {
        MineAuthoredLocationProjection.AnchorPair canonical = MineAuthoredLocationProjection
                .currentOldIron(level.getServer()).orElse(null);
        if (canonical == null || data.state() != MineWorldData.State.ACTIVE) {
            return CreateResult.NOT_LEGACY_LAYOUT;
        }
        BlockPos surface = canonical.surface();
        BlockPos interior = canonical.interior();
        // Forward for the old layout is read back from the saved surface-to-interior pair.
        Direction forward = MineGeometry.forward(surface, interior);
        InitialMineRoadBoundary.Admission admission = InitialMineRoadBoundary.forLevel(
                level, AuthoredMineDefinition.OLD_IRON_MINE,
                1, surface, forward);
        if (admission.pending()) {
            return CreateResult.BUSY;
        }
        if (!admission.accepted()) {
            MegaMining.LOGGER.error(
                    admission.failureMessage(AuthoredMineDefinition.OLD_IRON_MINE));
            return CreateResult.ROAD_BOUNDARY_REJECTED;
        }
        int oldLayoutVersion = data.layoutVersion();
        BoundingBox legacyBounds = MineGeometry.combinedBounds(
                OldIronMineSurfaceLayout.legacyBounds(surface, forward, oldLayoutVersion),
                OldIronMineLayout.legacyBounds(oldLayoutVersion, interior, forward));
        // Block positions are checked against a BoundingBox, whose bounds are inclusive block
        // coordinates.
        if (level.players().stream().anyMatch(player -> legacyBounds.isInside(player.blockPosition()))) {
            return CreateResult.MIGRATION_PLAYER_INSIDE;
        }
        BlockPos newInterior = MineGeometry.interiorAnchor(surface, forward);
        OldIronMineLayout.Plan interiorPlan = OldIronMineLayout.create(newInterior, forward);
        // The relocation surface plan is given the same surface anchor and forward for both the
        // old and new site.
        OldIronMineSurfaceLayout.Plan surfacePlan = OldIronMineSurfaceLayout.createForRelocation(
                level, surface, interior, forward, oldLayoutVersion, surface, forward);
        var authority = MineAuthoredLocationProjection.beginOldIronReplacement(level,
                new MineAuthoredLocationProjection.AnchorPair(surface, newInterior),
                admission.expectedHandoff());
        // The ledger is switched to version 20 and the new deposits only after the record's
        // replacement has begun; a refusal fails both.
        if (!data.upgradePhysicalMine(20, interiorPlan.deposits())) {
            data.markFailed("mine ledger rejected canonical in-place replacement anchors");
            MineAuthoredLocationProjection.fail(level, AuthoredMineDefinition.OLD_IRON_MINE, authority.key());
            return CreateResult.NOT_LEGACY_LAYOUT;
        }
        // Passing a Relocation makes the surface phase end with finishRelocationSurface, which
        // clears tagged mobs in the old bounds and moves the foreman.
        schedule(level, surface, newInterior, surfacePlan, interiorPlan,
                new Relocation(surface, interior, oldLayoutVersion));
        return CreateResult.MIGRATION_STARTED;
    }

    /**
     * Moves an existing physical mine to the replacement site. The current footprint must be
     * restorable, and no player may stand inside the current mine.
     */
    public static CreateResult relocatePhysical(ServerLevel surfaceLevel, MineSurfacePlanner.Site replacement) {
        if (activeJob != null) {
            return CreateResult.BUSY;
        }
        MineWorldData data = MineWorldData.get(surfaceLevel);
        MineAuthoredLocationProjection.AnchorPair canonical = MineAuthoredLocationProjection
                .currentOldIron(surfaceLevel.getServer()).orElse(null);
        if (!MineGeometry.isPhysicalMine(data, surfaceLevel) || canonical == null) {
            return CreateResult.NOT_PHYSICAL_LAYOUT;
        }
        BlockPos oldSurface = canonical.surface();
        BlockPos oldInterior = canonical.interior();
        if (!OldIronMineLayout.canRestoreFootprint(data.layoutVersion())) {
            return CreateResult.FRESH_WORLD_REQUIRED;
        }
        // Uses MineGeometry.contains with the ledger and current anchors rather than the legacy
        // bounds used by the in-place upgrade.
        if (surfaceLevel.players().stream().anyMatch(player ->
                MineGeometry.contains(data, oldSurface, oldInterior, surfaceLevel, player.blockPosition()))) {
            return CreateResult.RELOCATION_PLAYER_INSIDE;
        }
        BlockPos newSurface = replacement.surfaceAnchor();
        BlockPos newInterior = replacement.interiorAnchor();
        InitialMineRoadBoundary.Admission admission = InitialMineRoadBoundary.forLevel(
                surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE,
                1, newSurface, replacement.forward());
        if (admission.pending()) {
            return CreateResult.BUSY;
        }
        if (!admission.accepted()) {
            MegaMining.LOGGER.error(
                    admission.failureMessage(AuthoredMineDefinition.OLD_IRON_MINE));
            return CreateResult.ROAD_BOUNDARY_REJECTED;
        }
        // The interior plan is built only at the new site, while the surface plan is built from
        // both the old and new anchors and forwards.
        OldIronMineLayout.Plan interiorPlan = OldIronMineLayout.create(newInterior, replacement.forward());
        Direction oldForward = MineGeometry.forward(oldSurface, oldInterior);
        int oldLayoutVersion = data.layoutVersion();
        OldIronMineSurfaceLayout.Plan surfacePlan = OldIronMineSurfaceLayout.createForRelocation(
                surfaceLevel, oldSurface, oldInterior, oldForward, oldLayoutVersion,
                newSurface, replacement.forward());
        var authority = MineAuthoredLocationProjection.beginOldIronReplacement(surfaceLevel,
                new MineAuthoredLocationProjection.AnchorPair(newSurface, newInterior),
                admission.expectedHandoff());
        // Ledger refusal fails the ledger and the begun replacement record and reports
        // NOT_PHYSICAL_LAYOUT.
        if (!data.relocatePhysicalMine(20, interiorPlan.deposits())) {
            data.markFailed("mine ledger rejected canonical relocation anchors");
            MineAuthoredLocationProjection.fail(surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE, authority.key());
            return CreateResult.NOT_PHYSICAL_LAYOUT;
        }
        schedule(surfaceLevel, newSurface, newInterior, surfacePlan, interiorPlan,
                new Relocation(oldSurface, oldInterior, oldLayoutVersion));
        return CreateResult.RELOCATION_STARTED;
    }

    /**
     * Reconciles the ledger with the authored-location record after a server start and, when the
     * ledger ends up PREPARING with anchors that pass every check, schedules the build again. Each
     * inconsistent combination marks the ledger failed and returns at once. A pending admission
     * returns without changing anything and schedules nothing on this call.
     */
    public static void resumeAfterServerStart(MinecraftServer server) {
        activeJob = null;
        ServerLevel surfaceLevel = server.overworld();
        MineWorldData data = MineWorldData.get(surfaceLevel);
        MineWorldData.LegacyAnchorState legacy = data.legacyAnchorState();
        // Legacy anchor state must carry both anchors; if one is missing the ledger is failed and
        // the legacy state cleared so the same incomplete pair is not seen again.
        if (legacy != null) {
            if (legacy.surface() == null || legacy.interior() == null) {
                data.markFailed("legacy mine anchor projection is incomplete");
                data.clearLegacyAnchorState();
                return;
            }
            Direction legacyForward = MineGeometry.forward(legacy.surface(), legacy.interior());
            var legacyAdmission = InitialMineRoadBoundary.forLevel(
                    surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE,
                    1, legacy.surface(), legacyForward);
            if (legacyAdmission.pending()) {
                return;
            }
            if (!legacyAdmission.accepted()) {
                data.markFailed(legacyAdmission.failureMessage(AuthoredMineDefinition.OLD_IRON_MINE));
                MegaMining.LOGGER.error(
                        legacyAdmission.failureMessage(AuthoredMineDefinition.OLD_IRON_MINE));
                return;
            }
            // After the road boundary accepts, the legacy anchors are adopted into the
            // authored-location record together with the expected handoff.
            MineAuthoredLocationProjection.adoptLegacyOldIronAnchors(
                    surfaceLevel, data, legacyAdmission.expectedHandoff());
        }
        AuthoredLocationRecord record = MineAuthoredLocationProjection.oldIronRecord(server).orElse(null);
        // The next four checks run in order: ACTIVE or PREPARING needs a record; any bound ledger
        // with a record needs a complete canonical pair; ACTIVE with a FAILED record fails;
        // UNBOUND with any record not PREPARING fails.
        if ((data.state() == MineWorldData.State.ACTIVE
                || data.state() == MineWorldData.State.PREPARING)
                && record == null) {
            data.markFailed("mine ledger has no canonical authored-location record");
            return;
        }
        if (data.state() != MineWorldData.State.UNBOUND && record != null
                && MineAuthoredLocationProjection.canonicalOldIron(server).isEmpty()) {
            data.markFailed("canonical authored-location record has no complete mine-anchor pair");
            return;
        }
        if (data.state() == MineWorldData.State.ACTIVE && record != null
                && record.lifecycle() == LocationLifecycle.FAILED) {
            data.markFailed("canonical authored-location replacement is failed");
            return;
        }
        if (data.state() == MineWorldData.State.UNBOUND && record != null
                && record.lifecycle() != LocationLifecycle.PREPARING) {
            data.markFailed("unbound mine ledger conflicts with a terminal authored-location record");
            return;
        }
        MineAuthoredLocationProjection.AnchorPair persisted = MineAuthoredLocationProjection
                .canonicalOldIron(server).orElse(null);
        // Persisted anchors are checked against the road boundary's expected handoff the same way
        // as on retry in create.
        if (record != null && persisted != null) {
            Direction persistedForward = MineGeometry.forward(
                    persisted.surface(), persisted.interior());
            InitialMineRoadBoundary.Admission admission = InitialMineRoadBoundary.forLevel(
                    surfaceLevel,
                    AuthoredMineDefinition.OLD_IRON_MINE,
                    1,
                    persisted.surface(), persistedForward);
            if (admission.pending()) {
                return;
            }
            if (!admission.accepted() || !MineAuthoredLocationProjection.matchesOldIronAnchors(
                    record, persisted, admission.expectedHandoff())) {
                String reason = admission.accepted()
                        ? "Old Iron persisted authority anchors disagree with its canonical road handoff"
                        : admission.failureMessage(AuthoredMineDefinition.OLD_IRON_MINE);
                data.markFailed(reason);
                // Only a PREPARING record is failed here; terminal records are left as they are.
                if (record.lifecycle() == LocationLifecycle.PREPARING) {
                    MineAuthoredLocationProjection.fail(
                            surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE,
                            record.key());
                }
                MegaMining.LOGGER.error(reason);
                return;
            }
        }
        // commit runs before markActive in placeSlice, so a stop between the two leaves a
        // PREPARING ledger beside a COMMITTED record; marking the ledger active finishes that
        // build.
        if (data.state() == MineWorldData.State.PREPARING && record != null
                && record.lifecycle() == LocationLifecycle.COMMITTED) {
            data.markActive();
            return;
        }
        // The reverse mismatch: the ledger already failed but the record is still preparing, so
        // the record is failed to match.
        if (data.state() == MineWorldData.State.FAILED && record != null
                && record.lifecycle() == LocationLifecycle.PREPARING) {
            MineAuthoredLocationProjection.fail(surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE, record.key());
            return;
        }
        MineAuthoredLocationProjection.AnchorPair canonical = MineAuthoredLocationProjection
                .unfinishedOldIron(server).orElse(null);
        MineAuthoredLocationProjection.AnchorPair replacementSource = MineAuthoredLocationProjection
                .replacementSourceOldIron(server).orElse(null);
        // Unfinished anchors from layout 19 or 20 are checked again while the ledger is UNBOUND or
        // PREPARING. The record may be null here and is passed as is to matchesOldIronAnchors.
        if (canonical != null && (data.layoutVersion() == 20
                || data.layoutVersion() == 19)
                && (data.state() == MineWorldData.State.UNBOUND
                || data.state() == MineWorldData.State.PREPARING)) {
            Direction savedForward = MineGeometry.forward(canonical.surface(), canonical.interior());
            InitialMineRoadBoundary.Admission admission = InitialMineRoadBoundary.forLevel(
                    surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE,
                    1,
                    canonical.surface(), savedForward);
            if (admission.pending()) {
                return;
            }
            if (!admission.accepted() || !MineAuthoredLocationProjection.matchesOldIronAnchors(
                    record, canonical, admission.expectedHandoff())) {
                String reason = admission.accepted()
                        ? "Old Iron saved authority anchors disagree with its canonical road handoff"
                        : admission.failureMessage(AuthoredMineDefinition.OLD_IRON_MINE);
                data.markFailed(reason);
                if (record != null && record.lifecycle() == LocationLifecycle.PREPARING) {
                    MineAuthoredLocationProjection.fail(
                            surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE,
                            record.key());
                }
                MegaMining.LOGGER.error(reason);
                return;
            }
        }
        // A PREPARING ledger with a FAILED record is repaired, then the record is reloaded;
        // orElseThrow throws if no record follows the repair.
        if (data.state() == MineWorldData.State.PREPARING && record != null
                && record.lifecycle() == LocationLifecycle.FAILED) {
            MineAuthoredLocationProjection.repair(surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE);
            record = MineAuthoredLocationProjection.oldIronRecord(server).orElseThrow();
        }
        // An UNBOUND ledger with an unfinished pair means the record was reserved but the ledger
        // begin was not saved, so begin is redone with version 20 and the planned deposits.
        // Refusal throws instead of marking failed.
        if (data.state() == MineWorldData.State.UNBOUND && canonical != null) {
            Direction forward = MineGeometry.forward(canonical.surface(), canonical.interior());
            OldIronMineLayout.Plan plan = OldIronMineLayout.create(canonical.interior(), forward);
            if (!data.begin("megamining:old_iron_mine", Level.OVERWORLD.location().toString(),
                    20, plan.deposits())) {
                throw new IllegalStateException("Could not recover reserved Old Iron ledger after restart");
            }
        } else if (data.state() == MineWorldData.State.ACTIVE && canonical != null) {
            Direction forward = MineGeometry.forward(canonical.surface(), canonical.interior());
            OldIronMineLayout.Plan plan = OldIronMineLayout.create(canonical.interior(), forward);
            boolean recovered = Level.OVERWORLD.location().toString().equals(data.dimension())
                    ? data.relocatePhysicalMine(20, plan.deposits())
                    : data.migrateToPhysicalMine(Level.OVERWORLD.location().toString(),
                    20, plan.deposits());
            if (!recovered) {
                throw new IllegalStateException("Could not recover Old Iron replacement ledger after restart");
            }
        }
        // Every case that does not leave the ledger PREPARING stops here without a job.
        if (data.state() != MineWorldData.State.PREPARING) {
            return;
        }
        // Read again because the repair and ledger recovery above may change the unfinished pair.
        canonical = MineAuthoredLocationProjection.unfinishedOldIron(server).orElse(null);
        // Only an Old Iron ledger with layout 19 or 20 in the overworld can resume on its own;
        // anything else is failed together with a preparing record.
        if (canonical == null
                || (data.layoutVersion() != 20
                && data.layoutVersion() != 19)
                || !"megamining:old_iron_mine".equals(data.mineId())
                || !Level.OVERWORLD.location().toString().equals(data.dimension())) {
            data.markFailed("saved mine layout requires an explicit migration");
            MineAuthoredLocationProjection.oldIronRecord(server)
                    .filter(candidate -> candidate.lifecycle() == LocationLifecycle.PREPARING)
                    .ifPresent(candidate -> MineAuthoredLocationProjection.fail(
                            surfaceLevel, AuthoredMineDefinition.OLD_IRON_MINE, candidate.key()));
            return;
        }
        // The replacement source was read before the recovery steps above; a source whose
        // footprint cannot be restored fails the build instead of reaching the throwing guard in
        // scheduleRelocation.
        if (replacementSource != null) {
            if (!OldIronMineLayout.canRestoreFootprint(data.replacementSourceLayoutVersion())) {
                data.markFailed("saved relocation source has no exact cleanup footprint; create a fresh world");
                MineAuthoredLocationProjection.oldIronRecord(server)
                        .filter(candidate -> candidate.lifecycle() == LocationLifecycle.PREPARING)
                        .ifPresent(candidate -> MineAuthoredLocationProjection.fail(
                                surfaceLevel,
                                AuthoredMineDefinition.OLD_IRON_MINE,
                                candidate.key()));
                return;
            }
            scheduleRelocation(surfaceLevel, replacementSource.surface(),
                    replacementSource.interior(), data.replacementSourceLayoutVersion(),
                    canonical.surface(), canonical.interior());
        } else {
            // The three-argument schedule picks the surface layout from the ledger version, so a
            // resumed version 19 build uses the legacy surface layout.
            schedule(surfaceLevel, canonical.surface(), canonical.interior());
        }
        MegaMining.LOGGER.info("Resuming authored mine surface {} and interior {}",
                canonical.surface().toShortString(), canonical.interior().toShortString());
    }

    /**
     * Advances the active job by at most one step per call: a preload check or one placement
     * slice. A RuntimeException or Error fails the job, which releases chunks and clears
     * activeJob, and is then rethrown so the server still sees it.
     */
    public static void tick(MinecraftServer server) {
        Job job = activeJob;
        if (job == null) {
            return;
        }
        // levelFor returns the overworld for every phase; the null branch fails the ledger and any
        // unfinished record and drops the job.
        ServerLevel level = levelFor(server, job.phase);
        if (level == null) {
            MineWorldData.get(server.overworld()).markFailed("Overworld disappeared during mine construction");
            AuthoredLocationAuthority.unfinished(server, OldIronMineLocationProvider.ID).ifPresent(record ->
                    MineAuthoredLocationProjection.fail(
                            server.overworld(), AuthoredMineDefinition.OLD_IRON_MINE, record.key()));
            activeJob = null;
            return;
        }
        try {
            // Preload phases only wait on chunk loading and do not use the shared work budget.
            if (job.phase == Phase.SURFACE_PRELOAD || job.phase == Phase.INTERIOR_PRELOAD) {
                acceptPreload(level, job);
                return;
            }
            if (!AuthoredLocationWorkBudget.tryClaim(server, WORK_BUDGET_OWNER)) {
                return;
            }
            placeSlice(level, job);
        } catch (RuntimeException | Error failure) {
            fail(level, job, "unexpected placement failure: " + failure.getMessage());
            throw failure;
        }
    }

    /**
     * Builds both plans from the saved anchors, with forward derived from surface to interior.
     * Ledger layout 20 or higher selects the current surface layout, and below 20 the legacy one;
     * the interior plan is built for the ledger's own version.
     */
    private static void schedule(ServerLevel surfaceLevel, BlockPos surfaceAnchor, BlockPos interiorAnchor) {
        Direction forward = MineGeometry.forward(surfaceAnchor, interiorAnchor);
        schedule(surfaceLevel, surfaceAnchor, interiorAnchor,
                MineWorldData.get(surfaceLevel).layoutVersion() >= 20
                        ? OldIronMineSurfaceLayout.create(surfaceAnchor, forward)
                        : OldIronMineSurfaceLayout.createLegacy(surfaceAnchor, forward),
                OldIronMineLayout.createForLayout(
                        interiorAnchor, forward, MineWorldData.get(surfaceLevel).layoutVersion()));
    }

    private static void schedule(
            ServerLevel surfaceLevel,
            BlockPos surfaceAnchor,
            BlockPos interiorAnchor,
            OldIronMineSurfaceLayout.Plan surfacePlan,
            OldIronMineLayout.Plan interiorPlan) {
        schedule(surfaceLevel, surfaceAnchor, interiorAnchor, surfacePlan, interiorPlan, null);
    }

    /**
     * Reconciles the passage between the surface and interior placement lists; the job keeps the
     * corrected interior list from the reconciliation, not the plan's raw list. Only the surface
     * plan's chunks are preloaded now, and interior chunks follow after surface placement. The new
     * Job replaces activeJob and starts in SURFACE_PRELOAD at placement index 0. Anchors are
     * stored immutable because BlockPos may be a mutable subclass.
     */
    private static void schedule(
            ServerLevel surfaceLevel,
            BlockPos surfaceAnchor,
            BlockPos interiorAnchor,
            OldIronMineSurfaceLayout.Plan surfacePlan,
            OldIronMineLayout.Plan interiorPlan,
            @Nullable Relocation relocation) {
        Direction forward = MineGeometry.forward(surfaceAnchor, interiorAnchor);
        MinePassageConnection.Result connection = MinePassageConnection.reconcile(
                surfacePlan.placements(), interiorPlan.placements(),
                surfaceAnchor, interiorAnchor, forward);
        AuthoredLocationChunkService.PreloadHandle preload =
                AuthoredLocationChunkService.preload(surfaceLevel, surfacePlan.affectedChunks());
        activeJob = new Job(
                surfaceAnchor.immutable(),
                interiorAnchor.immutable(),
                surfacePlan.placements(),
                connection.interiorPlacements(),
                interiorPlan.deposits(),
                interiorPlan.rewardCaches(),
                preload,
                relocation);
        MegaMining.LOGGER.info(
                "Prepared {} surface and {} interior placements for {} ({} passage corrections)",
                surfacePlan.placements().size(), connection.interiorPlacements().size(),
                "megamining:old_iron_mine", connection.corrections());
    }

    /**
     * Builds the surface plan from both the old and new sites and pairs it with a fresh version 20
     * interior plan at the new site. The footprint check duplicates the callers' own checks and
     * throws if a caller skipped them.
     */
    private static void scheduleRelocation(
            ServerLevel surfaceLevel,
            BlockPos oldSurface,
            BlockPos oldInterior,
            int oldLayoutVersion,
            BlockPos newSurface,
            BlockPos newInterior) {
        if (!OldIronMineLayout.canRestoreFootprint(oldLayoutVersion)) {
            throw new IllegalArgumentException(
                    "Relocation source layout has no exact cleanup footprint: "
                            + oldLayoutVersion);
        }
        Direction oldForward = MineGeometry.forward(oldSurface, oldInterior);
        Direction newForward = MineGeometry.forward(newSurface, newInterior);
        schedule(surfaceLevel, newSurface, newInterior,
                OldIronMineSurfaceLayout.createForRelocation(surfaceLevel, oldSurface, oldInterior, oldForward,
                        oldLayoutVersion, newSurface, newForward),
                OldIronMineLayout.create(newInterior, newForward),
                new Relocation(oldSurface, oldInterior, oldLayoutVersion));
    }

    /**
     * Does nothing until the preload future is done. The joined list must be as long as the
     * requested chunk list, otherwise the build fails. A successful preload moves SURFACE_PRELOAD
     * to SURFACE_PLACE and INTERIOR_PRELOAD to INTERIOR_PLACE. join wraps a failed load in
     * CompletionException, whose cause is logged.
     */
    private static void acceptPreload(ServerLevel level, Job job) {
        if (job.preload != null && job.preload.future().isDone()) {
            try {
                if (job.preload.future().join().size() != job.preload.chunks().size()) {
                    fail(level, job, "one or more mine chunks could not reach FULL status");
                    return;
                }
                job.phase = job.phase == Phase.SURFACE_PRELOAD ? Phase.SURFACE_PLACE : Phase.INTERIOR_PLACE;
            } catch (CompletionException exception) {
                fail(level, job, "chunk preload failed: " + exception.getCause());
            }
        }
    }

    /**
     * Places up to MAX_PLACEMENTS_PER_TICK entries of the current phase's list, resuming at
     * job.placementIndex. When the list is finished, the surface phase hands over to interior
     * preload; the interior phase instead verifies the result and activates the mine.
     */
    private static void placeSlice(ServerLevel level, Job job) {
        List<OldIronMineLayout.Placement> placements = job.phase == Phase.SURFACE_PLACE
                ? job.surfacePlacements : job.interiorPlacements;
        MineWorldData data = MineWorldData.get(level);
        int processed = 0;
        while (job.placementIndex < placements.size() && processed < MAX_PLACEMENTS_PER_TICK) {
            // The index moves forward before the placement is handled, so each early-return retry
            // path steps it back one to handle the same placement next tick.
            OldIronMineLayout.Placement placement = placements.get(job.placementIndex++);
            // A linear search over the cache plans for each placement; a match turns the placement
            // into a reward-cache step.
            MineRewardCachePlan rewardCache = rewardCacheAt(job.rewardCaches, placement.position());
            if (rewardCache != null) {
                // While Lootr conversion is unavailable the build stalls on this placement without
                // failing and tries again each tick.
                if (!LootrContainerConversionService.isAvailable(level)) {
                    job.placementIndex--;
                    return;
                }
                // The container block is placed again on every retry before initializeOne; a false
                // result stalls as well, while an IllegalStateException fails the whole build.
                MineConstructionPlacement.place(level, placement.position(), placement.state(), 4);
                try {
                    if (!MineRewardCacheService.initializeOne(
                            level, AuthoredMineDefinition.OLD_IRON_MINE, rewardCache)) {
                        job.placementIndex--;
                        return;
                    }
                } catch (IllegalStateException invalidCache) {
                    fail(level, job, invalidCache.getMessage());
                    return;
                }
                processed++;
                continue;
            }
            // Resource blocks whose position the ledger records as consumed are placed as air, so
            // deposits mined earlier are not restored by a rebuild or relocation.
            ResourceKind resource = MegaMiningBlocks.resourceKind(placement.state());
            if (resource != null && data.isConsumed(placement.position())) {
                MineConstructionPlacement.place(
                        level, placement.position(), Blocks.AIR.defaultBlockState(), 2);
            } else {
                MineConstructionPlacement.place(
                        level, placement.position(), placement.state(), 2);
            }
            processed++;
        }
        // More placements remain; the next tick picks up at placementIndex.
        if (job.placementIndex < placements.size()) {
            return;
        }
        // The surface list is done: relocation cleanup runs first, the surface preload is
        // released, and the index is reset because both phases share it. Interior chunks, one per
        // distinct ChunkPos, are then requested.
        if (job.phase == Phase.SURFACE_PLACE) {
            if (job.relocation != null) {
                finishRelocationSurface(level, job);
            }
            AuthoredLocationChunkService.release(level, job.preload);
            job.placementIndex = 0;
            job.preload = AuthoredLocationChunkService.preload(level, affectedChunks(job.interiorPlacements));
            job.phase = Phase.INTERIOR_PRELOAD;
            return;
        }
        // Every planned deposit must match its consumed flag against the world. For example, a
        // deposit the ledger marks consumed but still found as ore fails with the resurrected
        // message, and an unconsumed one found missing fails with the missing message.
        for (OldIronMineLayout.Deposit deposit : job.deposits) {
            boolean consumed = data.isConsumed(deposit.position());
            BlockState actualState = level.getBlockState(deposit.position());
            ResourceKind actual = MegaMiningBlocks.resourceKind(actualState);
            if (!MineDepositProjectionPolicy.matches(consumed, actualState.isAir(), actual, deposit.kind())) {
                fail(level, job, (consumed
                        ? "consumed deposit was resurrected at "
                        : "deposit projection is missing at ") + deposit.position().toShortString());
                return;
            }
        }
        // The surface and interior must be joined by a walkable passage in the world; forward is
        // derived again from the stored anchors.
        try {
            MinePassageConnection.requireWorldPassage(
                    level, job.surfaceAnchor, job.interiorAnchor,
                    MineGeometry.forward(job.surfaceAnchor, job.interiorAnchor));
        } catch (IllegalStateException blockedPassage) {
            fail(level, job, blockedPassage.getMessage());
            return;
        }
        // A false result returns without clearing the job, so the next tick reenters placeSlice
        // with the index at the end, skips the loop and repeats every check above.
        try {
            if (!MineRewardCacheService.initialize(
                    level, AuthoredMineDefinition.OLD_IRON_MINE, job.rewardCaches)) {
                return;
            }
        } catch (IllegalStateException invalidCache) {
            fail(level, job, invalidCache.getMessage());
            return;
        }
        // The record is committed before the ledger is marked active; resumeAfterServerStart
        // handles a stop between the two.
        MineAuthoredLocationProjection.commit(level, AuthoredMineDefinition.OLD_IRON_MINE,
                LocationKey.worldSingleton(OldIronMineLocationProvider.ID));
        data.markActive();
        AuthoredLocationChunkService.release(level, job.preload);
        activeJob = null;
        MegaMining.LOGGER.info("Activated {} layout {}: surface {}, interior {}", "megamining:old_iron_mine",
                20, job.surfaceAnchor.toShortString(),
                job.interiorAnchor.toShortString());
    }

    /**
     * Returns the first cache plan at exactly this position, or null when none matches or the list
     * is empty.
     */
    @Nullable
    private static MineRewardCachePlan rewardCacheAt(
            List<MineRewardCachePlan> rewardCaches, BlockPos position) {
        return rewardCaches.stream()
                .filter(cache -> cache.position().equals(position))
                .findFirst()
                .orElse(null);
    }

    /**
     * Runs once, after the surface list is placed in a relocation job. The old cleanup region is
     * the combined legacy surface and interior bounds for the old layout version. Only mobs whose
     * persistent data has the authored-spawn flag set are discarded.
     */
    private static void finishRelocationSurface(ServerLevel level, Job job) {
        Relocation relocation = job.relocation;
        Direction oldForward = MineGeometry.forward(relocation.oldSurface(), relocation.oldInterior());
        BoundingBox oldBounds = MineGeometry.combinedBounds(
                OldIronMineSurfaceLayout.legacyBounds(
                        relocation.oldSurface(), oldForward, relocation.oldLayoutVersion()),
                OldIronMineLayout.legacyBounds(relocation.oldLayoutVersion(), relocation.oldInterior(), oldForward));
        // BoundingBox maxima are inclusive block coordinates while AABB maxima are exclusive, so
        // each maximum gets one added; a box from 10 to 12 becomes 10 to 13 and covers blocks 10,
        // 11 and 12.
        AABB cleanup = new AABB(oldBounds.minX(), oldBounds.minY(), oldBounds.minZ(),
                oldBounds.maxX() + 1, oldBounds.maxY() + 1, oldBounds.maxZ() + 1);
        level.getEntitiesOfClass(Mob.class, cleanup,
                mob -> mob.getPersistentData().getBoolean("megamining:authored_spawn"))
                .forEach(Entity::discard);
        Direction newForward = MineGeometry.forward(job.surfaceAnchor, job.interiorAnchor);
        // The foreman's home sits at the same offset (-4, 0, -2) in each site's forward frame, so
        // both homes are found the same way; the NPC is turned to face the new forward.
        BlockPos oldHome = MineGeometry.at(relocation.oldSurface(), oldForward, -4, 0, -2);
        BlockPos newHome = MineGeometry.at(job.surfaceAnchor, newForward, -4, 0, -2);
        // A failed foreman move is only logged and does not fail the build.
        if (!NpcService.relocateRole(
                level, MineForemanNpcRole.ID, oldHome, newHome, newForward.toYRot())) {
            MegaMining.LOGGER.warn(
                    "Mine foreman could not be moved during physical mine relocation");
        }
    }

    /**
     * One ChunkPos per distinct chunk touched by the placements, in first-seen order, for the
     * interior preload.
     */
    private static List<ChunkPos> affectedChunks(List<OldIronMineLayout.Placement> placements) {
        return placements.stream()
                .map(placement -> new ChunkPos(placement.position()))
                .distinct()
                .toList();
    }

    /**
     * Returns the overworld whatever the phase.
     */
    @Nullable
    private static ServerLevel levelFor(MinecraftServer server, Phase phase) {
        return server.overworld();
    }

    /**
     * Releases the preload handle if one is held, fails the ledger with the reason, fails the
     * unfinished record only if it is still PREPARING, and clears activeJob so a new build can
     * start.
     */
    private static void fail(ServerLevel level, Job job, String reason) {
        if (job.preload != null) {
            AuthoredLocationChunkService.release(level, job.preload);
        }
        MineWorldData.get(level).markFailed(reason);
        AuthoredLocationAuthority.unfinished(level.getServer(), OldIronMineLocationProvider.ID)
                .filter(record -> record.lifecycle() == LocationLifecycle.PREPARING).ifPresent(record ->
                        MineAuthoredLocationProjection.fail(level, AuthoredMineDefinition.OLD_IRON_MINE, record.key()));
        activeJob = null;
        MegaMining.LOGGER.error("Authored mine construction failed: {}", reason);
    }

    /**
     * Order followed by every job: each preload phase leads to its place phase, and surface
     * placement leads to interior preload.
     */
    private enum Phase {
        SURFACE_PRELOAD,
        SURFACE_PLACE,
        INTERIOR_PRELOAD,
        INTERIOR_PLACE
    }

    /**
     * Old-site anchors and layout version, kept so the surface phase can clear tagged mobs from
     * the old bounds and move the foreman.
     */
    private record Relocation(BlockPos oldSurface, BlockPos oldInterior, int oldLayoutVersion) {
    }

    /**
     * State of one build. The lists are fixed when it is created; preload, phase and
     * placementIndex change as tick advances it.
     */
    private static final class Job {
        private final BlockPos surfaceAnchor;
        private final BlockPos interiorAnchor;
        private final List<OldIronMineLayout.Placement> surfacePlacements;
        private final List<OldIronMineLayout.Placement> interiorPlacements;
        private final List<OldIronMineLayout.Deposit> deposits;
        private final List<MineRewardCachePlan> rewardCaches;
        @Nullable
        private final Relocation relocation;
        /**
         * Holds the surface handle first and is replaced by the interior handle once surface
         * placement finishes.
         */
        private AuthoredLocationChunkService.PreloadHandle preload;
        private Phase phase = Phase.SURFACE_PRELOAD;
        /**
         * Shared by both place phases and reset to 0 between them.
         */
        private int placementIndex;

        private Job(BlockPos surfaceAnchor, BlockPos interiorAnchor,
                    List<OldIronMineLayout.Placement> surfacePlacements,
                    List<OldIronMineLayout.Placement> interiorPlacements,
                    List<OldIronMineLayout.Deposit> deposits,
                    List<MineRewardCachePlan> rewardCaches,
                    AuthoredLocationChunkService.PreloadHandle preload,
                    @Nullable Relocation relocation) {
            this.surfaceAnchor = surfaceAnchor;
            this.interiorAnchor = interiorAnchor;
            this.surfacePlacements = surfacePlacements;
            this.interiorPlacements = interiorPlacements;
            this.deposits = deposits;
            this.rewardCaches = rewardCaches;
            this.preload = preload;
            this.relocation = relocation;
        }
    }

    /**
     * Outcome returned by the public entry points: the STARTED variants mean a job was scheduled,
     * and every other value means nothing was scheduled.
     */
    public enum CreateResult {
        STARTED,
        MIGRATION_STARTED,
        RELOCATION_STARTED,
        RETRY_STARTED,
        ROAD_BOUNDARY_REJECTED,
        BUSY,
        ALREADY_EXISTS,
        INCOMPATIBLE_FAILED_LAYOUT,
        MISSING_INTERIOR_DIMENSION,
        RESOURCE_MIGRATION_PENDING,
        NOT_LEGACY_LAYOUT,
        FRESH_WORLD_REQUIRED,
        MIGRATION_PLAYER_INSIDE,
        NOT_PHYSICAL_LAYOUT,
        RELOCATION_PLAYER_INSIDE
    }
}
