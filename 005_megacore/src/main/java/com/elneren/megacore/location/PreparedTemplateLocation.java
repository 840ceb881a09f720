/*
 * Turns a registered native structure into an authored location plan: each registration records
 * the location's prepared geometry and a structure-origin anchor role, then installs a planner
 * that generates the structure at candidate chunks until one fits. A candidate must produce a
 * non-empty valid start, stay clear of already accepted reservations and keep its root centre
 * within the policy's radius band around the road origin. The plan then carries primary, approach,
 * safe-arrival and structure-origin anchors, and optional terrain forming when a floor offset is
 * set. A saved record pins the chunk and approach so the same plan is rebuilt on later runs.
 * `exterior` picks the approach column beside the structure's box.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.OwnedRoadOriginResolver;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadOrigin;
import com.elneren.megacore.world.road.RoadTerrainSampler;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Binds a native structure/template to an authored role and to prepared materialization. */
public final class PreparedTemplateLocation {
    /**
     * Only static registration helpers; never instantiated.
     */
    private PreparedTemplateLocation() {}

    /** Registers a native template that is materialized with its chunks. */
    public static void register(
            net.minecraft.resources.ResourceLocation id,
            net.minecraft.resources.ResourceLocation structureId) {
        // Chunk materialization with no floor offset, so the planner is registered without terrain
        // forming.
        register(id, structureId, PreparedLocationWorldgen.Materialization.CHUNKS);
    }

    /** Registers an authored template whose plan must pass the given check before it is committed. */
    public static void register(
            net.minecraft.resources.ResourceLocation id,
            net.minecraft.resources.ResourceLocation structureId,
            java.util.function.BiPredicate<net.minecraft.server.level.ServerLevel, PreparedLocationWorldgen.Plan> beforeCommit) {
        // Same as the chunk form but the caller's check replaces the always-true one used by the
        // other overloads.
        register(id, structureId, PreparedLocationWorldgen.Materialization.CHUNKS,
                OptionalInt.empty(), false, beforeCommit);
    }

    /** Registers a quest-owned native template. */
    public static void registerQuestOwned(
            net.minecraft.resources.ResourceLocation id,
            net.minecraft.resources.ResourceLocation structureId) {
        // Quest materialization with no floor offset, so no terrain forming is planned.
        register(id, structureId, PreparedLocationWorldgen.Materialization.QUEST);
    }

    /** Registers a surface template whose floor sits at the given offset above its root piece. */
    public static void registerSurface(
            net.minecraft.resources.ResourceLocation id,
            net.minecraft.resources.ResourceLocation structureId,
            int floorOffset,
            boolean questOwned) {
        // The fixed offset makes the planner terrain-forming; `questOwned` only selects the
        // materialization.
        register(id, structureId,
                questOwned ? PreparedLocationWorldgen.Materialization.QUEST
                        : PreparedLocationWorldgen.Materialization.CHUNKS,
                OptionalInt.of(floorOffset));
    }

    /** Registers a chunk-materialized surface template that keeps the legacy quest-mode resolution. */
    public static void registerChunkSurface(
            net.minecraft.resources.ResourceLocation id,
            net.minecraft.resources.ResourceLocation structureId,
            int floorOffset) {
        // Passing `true` makes the planner choose the materialization at plan time through
        // PreparedSurfaceGeneration, so CHUNKS here is the value used only when that legacy path
        // is not taken.
        register(id, structureId, PreparedLocationWorldgen.Materialization.CHUNKS,
                OptionalInt.of(floorOffset), true);
    }

    /** Registers a native template whose floor comes from the template's native ground delta. */
    public static void registerNativeSurface(
            net.minecraft.resources.ResourceLocation id,
            net.minecraft.resources.ResourceLocation structureId) {
        // Integer.MIN_VALUE is the marker that `prepare` checks to read the floor from the root
        // pool piece instead of adding an offset.
        register(id, structureId, PreparedLocationWorldgen.Materialization.CHUNKS,
                OptionalInt.of(Integer.MIN_VALUE));
    }

    /**
     * Every overload funnels into the six-argument form below, filling defaults: no floor offset,
     * no legacy resolution, and a check that accepts every plan.
     */
    private static void register(
            net.minecraft.resources.ResourceLocation id,
            net.minecraft.resources.ResourceLocation structureId,
            PreparedLocationWorldgen.Materialization materialization) {
        register(id, structureId, materialization, OptionalInt.empty());
    }

    private static void register(
            net.minecraft.resources.ResourceLocation id,
            net.minecraft.resources.ResourceLocation structureId,
            PreparedLocationWorldgen.Materialization materialization,
            OptionalInt floorOffset) {
        register(id, structureId, materialization, floorOffset, false);
    }

    private static void register(
            net.minecraft.resources.ResourceLocation id,
            net.minecraft.resources.ResourceLocation structureId,
            PreparedLocationWorldgen.Materialization materialization,
            OptionalInt floorOffset,
            boolean retainLegacyQuestMode) {
        register(id, structureId, materialization, floorOffset, retainLegacyQuestMode, (level, plan) -> true);
    }

    private static void register(
            net.minecraft.resources.ResourceLocation id,
            net.minecraft.resources.ResourceLocation structureId,
            PreparedLocationWorldgen.Materialization materialization,
            OptionalInt floorOffset,
            boolean retainLegacyQuestMode,
            java.util.function.BiPredicate<net.minecraft.server.level.ServerLevel, PreparedLocationWorldgen.Plan> beforeCommit) {
        // Registration is done once per id at startup; the catalog must already contain the id or
        // `require` fails.
        AuthoredLocationSeedPolicy.registerPreparedGeometry(id);
        // The structure-origin anchor is the minimum corner of the generation chunk at y 0, the
        // same value `prepare` stores, so a saved anchor converts back to that chunk.
        AuthoredLocationAnchorPlanners.registerAdditionalRole(id,
                AuthoredLocationCatalog.require(id).producerId(),
                LocationAnchorRole.STRUCTURE_ORIGIN,
                (level, context, site) -> {
                    // Without the chunk the anchor cannot be derived, so planning contexts lacking
                    // it fail loudly rather than guessing.
                    ChunkPos chunk = context.generationChunk()
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "Native template origin requires its actual generation chunk: " + id));
                    return new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ());
                });
        // The materialization is chosen each time the planner runs, so with legacy resolution the
        // choice depends on whether an authority record exists for the world-singleton key at that
        // moment.
        PreparedLocationWorldgen.Planner planner = (level, site, accepted) ->
                prepare(level, site, structureId, accepted,
retainLegacyQuestMode
                                ? PreparedSurfaceGeneration.get(level).resolve(id,
        AuthoredLocationAuthority.record(level.getServer(), LocationKey.worldSingleton(id)).isPresent())
                                : materialization,
                        floorOffset, beforeCommit);
        // A present floor offset, including the MIN_VALUE marker, means the plan may reshape
        // terrain and must be registered as terrain forming.
        if (floorOffset.isPresent()) {
            PreparedLocationWorldgen.registerTerrainForming(id, planner);
        } else {
            PreparedLocationWorldgen.register(id, planner);
        }
    }

    /**
     * Tries up to 128 candidate chunks for a new location, or only the saved chunk, returning the
     * first plan whose bounds and final footprint both pass `accepted`; otherwise it throws.
     */
    private static PreparedLocationWorldgen.Plan prepare(
            ServerLevel level,
            AuthoredLocationSeedPlan.Site site,
            net.minecraft.resources.ResourceLocation structureId,
            LocationSiteSpacing.Reservations accepted,
            PreparedLocationWorldgen.Materialization materialization,
            OptionalInt floorOffset,
            java.util.function.BiPredicate<net.minecraft.server.level.ServerLevel, PreparedLocationWorldgen.Plan> beforeCommit) {
        java.util.Optional<AuthoredLocationRecord> saved =
                AuthoredLocationAuthority.record(level.getServer(),
                        LocationKey.worldSingleton(site.id()));
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(structureId);
        // An unknown structure id is a configuration error, so it aborts instead of skipping.
        if (structure == null) {
            throw new IllegalStateException("Missing authored structure " + structureId);
        }
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(level.getChunkSource().randomState());
        AuthoredLocationSeedPolicy.Policy policy = AuthoredLocationSeedPolicy.require(site.id());
        // With a saved record only one attempt is made, so a saved chunk that no longer fits ends
        // in the exception below rather than moving the location.
        for (int attempt = 0; attempt < (saved.isPresent() ? 1 : 128); attempt++) {
            ChunkPos chunk = saved.isPresent()
                    ? new ChunkPos(saved.orElseThrow().requireAnchor(LocationAnchorRole.STRUCTURE_ORIGIN))
                    : AuthoredLocationPlanningContext.candidateChunk(site.primary(), attempt);
            // The biome predicate accepts every biome, so placement here is constrained only by
            // the start's validity, reservations and radius.
            StructureStart start = structure.generate(level.registryAccess(), generator, generator.getBiomeSource(),
                    level.getChunkSource().randomState(), level.getStructureManager(), level.getSeed(),
                    chunk, 0, level, biome -> true);
            if (!start.isValid() || start.getPieces().isEmpty()) {
                continue;
            }
            BoundingBox bounds = start.getBoundingBox();
            // The whole structure box is checked first so rejected candidates skip the anchor and
            // terrain work.
            if (!accepted.accepts(bounds)) {
                continue;
            }
            BoundingBox root = start.getPieces().getFirst().getBoundingBox();
            // Primary is the root piece's horizontal centre at its lowest y; integer division
            // truncates, e.g. minX 10 and maxX 21 give x 15.
            BlockPos primary = new BlockPos((root.minX() + root.maxX()) / 2, root.minY(), (root.minZ() + root.maxZ()) / 2);
            double radius = Math.hypot(primary.getX() - origin.x(), primary.getZ() - origin.z());
            // Distance is horizontal only; a centre 300 blocks from the origin with a band of
            // 200..250 is rejected.
            if (radius < policy.minimumRadius() || radius > policy.maximumRadius()) {
                continue;
            }
            RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(level);
            BlockPos wanted = site.resolvedApproach().orElse(site.primary());
            int floor = 0;
            if (floorOffset.isPresent()) {
                if (floorOffset.getAsInt() == Integer.MIN_VALUE) {
                    if (!(start.getPieces().getFirst() instanceof PoolElementStructurePiece piece)) {
                        throw new IllegalStateException(
                                "Surface template must expose its native ground delta: " + site.id());
                    }
                    // The floor is the piece's y plus its ground delta minus one, i.e. the block
                    // under the piece's native ground level; a root that is not a pool piece
                    // cannot supply this and aborts planning.
                    floor = piece.getPosition().getY() + piece.getGroundLevelDelta() - 1;
                } else {
                    // A fixed offset counts up from the root piece's bottom, e.g. minY 64 and
                    // offset 2 give floor 66.
                    floor = root.minY() + floorOffset.getAsInt();
                }
            }
            // Copied into a final local so the lambda below can read it.
            final int surfaceFloor = floor;
            // A saved approach wins; otherwise a piece supplying its own geometry decides, else
            // the column next to the box nearest the wanted point is used, one block above the
            // floor or sampled terrain height.
            BlockPos approach = saved.map(record -> record.requireAnchor(LocationAnchorRole.APPROACH))
                    .orElseGet(() -> {
                        if (start.getPieces().getFirst() instanceof PreparedTerrainGeometry geometry) {
                            return geometry.terrainApproach();
                        }
                        BlockPos column = exterior(bounds, wanted);
                        return new BlockPos(column.getX(), (floorOffset.isPresent() ? surfaceFloor : (int) terrain.sample(column.getX(),
                                column.getZ()).height()) + 1, column.getZ());
                    });
            // Safe arrival reuses the approach position.
            PreparedLocationWorldgen.Plan plan = new PreparedLocationWorldgen.Plan(
                    site.id(), start, chunk,
                    Map.of(LocationAnchorRole.PRIMARY, primary,
                            LocationAnchorRole.APPROACH, approach,
                            LocationAnchorRole.SAFE_ARRIVAL, approach,
                            LocationAnchorRole.STRUCTURE_ORIGIN,
                            new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ())),
                    beforeCommit, false, materialization);
            // Terrain is formed only for new locations, so a reload from a saved record never
            // replans terrain.
            if (floorOffset.isPresent() && saved.isEmpty()) {
                plan = plan.withTerrain(start.getPieces().getFirst()
                        instanceof PreparedTerrainGeometry geometry
                        ? geometry.terrainFormation(approach)
                        : PreparedLocationTerrain.around(bounds, approach, floor));
            }
            // The footprint is checked again because terrain forming can make it larger than the
            // structure box alone.
            if (accepted.accepts(plan.footprint())) {
                return plan;
            }
        }
        throw new IllegalStateException("No nonoverlapping native geometry in the authored range: " + site.id());
    }

    /** Selects the side column just outside the box that is nearest to the wanted position. */
    public static BlockPos exterior(BoundingBox box, BlockPos wanted) {
        // Clamping projects the wanted point onto the box so each candidate lies straight out from
        // the nearest edge position.
        int x = Math.clamp(wanted.getX(), box.minX(), box.maxX());
        int z = Math.clamp(wanted.getZ(), box.minZ(), box.maxZ());
        // Candidates sit three blocks beyond each face; for box x 0..10, z 0..10 and wanted (5,
        // 20) they are (5,-3), (5,13), (-3,10), (13,10), and (5,13) wins at distance 7.
        return List.of(
                        new BlockPos(x, 0, box.minZ() - 3),
                        new BlockPos(x, 0, box.maxZ() + 3),
                        new BlockPos(box.minX() - 3, 0, z),
                        new BlockPos(box.maxX() + 3, 0, z))
                .stream()
                .min(Comparator.comparingDouble(p -> Math.hypot(p.getX() - (double) wanted.getX(),
                        p.getZ() - (double) wanted.getZ())))
                .orElseThrow();
    }
}
