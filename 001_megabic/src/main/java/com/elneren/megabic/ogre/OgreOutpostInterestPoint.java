/*
 * Registers the ogre outpost as an authored location and decides where its native structure goes
 * and where players arrive beside it. At world preparation, prepareForWorldgen generates the
 * structure start in candidate chunks, or in the saved origin chunk only, and keeps the first one
 * that passes the radius band, the spacing reservations, an exterior approach column and, for
 * unsaved sites, a dry footprint. The approach and safe-arrival planners both call
 * safeExteriorAnchor, which takes bounds from the prepared context or from a natural start in a
 * loaded chunk. selectExteriorAnchor then walks the sides nearest a reference point first, fanning
 * out from each side's middle. The first column that the chosen probe accepts is used: world reads
 * when the chunk is loaded, the generator's base noise column otherwise.
 */
package com.elneren.megabic.ogre;

import com.elneren.megabic.location.BicAuthoredLocations;
import com.elneren.megacore.location.AuthoredLocationAnchorPlanners;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationPlanningContext;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.OwnedRoadOriginResolver;
import com.elneren.megacore.world.road.OwnedRoadPlanning;
import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadOrigin;
import com.elneren.megacore.world.road.RoadTerrainSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Registers the ogre outpost as an authored location backed by a native
 * structure, and plans its primary, approach and safe-arrival anchors.
 */
final class OgreOutpostInterestPoint {
    /**
     * Only requireNaturalOutpostBounds reads this tag, to find any member structure that has a
     * start in a loaded chunk.
     */
    private static final TagKey<Structure> OUTPOSTS = TagKey.create(Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("kingsandmonsters", "ogre_outposts"));
    /** Distance of exterior arrival columns from the structure bounds. */
    private static final int EXTERIOR_CLEARANCE = 3;

    private OgreOutpostInterestPoint() {}


    /**
     * The same id is passed as both the location and the producer argument to each registration.
     */
    static void register() {
        AuthoredLocationSeedPolicy.registerPreparedGeometry(OgreRoadIntroIds.OUTPOST_LOCATION);
        PreparedLocationWorldgen.register(OgreRoadIntroIds.OUTPOST_LOCATION,
            OgreOutpostInterestPoint::prepareForWorldgen);
        AuthoredLocationAuthority.registerProducer(
            OgreRoadIntroIds.OUTPOST_LOCATION,
            OgreRoadIntroIds.OUTPOST_LOCATION);
        // Yields the minimum corner of a chunk at y 0, which matches the origin anchor
        // prepareForWorldgen stores. A prepared source must supply its generation chunk. An
        // existing-world source first requires a natural outpost start in the primary's chunk,
        // which throws if there is none. Example: primary (100, 64, -20) lies in chunk (6, -2),
        // giving (96, 0, -32).
        AuthoredLocationAnchorPlanners.registerAdditionalRole(OgreRoadIntroIds.OUTPOST_LOCATION,
            OgreRoadIntroIds.OUTPOST_LOCATION,
            BicAuthoredLocations.OGRE_KINGS_FORT_STRUCTURE_ORIGIN, (level, context, site) -> {
                ChunkPos chunk;
                if (context.source() == AuthoredLocationPlanningContext.Source.PREPARED_STRUCTURE) {
                    chunk = context.generationChunk().orElseThrow(() -> new IllegalArgumentException(
                        "Prepared outpost needs its generation chunk"));
                } else {
                    requireNaturalOutpostBounds(level, context.primary());
                    chunk = new ChunkPos(context.primary());
                }
                return new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ());
        });
        // Approach and safe arrival share one planner, so for the same inputs they resolve to the
        // same position, as they do in the prepared plan.
        AuthoredLocationAnchorPlanners.registerApproach(
            OgreRoadIntroIds.OUTPOST_LOCATION,
            OgreRoadIntroIds.OUTPOST_LOCATION,
            OgreOutpostInterestPoint::safeExteriorAnchor);
        AuthoredLocationAnchorPlanners.registerSafeArrival(
            OgreRoadIntroIds.OUTPOST_LOCATION,
            OgreRoadIntroIds.OUTPOST_LOCATION,
            OgreOutpostInterestPoint::safeExteriorAnchor);
    }

    /**
     * Throws at once if the plains outpost structure is not registered, and after the loop if no
     * attempt succeeds.
     */
    private static PreparedLocationWorldgen.Plan prepareForWorldgen(ServerLevel level,
            AuthoredLocationSeedPlan.Site site, LocationSiteSpacing.Reservations accepted) {
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
            .get(ResourceLocation.parse("kingsandmonsters:ogre_outpost_plains"));
        if (structure == null) {
            throw new IllegalStateException("Native outpost structure is missing");
        }
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(level);
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(level.getChunkSource().randomState());
        AuthoredLocationSeedPolicy.Policy policy = AuthoredLocationSeedPolicy.require(site.id());
        Optional<AuthoredLocationRecord> saved = AuthoredLocationAuthority.record(
            level.getServer(), LocationKey.worldSingleton(site.id()));
        ResourceLocation originRole = BicAuthoredLocations
            .OGRE_KINGS_FORT_STRUCTURE_ORIGIN;
        // A saved site replays its recorded origin chunk once; otherwise candidate chunks are searched.
        for (int attempt = 0; attempt < (saved.isPresent() ? 1 : 128); attempt++) {
            // With a record, the chunk is its saved origin anchor. Without one, the primary's
            // chunk computed here is replaced on each attempt by the candidate chunk below.
            ChunkPos chunk = saved
                .map(record -> new ChunkPos(record.requireAnchor(originRole)))
                .orElseGet(() -> new ChunkPos(site.primary()));
            if (saved.isEmpty()) {
                chunk = AuthoredLocationPlanningContext.candidateChunk(site.primary(), attempt);
            }
            // The biome predicate accepts every biome, so only the structure's own generation
            // logic can refuse a chunk.
            StructureStart start = structure.generate(
                level.registryAccess(), generator, generator.getBiomeSource(),
                level.getChunkSource().randomState(), level.getStructureManager(), level.getSeed(),
                chunk, 0, level, biome -> true);
            // An invalid or empty start skips this attempt. For a saved site that ends the single
            // pass, and the method throws.
            if (!start.isValid() || start.getPieces().isEmpty()) {
                continue;
            }
            BoundingBox bounds = start.getBoundingBox();
            // The first piece's center is the primary anchor; the whole bounds are the claim.
            BoundingBox root = start.getPieces().getFirst().getBoundingBox();
            // Java division truncates toward zero. Example: root x from 10 to 25 gives 17, while x
            // from -25 to -10 gives -17.
            BlockPos primary = new BlockPos(
                (root.minX() + root.maxX()) / 2,
                root.minY(),
                (root.minZ() + root.maxZ()) / 2);
            // Horizontal distance from the road origin. It must lie within the policy band,
            // inclusive at both ends, and the full bounds must not clash with reservations already
            // accepted.
            double radius = Math.hypot(primary.getX() - origin.x(), primary.getZ() - origin.z());
            if (radius < policy.minimumRadius() || radius > policy.maximumRadius()
                    || !accepted.accepts(bounds)) {
                continue;
            }
            // A saved approach is replayed as is. Otherwise one is picked around the bounds, with
            // sides ordered toward the road origin and columns probed through generatedSafeColumn.
            Optional<BlockPos> approach = saved
                .map(record -> record.requireAnchor(LocationAnchorRole.APPROACH));
            if (approach.isEmpty()) {
                approach = selectExteriorAnchor(bounds,
                    BlockPos.containing(origin.x(), 0, origin.z()),
                    column -> generatedSafeColumn(level, column));
            }
            if (approach.isEmpty()) {
                continue;
            }
            boolean dry = true;
            // The loop condition includes saved.isEmpty(), so a saved site skips the dry check.
            // Every column in the footprint is tested, and the first wet one ends both loops
            // through the break and the dry flag.
            for (int x = bounds.minX(); x <= bounds.maxX() && dry && saved.isEmpty(); x++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    if (!terrain.isDryStructureSite(x, z)) {
                        dry = false;
                        break;
                    }
                }
            }
            if (!dry) {
                continue;
            }
            // Safe arrival reuses the approach position, and the origin role gets the chunk's
            // minimum corner at y 0. The trailing predicate accepts every world and plan.
            return new PreparedLocationWorldgen.Plan(site.id(), start, chunk,
                Map.of(
                    LocationAnchorRole.PRIMARY, primary,
                    LocationAnchorRole.APPROACH, approach.get(),
                    LocationAnchorRole.SAFE_ARRIVAL, approach.get(),
                    originRole,
                        new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ())),
                (world, plan) -> true);
        }
        // Reached after all 128 candidates fail, or after the single saved replay fails.
        throw new IllegalStateException("No dry native outpost geometry in the bounded world plan");
    }

    /**
     * Sides are ordered toward the shared spawn here, not the road origin used during preparation.
     * Prepared structures may probe unloaded terrain through the generator. Existing-world sources
     * probe loaded chunks only, so an unloaded column counts as unsafe.
     */
    private static BlockPos safeExteriorAnchor(ServerLevel level,
            AuthoredLocationPlanningContext context, OwnedRoadPlanning.SitePreflight site) {
        BlockPos locatePosition = context.primary();
        BoundingBox bounds = resolveBounds(context, () -> requireNaturalOutpostBounds(level, locatePosition));
        return selectExteriorAnchor(bounds, level.getSharedSpawnPos(), column ->
                context.source() == AuthoredLocationPlanningContext.Source.PREPARED_STRUCTURE
                    ? generatedSafeColumn(level, column)
                    : loadedSafeColumn(level, column))
            .orElseThrow(() -> new AuthoredLocationPlanningContext.UnusablePreparedGeometry(
                "Native ogre outpost has no safe exterior arrival around its actual bounds "
                    + bounds));
    }

    /**
     * Returns an immutable copy of the first column the probe accepts. Sides come in orderedSides
     * order, and columns within a side in exteriorColumns order. The result is empty when no
     * column on any of the four sides passes.
     */
    static Optional<BlockPos> selectExteriorAnchor(BoundingBox bounds, BlockPos origin,
            Function<BlockPos, Optional<BlockPos>> safeColumn) {
        for (Direction side : orderedSides(bounds, origin)) {
            for (BlockPos column : exteriorColumns(bounds, side)) {
                Optional<BlockPos> safe = safeColumn.apply(column);
                if (safe.isPresent()) {
                    return safe.map(BlockPos::immutable);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The y of the given column is ignored. The feet height comes from the
     * MOTION_BLOCKING_NO_LEAVES heightmap, which gives the first position above the topmost
     * motion-blocking non-leaf block.
     */
    private static Optional<BlockPos> loadedSafeColumn(ServerLevel level, BlockPos column) {
        if (!level.hasChunkAt(column)) {
            return Optional.empty();
        }
        BlockPos feet = new BlockPos(
            column.getX(),
            level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.getX(), column.getZ()),
            column.getZ());
        return isSafe(level, feet) ? Optional.of(feet) : Optional.empty();
    }

    /**
     * Checks a column in loaded chunks directly; otherwise probes the generator's
     * base noise column without loading the chunk.
     */
    private static Optional<BlockPos> generatedSafeColumn(ServerLevel level, BlockPos position) {
        if (level.hasChunkAt(position)) {
            return loadedSafeColumn(level, position);
        }
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        // The feet height is the generator's base height for this heightmap type. Feet, head and
        // support states are then read from the same noise column at y, y + 1 and y - 1.
        BlockPos terminal = new BlockPos(
            position.getX(), generator.getBaseHeight(position.getX(), position.getZ(),
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, level, randomState), position.getZ());
        NoiseColumn column = generator.getBaseColumn(terminal.getX(), terminal.getZ(),
            level, randomState);
        if (!isGeneratedSafe(level, terminal, column.getBlock(terminal.getY()),
                column.getBlock(terminal.getY() + 1), column.getBlock(terminal.getY() - 1))) {
            return Optional.empty();
        }
        return Optional.of(terminal);
    }

    /**
     * Applies the same rules as isSafe, but the three block states are supplied by the caller.
     * Collision shapes and face sturdiness are still evaluated at the real level positions.
     */
    private static boolean isGeneratedSafe(ServerLevel level, BlockPos feet, BlockState feetState,
            BlockState headState, BlockState support) {
        BlockPos supportPos = feet.below();
        return level.isInWorldBounds(feet)
            && level.isInWorldBounds(feet.above())
            && level.getWorldBorder().isWithinBounds(feet)
            && feetState.getFluidState().isEmpty()
            && headState.getFluidState().isEmpty()
            && support.getFluidState().isEmpty()
            && feetState.getCollisionShape(level, feet).isEmpty()
            && headState.getCollisionShape(level, feet.above()).isEmpty()
            && support.isFaceSturdy(level, supportPos, Direction.UP)
            && !isHazard(feetState) && !isHazard(headState) && !isHazard(support);
    }

    /**
     * The supplier runs only for EXISTING_WORLD, so prepared sources never trigger the
     * natural-start lookup.
     */
    static BoundingBox resolveBounds(AuthoredLocationPlanningContext context,
            Supplier<BoundingBox> existingWorldBounds) {
        return switch (context.source()) {
            case EXISTING_WORLD -> existingWorldBounds.get();
            case PREPARED_STRUCTURE -> context.requireStructureBounds().toBoundingBox();
        };
    }

    /**
     * getChunkNow returns null for chunks that are not loaded, so an unloaded chunk throws just
     * like a chunk without a start. The first valid start among the tag members, in the tag's
     * iteration order, provides the bounds. A missing tag throws its own error.
     */
    private static BoundingBox requireNaturalOutpostBounds(ServerLevel level, BlockPos locatePosition) {
        ChunkPos startPos = new ChunkPos(locatePosition);
        LevelChunk chunkNow = level.getChunkSource().getChunkNow(startPos.x, startPos.z);
        if (chunkNow != null) {
            Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
            HolderSet.Named<Structure> outposts = registry.getTag(OUTPOSTS)
                .orElseThrow(() -> new IllegalStateException("Kings & Monsters ogre outpost structure tag is unavailable"));
            for (Holder<Structure> holder : outposts) {
                StructureStart start = chunkNow.getStartForStructure(holder.value());
                if (start != null && start.isValid()) {
                    return start.getBoundingBox();
                }
            }
        }
        throw new IllegalStateException("Resolved ogre outpost coordinate does not own a natural structure start: "
                + locatePosition);
    }

    /**
     * Ties on |dx| and |dz| favour the X axis, and a zero offset counts as east or south. Example:
     * bounds x 0–20, z 0–10 have center (10, 5). Spawn (50, 20) gives dx 40 and dz 15, so the
     * order is EAST, SOUTH, NORTH, WEST.
     */
    static List<Direction> orderedSides(BoundingBox bounds, BlockPos worldSpawn) {
        int centerX = Math.floorDiv(bounds.minX() + bounds.maxX(), 2);
        int centerZ = Math.floorDiv(bounds.minZ() + bounds.maxZ(), 2);
        int dx = worldSpawn.getX() - centerX;
        int dz = worldSpawn.getZ() - centerZ;
        Direction first = Math.abs(dx) >= Math.abs(dz)
            ? dx >= 0 ? Direction.EAST : Direction.WEST
            : dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        Direction second = Math.abs(dx) >= Math.abs(dz)
            ? dz >= 0 ? Direction.SOUTH : Direction.NORTH
            : dx >= 0 ? Direction.EAST : Direction.WEST;
        return List.of(first, second, second.getOpposite(), first.getOpposite());
    }

    /**
     * Offsets run 0, +1, -1, +2, -2 and so on up to half the side's span, rounded up. They are
     * clamped into the bounds, so the outer offsets collapse onto the edge and are dropped as
     * duplicates. Example: z 0–4 gives center 2 and halfSpan 3, which yields z 2, 3, 1, 4, 0, or
     * five columns.
     */
    static List<BlockPos> exteriorColumns(BoundingBox bounds, Direction side) {
        int centerX = Math.floorDiv(bounds.minX() + bounds.maxX(), 2);
        int centerZ = Math.floorDiv(bounds.minZ() + bounds.maxZ(), 2);
        int halfSpan = side.getAxis() == Direction.Axis.X
            ? Math.ceilDiv(bounds.getZSpan(), 2)
            : Math.ceilDiv(bounds.getXSpan(), 2);
        ArrayList<BlockPos> result = new ArrayList<>(halfSpan * 2 + 1);
        for (int distance = 0; distance <= halfSpan; distance++) {
            appendColumn(result, bounds, side, centerX, centerZ, distance);
            if (distance > 0) {
                appendColumn(result, bounds, side, centerX, centerZ, -distance);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Columns sit at the clearance distance beyond the chosen face. Their y is bounds.minY, which
     * neither probe uses. The contains check is a linear scan that removes duplicates from
     * clamping.
     */
    private static void appendColumn(List<BlockPos> result, BoundingBox bounds, Direction side,
            int centerX, int centerZ, int offset) {
        int x;
        int z;
        if (side == Direction.EAST || side == Direction.WEST) {
            x = side == Direction.EAST
                ? bounds.maxX() + EXTERIOR_CLEARANCE
                : bounds.minX() - EXTERIOR_CLEARANCE;
            z = Math.clamp(centerZ + offset, bounds.minZ(), bounds.maxZ());
        } else {
            x = Math.clamp(centerX + offset, bounds.minX(), bounds.maxX());
            z = side == Direction.SOUTH
                ? bounds.maxZ() + EXTERIOR_CLEARANCE
                : bounds.minZ() - EXTERIOR_CLEARANCE;
        }

        BlockPos column = new BlockPos(x, bounds.minY(), z);
        if (!result.contains(column)) {
            result.add(column);
        }
    }

    /**
     * Fluids at the feet and head are checked before any block state is read. A standing spot
     * needs feet and head without collision shapes, a fluid-free support with a sturdy top face,
     * and none of the three blocks being a hazard.
     */
    static boolean isSafe(ServerLevel level, BlockPos feet) {
        if (!level.isInWorldBounds(feet) || !level.isInWorldBounds(feet.above())
                || !level.getWorldBorder().isWithinBounds(feet)
                || !level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.above()).isEmpty()) {
            return false;
        }
        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(feet.above());
        BlockPos supportPos = feet.below();
        BlockState support = level.getBlockState(supportPos);
        return feetState.getCollisionShape(level, feet).isEmpty()
            && headState.getCollisionShape(level, feet.above()).isEmpty()
            && level.getFluidState(supportPos).isEmpty()
            && support.isFaceSturdy(level, supportPos, Direction.UP)
            && !isHazard(feetState) && !isHazard(headState) && !isHazard(support);
    }

    /**
     * Any one of these nine block types makes a column unusable, whether at the feet, the head or
     * the support.
     */
    private static boolean isHazard(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
            || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
            || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
            || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW)
            || state.is(Blocks.WITHER_ROSE);
    }
}
