/*
 * Removes plants standing on the road surface in a generating chunk. It resolves the authored plan
 * and the road segments within 1.55 blocks of the chunk, and returns false if either is incomplete
 * or no segment is found. It then checks each unprotected column whose center lies within 1.55
 * blocks of a segment. In each such column it finds the road block near the top of the terrain and
 * turns any plant in the four blocks above it into air. It returns true if any block was changed.
 */
package com.elneren.megacore.world.road;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class WorldRoadVegetationCleanupFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * findRoadSurface checks the top block and the six below it.
     */
    private static final int MAX_SURFACE_SEARCH = 6;
    /**
     * Number of blocks above the road surface that are cleared of plants.
     */
    private static final int CLEAR_HEIGHT = 4;

    public WorldRoadVegetationCleanupFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!OwnedRoadMode.physicalRoadsEnabled()) {
            return false;
        }
        final WorldGenLevel level = context.level();
        if (!(level instanceof final WorldGenRegion region)) {
            return false;
        }

        final int minX = context.origin().getX() & ~15;
        final int minZ = context.origin().getZ() & ~15;
        final OwnedRoadWorldAccess access = OwnedRoadWorldAccess.forChunk(level, minX, minZ);
        final RandomState randomState = region.getLevel().getChunkSource().randomState();
        final RoadOrigin origin = OwnedRoadOriginResolver.resolve(randomState);
        final var terrain = OwnedRoadTerrain.forLevel(region.getLevel());

        final var resolution = AuthoredLocationSeedPlan.resolution(
                level.getSeed(), origin, terrain);
        if (!resolution.complete()) {
            return false;
        }

        final var authoredPlan = resolution.requireSnapshot();
        final var area = FiniteAuthoredRoadNetwork.areaInArea(
                authoredPlan, terrain, minX, minZ, minX + 15, minZ + 15, 1.55D);
        if (!area.complete()) {
            return false;
        }
        final List<RoadSegment> segments = area.segments();
        if (segments.isEmpty()) {
            return false;
        }
        // Wraps the local segments in a snapshot so each column can ask for its nearest segment.
        final RoadNetworkSnapshot snapshot = new RoadNetworkSnapshot(
                OwnedRoadNetworkProvider.BACKEND,
                segments);

        boolean cleared = false;
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                if (AuthoredLocationSeedPlan.protectsRoadColumn(authoredPlan, x, z)) {
                    continue;
                }
                // Column centers are tested, hence x + 0.5 and z + 0.5; a column is kept only if
                // some segment lies within 1.55 blocks of it.
                if (snapshot.nearest(x + 0.5D, z + 0.5D, 1.55D).isEmpty()) {
                    continue;
                }
                final OptionalInt height = access.height(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                if (height.isEmpty()) {
                    continue;
                }
                // The heightmap gives the Y above the highest block, hence the minus one: height
                // 70 makes topY 69, the road search covers 69 down to 63, and a road found at 66
                // clears 67 through 70.
                final int topY = height.getAsInt() - 1;
                final int roadY = findRoadSurface(access, x, topY, z);
                if (roadY == Integer.MIN_VALUE) {
                    continue;
                }
                for (int y = roadY + 1; y <= roadY + CLEAR_HEIGHT; y++) {
                    final BlockPos pos = new BlockPos(x, y, z);
                    final BlockState state = access.blockState(pos).orElse(null);
                    // An unreadable block stops clearing in this column.
                    if (state == null) {
                        break;
                    }
                    if (isRoadVegetation(state)) {
                        cleared |= access.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
        return cleared;
    }

    private static int findRoadSurface(
            final OwnedRoadWorldAccess access,
            final int x,
            final int topY,
            final int z) {
        for (int y = topY; y >= topY - MAX_SURFACE_SEARCH; y--) {
            final BlockState state = access.blockState(new BlockPos(x, y, z)).orElse(null);
            if (state == null) {
                return Integer.MIN_VALUE;
            }
            if (WorldRoadFeature.isRoadSurface(state)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Matches any block whose class extends BushBlock or that carries the flowers tag;
     * package-private rather than private.
     */
    static boolean isRoadVegetation(final BlockState state) {
        return state.getBlock() instanceof BushBlock || state.is(BlockTags.FLOWERS);
    }
}
