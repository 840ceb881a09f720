/*
 * During the finalize phase of RoadArchitect's road feature, walks the builder's queued segment
 * ranges for one chunk. For each path index flagged as riverbed or bridge in the section storage,
 * it paves a square of columns around the planned point, with oak plank deck for bridge points and
 * a ground material otherwise, and places a fence-and-torch post where one is planned. Work
 * proceeds in batches of up to 16 path indices, and any unfinished range is re-queued in the
 * builder. All writes go through an OwnedRoadWorldAccess bound to the chunk, and each confirmed
 * surface is recorded back into the section storage.
 */
package com.elneren.megacore.world.road;

import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.oxcodsnet.roadarchitect.storage.PathStorage;
import net.oxcodsnet.roadarchitect.storage.RoadBuilderStorage;
import net.oxcodsnet.roadarchitect.worldgen.RoadFeatureConfig;

/**
 * Paves the stored RoadArchitect road sections into the world.
 */
public final class RoadArchitectPaving {
    /**
     * Counts every path index visited, including ones with nothing to pave, so the batch limits
     * work examined rather than blocks written.
     */
    static final int POINTS_PER_BATCH = 16;
    /**
     * Minecraft setBlock flags: 2 sends the change to clients and 16 skips neighbour shape
     * updates.
     */
    private static final int LOCAL_UPDATES = 18;

    private RoadArchitectPaving() {}

    /** Paves the feature's chunk in the finalize phase; returns false in every other phase. */
    public static boolean place(FeaturePlaceContext<RoadFeatureConfig> context) {
        if (context.config().phase() != RoadFeatureConfig.GenerationPhase.FINALIZE) return false;
        var state = RoadArchitectBridge.ready(context.level().getLevel());
        // Inside a WorldGenRegion, the region's centre is the chunk being generated; otherwise the
        // chunk holding the feature origin is used.
        ChunkPos chunk = context.level() instanceof WorldGenRegion region
                ? region.getCenter() : new ChunkPos(context.origin());
        materializeChunk(context.level(), chunk, state.paths, state.sections, state.builder, state.posts, state.protectedColumn);
        return true;
    }

    static void materializeChunk(WorldGenLevel world, ChunkPos chunk, PathStorage paths, RoadSectionStorage sections,
            RoadBuilderStorage builder, Map<String, Map<Integer, BlockPos>> posts,
            BiPredicate<Integer, Integer> protectedColumn) {
        // With no deadline, each call handles one batch and re-queues the rest of the range, so
        // looping until the chunk's queue is empty paves every queued range.
        while (!builder.getSegments(chunk).isEmpty()) {
            materialize(world, chunk, paths, sections, builder, posts, protectedColumn, Long.MAX_VALUE);
        }
    }

    static void materialize(WorldGenLevel world, ChunkPos chunk, PathStorage paths, RoadSectionStorage sections,
            RoadBuilderStorage builder, Map<String, Map<Integer, BlockPos>> allPosts,
            BiPredicate<Integer, Integer> protectedColumn, long deadlineNanos) {
        OwnedRoadWorldAccess access = OwnedRoadWorldAccess.forChunk(world, chunk.getMinBlockX(), chunk.getMinBlockZ());
        // Columns, packed with Y 0, that already received a ground surface during this call, so
        // that overlapping squares from neighbouring points are not repainted. Bridge points skip
        // this check.
        Set<Long> painted = new HashSet<>();
        int points = 0;
        // Iterates over a copy because the loop adds and removes builder segments for this chunk.
        for (var work : List.copyOf(builder.getSegments(chunk))) {
            List<BlockPos> path = paths.getPath(work.pathKey());
            BitSet riverbed = sections.get(work.pathKey());
            BitSet bridge = sections.shore(work.pathKey());
            Map<Integer, BlockPos> pathPosts = allPosts.getOrDefault(work.pathKey(), Map.of());
            int end = Math.min(path.size(), work.end());
            int index = Math.max(0, work.start());
            for (; index < end && points < POINTS_PER_BATCH; index++) {
                // The deadline is checked only once a point has been counted, so every call
                // advances at least one index.
                if (points > 0 && System.nanoTime() >= deadlineNanos) break;
                points++;
                if (!riverbed.get(index) && !bridge.get(index)) continue;
                BlockPos deck = path.get(index);
                // Covers a square of (2·HALF_WIDTH+1)² columns; for example, a half width of 2
                // gives 25 columns.
                for (int dx=-RoadArchitectBridge.HALF_WIDTH; dx<=RoadArchitectBridge.HALF_WIDTH; dx++) {
                    for (int dz=-RoadArchitectBridge.HALF_WIDTH; dz<=RoadArchitectBridge.HALF_WIDTH; dz++) {
                        int x = deck.getX() + dx;
                        int z = deck.getZ() + dz;
                        if (!access.owns(x, z) || !access.canRead(x, z)
                                || (!bridge.get(index) && painted.contains(BlockPos.asLong(x, 0, z))) || protectedColumn.test(x,z)) continue;
                        // When both bits are set, the bridge takes precedence. Its deck sits one
                        // block above the planned Y.
                        if (bridge.get(index)) placeDeck(access, sections, new BlockPos(x, deck.getY()+1, z));
                        else if (placeGround(access, sections, deck.getY(), x, z)) painted.add(BlockPos.asLong(x, 0, z));
                    }
                }
                BlockPos post = pathPosts.get(index);
                if (post != null && access.owns(post) && access.canRead(post) && !protectedColumn.test(post.getX(), post.getZ()))
                    placePost(access, post);
            }
            // The unvisited tail [index, end) is queued before the current entry is removed. A
            // range that was fully walked is simply dropped.
            if (index < end) builder.addSegment(chunk, work.pathKey(), index, end);
            builder.removeSegment(chunk, work);
            // Returns after the first segment that used up the batch or hit the deadline, leaving
            // later segments queued for the next call.
            if (points >= POINTS_PER_BATCH || System.nanoTime() >= deadlineNanos) return;
        }
    }

    /**
     * Ground is the block just under the MOTION_BLOCKING_NO_LEAVES height. Returns true only when
     * the surface write is confirmed, which lets the caller mark the column painted.
     */
    private static boolean placeGround(OwnedRoadWorldAccess access, RoadSectionStorage sections,
            int plannedDeckY, int x, int z) {
        var world = access.level();
        int motion = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int ground = motion-1;
        // Example: planned Y 64 with ground at 67 differs by 3, more than the allowed 2, so the
        // column is skipped.
        if (!withinProjection(plannedDeckY, ground)) return false;
        BlockPos pos = new BlockPos(x, ground, z);
        BlockState soil = world.getBlockState(pos);
        if (!naturalSurface(soil) || !(soil.is(Blocks.DIRT_PATH) || soil.isFaceSturdy(world, pos, Direction.UP))
                || !clearHeadroom(access, pos.above())) return false;
        var material = RoadTrailDetails.groundMaterial();
        return writeSurface(access, sections, pos, material);
    }

    /**
     * Needs the deck block and the two blocks above it inside build height. Support below may be
     * water, natural ground or existing planks. A block that holds fluid is not replaced, so over
     * water the deck goes on the first fluid-free block above it.
     */
    private static void placeDeck(OwnedRoadWorldAccess access, RoadSectionStorage sections, BlockPos pos) {
        var world = access.level();
        if (world.isOutsideBuildHeight(pos) || world.isOutsideBuildHeight(pos.above(2))) return;
        var existing = world.getBlockState(pos);
        var below = world.getBlockState(pos.below());
        boolean support = below.getFluidState().is(FluidTags.WATER) || naturalSurface(below)
                || below.is(Blocks.OAK_PLANKS);
        if (!support) return;
        if (!(existing.isAir() || existing.canBeReplaced() || existing.is(Blocks.OAK_PLANKS))) return;
        if (!existing.getFluidState().isEmpty() || !clearHeadroom(access, pos.above())) return;
        writeSurface(access, sections, pos, Blocks.OAK_PLANKS.defaultBlockState());
    }

    private static boolean writeSurface(OwnedRoadWorldAccess access, RoadSectionStorage sections, BlockPos pos,
            BlockState state) {
        var world = access.level();
        // Returns false when the access refuses the write. The state is then re-read so that only
        // a block that actually took the new state is recorded.
        if (!access.write(pos, () -> world.setBlock(pos, state, LOCAL_UPDATES))) return false;
        if (!world.getBlockState(pos).equals(state)) return false;
        sections.recordSurface(pos, state);
        return true;
    }

    /**
     * Rebases the planned post onto the current ground, within 2 blocks of the planned Y. The
     * fence and the torch above it are written only when the headroom check passes; the write
     * results are not checked.
     */
    private static void placePost(OwnedRoadWorldAccess access, BlockPos planned) {
        var world = access.level();
        int ground = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, planned.getX(), planned.getZ())-1;
        if (!withinProjection(planned.getY(), ground)) return;
        BlockPos base = new BlockPos(planned.getX(), ground, planned.getZ());
        BlockState support = world.getBlockState(base);
        if (!naturalSurface(support) || !support.isFaceSturdy(world, base, Direction.UP)) return;
        BlockPos fence = base.above(), torch = fence.above();
        if (!clearHeadroom(access, fence)) return;
        access.write(fence, () -> world.setBlock(fence, Blocks.OAK_FENCE.defaultBlockState(), LOCAL_UPDATES));
        access.write(torch, () -> world.setBlock(torch, Blocks.TORCH.defaultBlockState(), LOCAL_UPDATES));
    }

    /**
     * The first pass checks both blocks before the second pass clears any, so nothing is removed
     * when the upper block fails. Leaves count as clearable, so they are replaced with air.
     */
    private static boolean clearHeadroom(OwnedRoadWorldAccess access, BlockPos feet) {
        var world = access.level();
        for (int dy=0; dy<2; dy++) {
            BlockPos pos = feet.above(dy);
            var state = world.getBlockState(pos);
            if (!state.getFluidState().isEmpty() || !(state.isAir() || state.canBeReplaced() || state.is(BlockTags.LEAVES)))
                return false;
        }
        for (int dy=0; dy<2; dy++) {
            BlockPos pos = feet.above(dy);
            if (!world.getBlockState(pos).isAir())
                access.write(pos, () -> world.setBlock(pos, Blocks.AIR.defaultBlockState(), LOCAL_UPDATES));
        }
        return true;
    }

    static boolean withinProjection(int plannedDeckY, int ground) {
        // The subtraction is done in long so that extreme Y values cannot overflow.
        return Math.abs((long)plannedDeckY - ground) <= 2L;
    }

    static boolean naturalSurface(BlockState state) {
        // The fluid check comes first, so a waterlogged block of an accepted tag still fails.
        return state.getFluidState().isEmpty() && (state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL) || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.MOSSY_COBBLESTONE) || state.is(Blocks.DIRT_PATH));
    }
}
