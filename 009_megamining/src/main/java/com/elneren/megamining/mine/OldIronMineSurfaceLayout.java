/*
 * Builds block-placement plans for the Old Iron Mine's surface entrance. Each plan holds ordered
 * placements, the distinct chunks they touch and their bounding box. Current layouts come from
 * AuthoredCaveLayout.surface. createAtGeometry rebuilds older geometries from a layout version's
 * vertical offset, headroom and dressed flag: it writes a 33-step railed descent into an
 * insertion-ordered map, then adds either the dressed apron with its safety shell or the plain
 * frame. Migration and relocation plans list base-generator terrain for the affected positions
 * first and the current layout after it, so the new entrance comes later in list order.
 */
package com.elneren.megamining.mine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Surface entrance layout for the Old Iron Mine: a railed descent tunnel with either a dressed
 * entrance apron or a legacy entrance frame, plus terrain-restoring plans for migration and
 * relocation of older layouts.
 */
public final class OldIronMineSurfaceLayout {
    /** The first descent rail is flush with the selected surface block. */
    public static final int VERTICAL_OFFSET = 0;

    /**
     * This is the number of clear blocks above each tunnel floor block; on every fifth step the
     * crossbeam takes the top one.
     */
    public static final int HEADROOM = 5;
    /**
     * Layout versions at or above this one were built with the dressed apron instead of the plain
     * frame.
     */
    private static final int DRESSED_SURFACE_LAYOUT_VERSION = 11;
    /**
     * The apron runs from six blocks behind the tunnel mouth up to ahead -1.
     */
    private static final int APRON_START = -6;
    /**
     * This is the sideways reach of the dressed entrance, whose shoulders and debris sit at right
     * ±4, and only the bounds use it.
     */
    private static final int ENTRANCE_HALF_WIDTH = 4;

    private OldIronMineSurfaceLayout() {}

    /**
     * Defaults the descent to face south.
     */
    public static Plan create(BlockPos anchor) {
        return create(anchor, Direction.SOUTH);
    }

    public static Plan create(BlockPos anchor, Direction forward) {
        return AuthoredCaveLayout.surface(anchor, forward);
    }

    /**
     * Builds the in-class descent at the current offset and headroom with the dressed entrance,
     * without going through AuthoredCaveLayout.
     */
    static Plan createLegacy(BlockPos anchor, Direction forward) {
        return createAtGeometry(anchor, forward, VERTICAL_OFFSET, HEADROOM, true);
    }

    private static Plan createAtGeometry(
            BlockPos anchor,
            Direction forward,
            int verticalOffset,
            int headroom,
            boolean dressedEntrance) {
        // The map keeps build order, and put moves any rewritten position to the end.
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // Crossbeams lie across the tunnel: a north-south descent gets X-axis logs and an
        // east-west one gets Z-axis logs.
        BlockState crossBeam = Blocks.SPRUCE_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS,
                        forward.getAxis() == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Z);
        // Slope rails rise toward the entrance, so the track climbs back out. A vertical forward
        // makes ascendingToward throw.
        BlockState slopeRail = Blocks.RAIL.defaultBlockState()
                .setValue(RailBlock.SHAPE, ascendingToward(forward.getOpposite()));
        // Each step moves one block ahead and one block down. With verticalOffset 0 the floor runs
        // from y -1 at step 0 to y -33 at step 32, relative to the anchor.
        for (int step = 0; step <= 32; step++) {
            int floorOffset = verticalOffset - 1 - step;
            for (int right = -2; right <= 2; right++) {
                // The centre three columns are planks and the outer two are cobbled deepslate.
                BlockState floor = Math.abs(right) <= 1
                        ? Blocks.SPRUCE_PLANKS.defaultBlockState()
                        : Blocks.COBBLED_DEEPSLATE.defaultBlockState();
                put(blocks, MineGeometry.at(anchor, forward, right, floorOffset, step), floor);
                for (int head = 1; head <= headroom; head++) {
                    put(blocks, MineGeometry.at(
                                    anchor, forward, right, floorOffset + head, step),
                            Blocks.AIR.defaultBlockState());
                }
            }
            // The rail sits on the floor. At step 0 it lands at verticalOffset, flush with the
            // surface, and is flat so it meets the level apron rails.
            put(blocks, MineGeometry.at(anchor, forward, 0, floorOffset + 1, step),
                    step == 0 ? flatRail(forward) : slopeRail);
            // Steps 0, 5 and so on up to 30 each get a rib: side posts up to headroom-1 and a
            // crossbeam that replaces the top air block.
            if (step % 5 == 0) {
                for (int up = 1; up < headroom; up++) {
                    put(blocks, MineGeometry.at(
                                    anchor, forward, -2, floorOffset + up, step),
                            Blocks.SPRUCE_LOG.defaultBlockState());
                    put(blocks, MineGeometry.at(
                                    anchor, forward, 2, floorOffset + up, step),
                            Blocks.SPRUCE_LOG.defaultBlockState());
                }
                for (int right = -2; right <= 2; right++) {
                    put(blocks, MineGeometry.at(
                                    anchor, forward, right, floorOffset + headroom, step), crossBeam);
                }
            }
            // Lanterns at steps 10, 20 and 30 hang one block below that step's crossbeam. That
            // beam exists because every multiple of 10 is also a multiple of 5, and the support
            // check below relies on it.
            if (step > 0 && step % 10 == 0) {
                put(blocks, MineGeometry.at(
                                anchor, forward, 0, floorOffset + headroom - 1, step),
                        Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
            }
        }
        if (dressedEntrance) {
            addDressedEntrance(blocks, anchor, forward, verticalOffset, headroom);
            // The shell is added after the apron so that prependDescentShell receives the full
            // dressed map.
            blocks = MineSafetyShell.prependDescentShell(
                    blocks, anchor, forward, verticalOffset, headroom);
        } else {
            addLegacyEntranceFrame(
                    blocks, anchor, forward, crossBeam, verticalOffset, headroom);
        }
        // This runs on the finished map, so lanterns from every stage are checked.
        MineFixtureRules.requireSupportedHangingLanterns(blocks, dressedEntrance
                ? "Old Iron Mine dressed surface" : "Old Iron Mine legacy surface");
        if (dressedEntrance) validateDressedEntrance(blocks, anchor, forward, verticalOffset);
        // The order of the map becomes the order of the placements.
        List<OldIronMineLayout.Placement> placements = blocks.entrySet().stream()
                .map(entry -> new OldIronMineLayout.Placement(
                        entry.getKey().immutable(), entry.getValue()))
                .toList();
        // Chunks are kept distinct, in the order they are first touched.
        List<ChunkPos> chunks = placements.stream()
                .map(placement -> new ChunkPos(placement.position()))
                .distinct()
                .toList();
        return new Plan(placements, chunks, bounds(placements));
    }

    /**
     * Gives the bounds of the in-class dressed geometry at the current offset and headroom,
     * computed from extremes without building any blocks.
     */
    public static BoundingBox bounds(BlockPos anchor, Direction forward) {
        return boundsAtGeometry(anchor, forward, VERTICAL_OFFSET, HEADROOM, true);
    }

    /**
     * Bounds for a stored layout version, using that version's offset, headroom and entrance
     * style.
     */
    static BoundingBox legacyBounds(
            BlockPos anchor,
            Direction forward,
            int layoutVersion) {
        return boundsAtGeometry(anchor, forward,
                verticalOffsetForLayout(layoutVersion),
                headroomForLayout(layoutVersion),
                layoutVersion >= DRESSED_SURFACE_LAYOUT_VERSION);
    }

    private static BoundingBox boundsAtGeometry(
            BlockPos anchor,
            Direction forward,
            int verticalOffset,
            int headroom,
            boolean dressedEntrance) {
        // Dressed entrances reach ±4 sideways and 6 blocks back, while plain frames stay within
        // the tunnel's ±2 from ahead 0.
        int minimumRight = dressedEntrance ? -ENTRANCE_HALF_WIDTH : -2;
        int maximumRight = dressedEntrance ? ENTRANCE_HALF_WIDTH : 2;
        int minimumAhead = dressedEntrance ? APRON_START : 0;
        int maximumUp = dressedEntrance
                ? verticalOffset + headroom
                : verticalOffset + headroom;
        // The low corner lies at the step-32 floor, verticalOffset - 33, and the high corner at
        // step 32 at maximumUp.
        BlockPos first = MineGeometry.at(anchor, forward, minimumRight,
                verticalOffset - 32 - 1, minimumAhead);
        BlockPos second = MineGeometry.at(anchor, forward, maximumRight,
                maximumUp, 32);
        // Taking the per-axis minimum and maximum keeps the box valid whichever order
        // MineGeometry.at gives the two rotated corners.
        return new BoundingBox(Math.min(first.getX(), second.getX()),
                Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()),
                Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()),
                Math.max(first.getZ(), second.getZ()));
    }

    /** Restores generated terrain around the anchor and adds the current surface layout. */
    public static Plan createForLegacyMigration(ServerLevel level, BlockPos anchor, Direction forward) {
        // This list can hold a position twice, once as terrain and once from the layout, so list
        // order decides which entry comes last.
        ArrayList<OldIronMineLayout.Placement> placements = new ArrayList<>();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        // Covers a 15 by 15 square of columns centred on the anchor, each restored from anchor.y-8
        // to anchor.y+6, which gives 15 × 15 × 15 = 3375 terrain placements.
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                // Blocks come from the generator's base column, not from what is currently in the
                // world.
                NoiseColumn column = generator.getBaseColumn(
                        anchor.getX() + x, anchor.getZ() + z, level, randomState);
                for (int y = anchor.getY() - 8; y <= anchor.getY() + 6; y++) {
                    placements.add(new OldIronMineLayout.Placement(new BlockPos(
                            anchor.getX() + x, y, anchor.getZ() + z), column.getBlock(y)));
                }
            }
        }
        // Layout placements follow the terrain ones, so where positions coincide the layout entry
        // is the later one.
        placements.addAll(create(anchor, forward).placements());
        List<ChunkPos> chunks = placements.stream()
                .map(placement -> new ChunkPos(placement.position()))
                .distinct()
                .toList();
        return new Plan(List.copyOf(placements), chunks, bounds(placements));
    }

    /**
     * Restores generated terrain at every position the old layout touched and applies the current
     * surface layout at the new anchor.
     */
    public static Plan createForRelocation(
            ServerLevel level,
            BlockPos oldSurfaceAnchor,
            BlockPos oldInteriorAnchor,
            Direction oldForward,
            int oldLayoutVersion,
            BlockPos newSurfaceAnchor,
            Direction newForward) {
        // The LinkedHashSet drops positions that several footprints share while keeping a stable
        // order.
        Set<BlockPos> touched = new LinkedHashSet<>();
        // Rebuilds the old layout with the old version's geometry only to learn which positions it
        // wrote; its block states are discarded.
        createAtGeometry(oldSurfaceAnchor, oldForward,
                verticalOffsetForLayout(oldLayoutVersion),
                headroomForLayout(oldLayoutVersion),
                oldLayoutVersion >= DRESSED_SURFACE_LAYOUT_VERSION).placements()
                .forEach(placement -> touched.add(placement.position()));
        addRejected050SurfaceFootprint(touched, oldSurfaceAnchor, oldForward);
        OldIronMineLayout.addLegacyLayoutFootprint(
                touched, oldLayoutVersion, oldInteriorAnchor, oldForward);
        ArrayList<OldIronMineLayout.Placement> placements = new ArrayList<>();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        // Caches one base column per x/z pair. ChunkPos.asLong packs the two block coordinates
        // into a key, so positions stacked in one column share a single generator call.
        Map<Long, NoiseColumn> columns = new HashMap<>();
        for (BlockPos position : touched) {
            long columnKey = ChunkPos.asLong(position.getX(), position.getZ());
            NoiseColumn column = columns.computeIfAbsent(
                    columnKey,
                    ignored -> generator.getBaseColumn(
                            position.getX(), position.getZ(), level, randomState));
            placements.add(new OldIronMineLayout.Placement(
                    position, column.getBlock(position.getY())));
        }
        // The new layout is appended after all of the restored terrain.
        placements.addAll(create(newSurfaceAnchor, newForward).placements());
        List<ChunkPos> chunks = placements.stream()
                .map(placement -> new ChunkPos(placement.position()))
                .distinct()
                .toList();
        return new Plan(List.copyOf(placements), chunks, bounds(placements));
    }

    /**
     * Adds 30 positions: a grid 7 wide and 4 deep, four blocks above the anchor from ahead -2 to
     * 1, plus two at up 3, ahead -1, right ±2.
     */
    private static void addRejected050SurfaceFootprint(
            Set<BlockPos> touched,
            BlockPos anchor,
            Direction forward) {
        for (int ahead = -2; ahead <= 1; ahead++) {
            for (int right = -3; right <= 3; right++) {
                touched.add(MineGeometry.at(anchor, forward, right, 4, ahead));
            }
        }
        touched.add(MineGeometry.at(anchor, forward, -2, 3, -1));
        touched.add(MineGeometry.at(anchor, forward, 2, 3, -1));
    }

    /**
     * Lays the apron behind the mouth at negative ahead, with its rails, shoulders, retaining
     * edges, a frame matching the tunnel's step-0 rib, one lantern, one chain and some debris.
     * Later writes replace earlier ones at the same position.
     */
    private static void addDressedEntrance(
            Map<BlockPos, BlockState> blocks,
            BlockPos anchor,
            Direction forward,
            int verticalOffset,
            int headroom) {
        BlockState dressedCrossBeam = Blocks.SPRUCE_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS,
                        forward.getAxis() == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Z);
        // Each apron row gets a floor at verticalOffset-1 and four blocks of air above it. At
        // ahead -6, for example, the width [-1, 1] covers three columns.
        for (int ahead = APRON_START; ahead < 0; ahead++) {
            int[] width = apronWidth(ahead);
            for (int right = width[0]; right <= width[1]; right++) {
                put(blocks, MineGeometry.at(anchor, forward, right, verticalOffset - 1, ahead),
                        apronFloor(right, ahead));
                for (int up = verticalOffset; up <= verticalOffset + 3; up++) {
                    put(blocks, MineGeometry.at(anchor, forward, right, up, ahead),
                            Blocks.AIR.defaultBlockState());
                }
            }
        }
        // Dirt shoulders along the apron edges.
        for (int[] shoulder : new int[][] {
                {-2, -6}, {2, -5}, {-3, -4}, {3, -4}, {-4, -2}, {4, -1}
        }) {
            // Each shoulder sits one column outside its row's apron width. An even right+ahead
            // picks coarse dirt, as {-2,-6} sums to -8, and an odd sum picks rooted dirt, as
            // {2,-5} sums to -3.
            put(blocks,
                    MineGeometry.at(anchor, forward, shoulder[0], verticalOffset - 1, shoulder[1]),
                    Math.floorMod(shoulder[0] + shoulder[1], 2) == 0
                            ? Blocks.COARSE_DIRT.defaultBlockState()
                            : Blocks.ROOTED_DIRT.defaultBlockState());
            // The block above each shoulder is cleared.
            put(blocks,
                    MineGeometry.at(anchor, forward, shoulder[0], verticalOffset, shoulder[1]),
                    Blocks.AIR.defaultBlockState());
        }
        // Lays flat centre rails on the apron, skipping ahead -4. These five plus the tunnel's 33
        // make the 38 that the validation expects.
        for (int ahead : new int[] { -6, -5, -3, -2, -1 }) {
            put(blocks, MineGeometry.at(anchor, forward, 0, verticalOffset, ahead),
                    flatRail(forward));
        }
        // Retaining edges along both sides of the apron and the tunnel mouth.
        for (int ahead = -3; ahead <= 2; ahead++) {
            // For ahead > 0 the edge follows the descending tunnel floor. Ahead 2 gives floorUp =
            // verticalOffset - 3, so the edge sits at verticalOffset - 2.
            int floorUp = verticalOffset - 1 - Math.max(0, ahead);
            for (int right : new int[] { -3, 3 }) {
                // Skips right 3 at ahead -3, where the apron only reaches right 2, and right -3 at
                // ahead 2.
                if (right < 0 && ahead == 2 || right > 0 && ahead == -3) continue;
                put(blocks, MineGeometry.at(anchor, forward, right, floorUp + 1, ahead),
                        retainingEdge(right, ahead));
            }
        }

        // Entrance frame posts at the tunnel mouth.
        for (int right : new int[] { -2, 2 }) {
            // Dressed posts stop one block below the legacy height, matching the step-0 rib's
            // posts and its crossbeam at verticalOffset + headroom - 1.
            for (int up = verticalOffset; up < verticalOffset + headroom - 1; up++) {
                put(blocks, MineGeometry.at(anchor, forward, right, up, 0), Blocks.SPRUCE_LOG.defaultBlockState());
            }
        }
        for (int right = -2; right <= 2; right++) {
            put(blocks, MineGeometry.at(anchor, forward, right, verticalOffset + headroom - 1, 0),
                    dressedCrossBeam);
        }
        for (int right = -2; right <= 2; right++) {
            // Keep the span just before the frame clear at and above the crossbeam height.
            put(blocks, MineGeometry.at(anchor, forward, right, verticalOffset + headroom - 1, -1),
                    Blocks.AIR.defaultBlockState());
            put(blocks, MineGeometry.at(anchor, forward, right, verticalOffset + headroom, -1),
                    Blocks.AIR.defaultBlockState());
        }
        // This single frame lantern hangs under the crossbeam at right -1. Together with the
        // tunnel's three it makes the four that validation requires.
        BlockState hangingLantern = Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true);
        put(blocks, MineGeometry.at(anchor, forward, -1, verticalOffset + headroom - 2, 0),
                hangingLantern);
        // The chain at right 1 is the one chain that validation allows.
        put(blocks, MineGeometry.at(anchor, forward, 1, verticalOffset + headroom - 2, 0),
                Blocks.CHAIN.defaultBlockState());
        // Decorative debris placed off the central walk line.
        for (int up = verticalOffset; up <= verticalOffset + 2; up++) {
            put(blocks, MineGeometry.at(anchor, forward, 3, up, -4), Blocks.AIR.defaultBlockState());
        }
        put(blocks, MineGeometry.at(anchor, forward, 3, verticalOffset - 1, -4),
                Blocks.COARSE_DIRT.defaultBlockState());
        // Replaces the air that the {3,-4} shoulder cleared, so this write has to follow the
        // shoulder loop. The two blocks above it stay air.
        put(blocks, MineGeometry.at(anchor, forward, 3, verticalOffset, -4),
                Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        put(blocks, MineGeometry.at(anchor, forward, -2, verticalOffset, -4),
                Blocks.SPRUCE_SLAB.defaultBlockState());
        put(blocks, MineGeometry.at(anchor, forward, -4, verticalOffset, -1),
                Blocks.COBBLESTONE_SLAB.defaultBlockState());
        put(blocks, MineGeometry.at(anchor, forward, 4, verticalOffset, 0),
                Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState());
        // Sits in the tunnel's edge column at step 1, inside that step's cleared space.
        put(blocks, MineGeometry.at(anchor, forward, 2, verticalOffset + 2, 1),
                Blocks.COBWEB.defaultBlockState());
    }

    /**
     * Apron rows widen toward the mouth, from three columns at ahead -6 to seven from ahead -2 on.
     * Any ahead not matched by a case gets the full [-3, 3].
     */
    private static int[] apronWidth(int ahead) {
        return switch (ahead) {
            case -6 -> new int[] { -1, 1 };
            case -5 -> new int[] { -2, 1 };
            case -4 -> new int[] { -2, 2 };
            case -3 -> new int[] { -3, 2 };
            default -> new int[] { -3, 3 };
        };
    }

    /**
     * From ahead -3 on, the centre column is planks under the rails. Other tiles follow a fixed
     * pattern from (7·right + 11·ahead) mod 9: right -1, ahead -5 gives -62 mod 9 = 1, which is
     * coarse dirt.
     */
    private static BlockState apronFloor(int right, int ahead) {
        int phase = Math.floorMod(right * 7 + ahead * 11, 9);
        if (right == 0 && ahead >= -3) return Blocks.SPRUCE_PLANKS.defaultBlockState();
        return switch (phase) {
            case 0 -> Blocks.COBBLESTONE.defaultBlockState();
            case 1, 2 -> Blocks.COARSE_DIRT.defaultBlockState();
            case 3 -> Blocks.ANDESITE.defaultBlockState();
            default -> Blocks.GRAVEL.defaultBlockState();
        };
    }

    /**
     * A fixed pattern again: right -3, ahead -3 gives -24 mod 6 = 0, a mossy cobblestone wall, and
     * right 3, ahead 2 gives 21 mod 6 = 3, an andesite slab.
     */
    private static BlockState retainingEdge(int right, int ahead) {
        int phase = Math.floorMod(right * 5 + ahead * 3, 6);
        return switch (phase) {
            case 0 -> Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState();
            case 1 -> Blocks.COBBLESTONE_WALL.defaultBlockState();
            case 2, 3 -> Blocks.ANDESITE_SLAB.defaultBlockState();
            default -> Blocks.COBBLESTONE_SLAB.defaultBlockState();
        };
    }

    /**
     * Any mismatch throws IllegalStateException, so a layout change that shifts these counts fails
     * when the plan is created.
     */
    private static void validateDressedEntrance(
            Map<BlockPos, BlockState> blocks,
            BlockPos anchor,
            Direction forward,
            int verticalOffset) {
        long surfaceLanterns = blocks.values().stream()
                .filter(candidate -> candidate.is(Blocks.LANTERN)).count();
        long surfaceRails = blocks.values().stream()
                .filter(candidate -> candidate.is(Blocks.RAIL)).count();
        long surfaceContainers = blocks.values().stream()
                .filter(candidate -> candidate.is(Blocks.BARREL) || candidate.is(Blocks.CHEST))
                .count();
        long surfaceChains = blocks.values().stream()
                .filter(candidate -> candidate.is(Blocks.CHAIN)).count();
        // The counts cover the whole map, shell included. The shown stages contribute 3 tunnel
        // lanterns plus 1 frame lantern, 33 tunnel rails plus 5 apron rails, one chain, and no
        // chests or barrels.
        if (surfaceLanterns != 4L || surfaceRails != 38L
                || surfaceContainers != 0L || surfaceChains != 1L) {
            throw new IllegalStateException(
                    "Dressed mine entrance fixture contract failed: lanterns=" + surfaceLanterns
                            + ", rails=" + surfaceRails + ", containers=" + surfaceContainers
                            + ", chains=" + surfaceChains);
        }
        // The two blocks above the rail line at right 0, from ahead -6 to 0, must be present and
        // air. A missing entry fails the same way a solid block does.
        for (int ahead = APRON_START; ahead <= 0; ahead++) {
            for (int up = verticalOffset + 1; up <= verticalOffset + 2; up++) {
                BlockState state = blocks.get(MineGeometry.at(anchor, forward, 0, up, ahead));
                if (state == null || !state.isAir()) {
                    throw new IllegalStateException(
                            "Dressed mine entrance blocks its central walk line at ahead=" + ahead
                                    + ", up=" + up);
                }
            }
        }
    }

    /**
     * Places posts headroom blocks tall and a crossbeam at verticalOffset + headroom, one block
     * above the tunnel's step-0 crossbeam. It is reached only from createForRelocation, for layout
     * versions below 11.
     */
    private static void addLegacyEntranceFrame(
            Map<BlockPos, BlockState> blocks,
            BlockPos anchor,
            Direction forward,
            BlockState crossBeam,
            int verticalOffset,
            int headroom) {
        for (int right : new int[] { -2, 2 }) {
            for (int up = 0; up < headroom; up++) {
                put(blocks, MineGeometry.at(
                                anchor, forward, right, verticalOffset + up, 0), Blocks.SPRUCE_LOG.defaultBlockState());
            }
        }
        for (int right = -2; right <= 2; right++) {
            put(blocks, MineGeometry.at(
                            anchor, forward, right, verticalOffset + headroom, 0), crossBeam);
        }
        BlockState hangingLantern = Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true);
        // Both lanterns replace blocks of the tunnel's step-0 crossbeam at right ±1 and hang from
        // the frame crossbeam just above.
        put(blocks, MineGeometry.at(anchor, forward, -1,
                verticalOffset + headroom - 1, 0), hangingLantern);
        put(blocks, MineGeometry.at(anchor, forward, 1,
                verticalOffset + headroom - 1, 0), hangingLantern);
    }

    /**
     * Layout version 6 is the only one whose geometry sits one block higher.
     */
    private static int verticalOffsetForLayout(int layoutVersion) {
        return layoutVersion == 6 ? 1 : 0;
    }

    /**
     * Versions before 7 used four blocks of headroom.
     */
    private static int headroomForLayout(int layoutVersion) {
        return layoutVersion >= 7 ? HEADROOM : 4;
    }

    /**
     * Gives a level rail running along the descent axis.
     */
    private static BlockState flatRail(Direction forward) {
        return Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE,
                forward.getAxis() == Direction.Axis.X
                        ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
    }

    /**
     * Maps a horizontal direction to the rail shape that rises toward it; UP or DOWN throws.
     */
    private static RailShape ascendingToward(Direction direction) {
        return switch (direction) {
            case NORTH -> RailShape.ASCENDING_NORTH;
            case SOUTH -> RailShape.ASCENDING_SOUTH;
            case WEST -> RailShape.ASCENDING_WEST;
            case EAST -> RailShape.ASCENDING_EAST;
            default -> throw new IllegalArgumentException("Mine descent must be horizontal");
        };
    }

    /**
     * Computes the box from the actual placements. An empty list leaves the extremes untouched and
     * yields a box whose minimum lies above its maximum.
     */
    private static BoundingBox bounds(List<OldIronMineLayout.Placement> placements) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (OldIronMineLayout.Placement placement : placements) {
            BlockPos position = placement.position();
            minX = Math.min(minX, position.getX());
            minY = Math.min(minY, position.getY());
            minZ = Math.min(minZ, position.getZ());
            maxX = Math.max(maxX, position.getX());
            maxY = Math.max(maxY, position.getY());
            maxZ = Math.max(maxZ, position.getZ());
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Removing first moves a rewritten position to the end of the LinkedHashMap order. The
     * immutable key means a mutable position cannot change the key after insertion.
     */
    private static void put(
            Map<BlockPos, BlockState> blocks, BlockPos position, BlockState state) {
        BlockPos immutable = position.immutable();
        blocks.remove(immutable);
        blocks.put(immutable, state);
    }

    /**
     * Holds the placements in build order, the distinct chunks in the order first touched, and a
     * box enclosing every placement.
     */
    public record Plan(
            List<OldIronMineLayout.Placement> placements,
            List<ChunkPos> affectedChunks,
            BoundingBox bounds) { }
}
