/*
 * Builds block-placement plans for an iron mine expressed in local coordinates (right, up, ahead)
 * around an anchor block and a forward direction, converted to world positions through
 * MineGeometry. The public entry points delegate to AuthoredCaveLayout, while createForLayout
 * below 20 and createLegacyGeometry run a procedural pipeline over static corridor, stair,
 * junction and terminal lists copied from OldIronMineTopology. That pipeline writes into one
 * ordered map, first carving air, then overlaying floors, timber, rails, details, ore deposits and
 * chests, so a later write to a position always wins. Footprint and bounds helpers reproduce
 * earlier layout versions so their blocks can be found for cleanup.
 */
package com.elneren.megamining.mine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Static-only holder; the private constructor below prevents instances.
 */
public final class OldIronMineLayout {
    public static final String MINE_ID = "megamining:old_iron_mine";

    /**
     * Mirrors the threshold used by createForLayout and terminalAreas, where versions of 20 and
     * above go to the authored layout.
     */
    public static final int LAYOUT_VERSION = 20;
    public static final int TERMINAL_COUNT = 3;
    /**
     * Total deposits of each kind across all terminals, including extra vein blocks; the private
     * create throws if its counted deposits differ from any of these three.
     */
    public static final int IRON_NODES = 12;
    public static final int COAL_NODES = 12;
    public static final int COPPER_NODES = 30;

    private static final int MIN_RIGHT = -42;
    private static final int MAX_RIGHT = 40;
    private static final int MIN_UP = -5;
    private static final int MAX_UP = 9;
    private static final int MIN_AHEAD = -8;
    private static final int MAX_AHEAD = 80;

    /**
     * Shared block states reused by many passes; POST is a log stood upright on the Y axis.
     */
    private static final BlockState FENCE = Blocks.SPRUCE_FENCE.defaultBlockState();
    private static final BlockState PLANKS = Blocks.SPRUCE_PLANKS.defaultBlockState();
    private static final BlockState POST = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
    /**
     * Order matters: the first entry is treated as the entrance rail corridor by addSupports and
     * addSparseLighting. Any topology axis other than FORWARD becomes SIDE.
     */
    private static final List<Corridor> CORRIDORS = OldIronMineTopology.corridors().stream()
        .map(spec -> new Corridor(
            spec.axis() == OldIronMineTopology.Axis.FORWARD ? Axis.FORWARD : Axis.SIDE,
            spec.fixed(),
            spec.floorUp(),
            spec.from(),
            spec.to(),
            spec.rails()
        ))
        .toList();

    private static final List<StairRun> STAIRS = OldIronMineTopology.stairs().stream().map(spec -> new StairRun(
        spec.right(),
        spec.startUp(),
        spec.startAhead(),
        spec.length()
    )).toList();
    private static final List<Junction> JUNCTIONS = OldIronMineTopology.junctions().stream()
        .map(spec -> new Junction(spec.right(), spec.floorUp(), spec.ahead()))
        .toList();
    /**
     * Resident archetypes are matched by enum constant name, so a topology resident with no
     * same-named MineResidentArchetype makes valueOf throw while the class initialises. The
     * topology radius becomes rightRadius and its height becomes arenaHeight.
     */
    private static final List<TerminalSpec> TERMINALS = OldIronMineTopology.terminals().stream()
        .map(spec -> new TerminalSpec(
            spec.id(),
            spec.right(),
            spec.floorUp(),
            spec.ahead(),
            MineResidentArchetype.valueOf(spec.resident().name()),
            spec.outwardSign(),
            spec.oreNodes(),
            spec.radius(),
            spec.height()
        )).toList();
    private static final OldIronMineTopology.RewardCache REWARD_CACHE = OldIronMineTopology.rewardCache();

    /**
     * Fixed layout-4 network, read only by addLegacyV4Footprint to rebuild the cells that layout
     * touched.
     */
    private static final List<Corridor> LEGACY_V4_CORRIDORS = List.of(
        Corridor.forward(0, 0, -8, 96, true),
        Corridor.side(18, 0, -32, 30, false),
        Corridor.side(46, 0, -24, 36, false),
        Corridor.forward(-32, 0, 18, 70, false),
        Corridor.side(70, 0, -32, 26, false),
        Corridor.forward(26, 0, 46, 92, false),
        Corridor.side(92, 0, -18, 26, false),
        Corridor.forward(0, -5, 90, 140, true),
        Corridor.side(106, -5, -42, 32, false),
        Corridor.side(132, -5, -42, 42, false),
        Corridor.forward(-42, -5, 106, 132, false),
        Corridor.forward(32, -5, 106, 132, false),
        Corridor.forward(-18, -10, 140, 172, true),
        Corridor.side(156, -10, -50, 18, false),
        Corridor.side(172, -10, -50, 10, false),
        Corridor.forward(-50, -10, 156, 172, false),
        Corridor.forward(10, -10, 156, 172, false)
    );
    private static final List<StairRun> LEGACY_V4_STAIRS = List.of(
        new StairRun(0, 0, 82, 9),
        new StairRun(-18, -5, 132, 9)
    );
    private static final List<Junction> LEGACY_V4_JUNCTIONS = List.of(
        new Junction(0, 0, 18),
        new Junction(0, 0, 46),
        new Junction(-32, 0, 70),
        new Junction(26, 0, 70),
        new Junction(0, 0, 92),
        new Junction(0, -5, 106),
        new Junction(-42, -5, 106),
        new Junction(32, -5, 106),
        new Junction(0, -5, 132),
        new Junction(-42, -5, 132),
        new Junction(32, -5, 132),
        new Junction(-18, -10, 156),
        new Junction(-50, -10, 156),
        new Junction(10, -10, 156),
        new Junction(-18, -10, 172),
        new Junction(-50, -10, 172),
        new Junction(10, -10, 172)
    );

    private OldIronMineLayout() {
    }

    /**
     * Same as the two-argument form with SOUTH as the forward direction.
     */
    public static Plan create(BlockPos anchor) {
        return create(anchor, Direction.SOUTH);
    }

    public static Plan create(BlockPos anchor, Direction forward) {
        return AuthoredCaveLayout.iron(anchor, forward, false);
    }

    /**
     * Same authored call as create but with the flag set; bounds and the public terminalAreas use
     * this variant.
     */
    static Plan createGeometry(BlockPos anchor, Direction forward) {
        return AuthoredCaveLayout.iron(anchor, forward, true);
    }

    /**
     * Layouts before 20 are rebuilt by the procedural pipeline, with each ore kind placed as its
     * native block state.
     */
    static Plan createForLayout(BlockPos anchor, Direction forward, int version) {
        return version >= 20 ? create(anchor, forward) : create(anchor, forward, ResourceKind::nativeState);
    }

    /**
     * Procedural pipeline with every deposit placed as plain stone, so only the shape of the
     * layout is kept.
     */
    static Plan createLegacyGeometry(BlockPos anchor, Direction forward) {
        return create(anchor, forward, ignored -> Blocks.STONE.defaultBlockState());
    }

    /**
     * Pipeline order is significant because put lets later writes replace earlier ones: carve all
     * air first, then floors and timber, then details, then ores, then chests. Moving a decoration
     * pass before the carving passes would let the air overwrite it.
     */
    private static Plan create(
        BlockPos anchor,
        Direction forward,
        Function<ResourceKind, BlockState> resourceStates
    ) {
        // Checks list sizes and arena dimensions before any block is written, so a mismatch fails
        // without a partial plan.
        validateNetworkContract();
        // LinkedHashMap keeps write order; through put, a replaced position moves to the end, so
        // iteration order follows the last write.
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // Carving passes place only air above each floor, except chambers and the cache, which
        // also lay their own floor.
        for (Corridor corridor : CORRIDORS) {
            carveCorridor(blocks, anchor, forward, corridor);
        }
        for (StairRun stair : STAIRS) {
            carveStair(blocks, anchor, forward, stair);
        }
        for (Junction junction : JUNCTIONS) {
            carveJunction(blocks, anchor, forward, junction);
        }
        for (TerminalSpec terminal : TERMINALS) {
            carveTerminalChamber(blocks, anchor, forward, terminal);
        }
        carveRewardCache(blocks, anchor, forward);

        // Floors, supports and rails are added per corridor; rails only where the corridor is
        // flagged for them.
        for (Corridor corridor : CORRIDORS) {
            addCorridorWear(blocks, anchor, forward, corridor);
            addSupports(blocks, anchor, forward, corridor, JUNCTIONS, TERMINALS);
            if (corridor.rails()) {
                addRails(blocks, anchor, forward, corridor);
            }
        }
        for (Junction junction : JUNCTIONS) {
            addJunctionDetails(blocks, anchor, forward, junction);
        }
        for (TerminalSpec terminal : TERMINALS) {
            addTerminalDetails(blocks, anchor, forward, terminal);
        }
        addRewardCacheDetails(blocks, anchor, forward);
        addSparseLighting(blocks, anchor, forward);
        addCobwebPockets(blocks, anchor, forward);
        // Runs after every timber and lantern pass so the lantern check sees the finished
        // fixtures; the label names the layout in any message it produces.
        MineFixtureRules.requireSupportedHangingLanterns(blocks, "Old Iron Mine layout 20");

        // Ores are written after decoration so no later pass replaces a deposit block.
        List<Deposit> deposits = addDeposits(blocks, anchor, forward, resourceStates);
        long iron = deposits.stream().filter(deposit -> deposit.kind() == ResourceKind.IRON).count();
        long coal = deposits.stream().filter(deposit -> deposit.kind() == ResourceKind.COAL).count();
        long copper = deposits.stream().filter(deposit -> deposit.kind() == ResourceKind.COPPER).count();
        // Counts include the MalumMineResources extras, so changing those extras also changes
        // these totals.
        if (iron != IRON_NODES || coal != COAL_NODES || copper != COPPER_NODES) {
            throw new IllegalStateException("Old Iron Mine terminal reserve manifest is inconsistent");
        }

        List<MineRewardCachePlan> rewardCaches = addRewardCaches(blocks, anchor, forward);
        // The map is replaced by what MineSafetyShell returns; placements, chunks and bounds are
        // all taken from that returned map.
        blocks = MineSafetyShell.prependAroundPassable(blocks);
        List<Placement> placements = blocks.entrySet().stream()
            .map(entry -> new Placement(entry.getKey().immutable(), entry.getValue()))
            .toList();
        // Distinct chunks in order of first appearance among the placements.
        List<ChunkPos> chunks = placements.stream()
            .map(placement -> new ChunkPos(placement.position()))
            .distinct()
            .toList();
        // Each terminal's manifest must list exactly the ids of deposits tagged with it, in the
        // same order; List.equals compares order, so slots and extras must be generated in
        // manifest order.
        List<Terminal> terminals = legacyTerminalAreas(anchor, forward);
        for (Terminal terminal : terminals) {
            List<String> projectedIds = deposits.stream()
                .filter(deposit -> terminal.id().equals(deposit.terminalId()))
                .map(Deposit::id)
                .toList();
            if (!projectedIds.equals(terminal.depositIds())) {
                throw new IllegalStateException("Terminal deposit projection differs from its manifest");
            }
        }
        return new Plan(
            placements,
            List.copyOf(deposits),
            terminals,
            rewardCaches,
            chunks,
            bounds(placements)
        );
    }

    /**
     * Taken from the authored geometry plan, so building these areas builds a full plan.
     */
    public static List<Terminal> terminalAreas(BlockPos anchor, Direction forward) {
        return AuthoredCaveLayout.iron(anchor, forward, true).terminals();
    }

    static List<Terminal> terminalAreas(BlockPos anchor, Direction forward, int layoutVersion) {
        return layoutVersion >= 20
            ? terminalAreas(anchor, forward)
            : legacyTerminalAreas(anchor, forward);
    }

    /**
     * TERMINALS and terminalDepositIds are matched by index; terminalDepositIds only covers
     * indices 0 to 2, so a fourth terminal would throw.
     */
    private static List<Terminal> legacyTerminalAreas(BlockPos anchor, Direction forward) {
        List<Terminal> terminals = new ArrayList<>();
        for (int index = 0; index < TERMINALS.size(); index++) {
            terminals.add(terminal(
                anchor,
                forward,
                TERMINALS.get(index),
                terminalDepositIds(index)
            ));
        }
        return List.copyOf(terminals);
    }

    public static BoundingBox bounds(BlockPos anchor, Direction forward) {
        return createGeometry(anchor, forward).bounds();
    }

    /**
     * Layout versions without an exact cleanup plan in the topology cannot be restored;
     * legacyBounds and addLegacyLayoutFootprint reject them.
     */
    static boolean canRestoreFootprint(int layoutVersion) {
        return OldIronMineTopology.hasExactCleanupPlan(layoutVersion);
    }

    /**
     * Returns world bounds covering what a given earlier layout placed, for clearing it.
     */
    static BoundingBox legacyBounds(
        int layoutVersion,
        BlockPos anchor,
        Direction forward
    ) {
        requireRestorableFootprint(layoutVersion);
        // Layouts up to 3 span right -10 to 10, up 0 to 5 and ahead -8 to 44, the extents used by
        // addLegacyV3Footprint.
        if (layoutVersion <= 3) {
            return localBounds(anchor, forward, -10, 10, 0, 5, -8, 44);
        }
        // Layout 4 box reaches the outermost junction squares, for example the junction at ahead
        // 172 plus its 3-block half width gives 175, and the one at right -50 gives -53.
        if (layoutVersion == 4) {
            return localBounds(anchor, forward, -53, 43, -10, 5, -8, 175);
        }
        return createForLayout(anchor, forward, layoutVersion).bounds();
    }

    /**
     * Collects points in the rock just above carved space. Along each corridor a point is taken
     * every 8 blocks plus the far end, at baseHeadroom plus 2 above the floor; the centre cell
     * carves at most baseHeadroom plus 1, so this is the first block above it. Example: a corridor
     * from 0 to 20 samples 0, 8, 16 and 20. The set drops repeats when the far end already fell on
     * the 8-block grid.
     */
    public static List<BlockPos> roofSamples(BlockPos anchor, Direction forward) {
        Set<BlockPos> samples = new LinkedHashSet<>();
        for (Corridor corridor : CORRIDORS) {
            for (int along = corridor.from(); along <= corridor.to(); along += 8) {
                int right = corridor.axis() == Axis.FORWARD ? corridor.fixed() : along;
                int ahead = corridor.axis() == Axis.FORWARD ? along : corridor.fixed();
                samples.add(at(anchor, forward, right, corridor.floorUp() + corridor.baseHeadroom() + 2, ahead).immutable());
            }
            int right = corridor.axis() == Axis.FORWARD ? corridor.fixed() : corridor.to();
            int ahead = corridor.axis() == Axis.FORWARD ? corridor.to() : corridor.fixed();
            samples.add(at(anchor, forward, right, corridor.floorUp() + corridor.baseHeadroom() + 2, ahead).immutable());
        }
        // A 3 by 3 grid per chamber, offset by radius minus 2 (at least 1), at arenaHeight plus 2
        // above the floor; columnHeight tops out at arenaHeight plus 1 when arenaHeight is at
        // least 3.
        for (TerminalSpec terminal : TERMINALS) {
            int sideSample = Math.max(1, terminal.rightRadius() - 2);
            int depthSample = Math.max(1, terminal.aheadRadius() - 2);
            for (int rightOffset : new int[] {-sideSample, 0, sideSample}) {
                for (int aheadOffset : new int[] {-depthSample, 0, depthSample}) {
                    samples.add(at(
                        anchor,
                        forward,
                        terminal.right() + rightOffset,
                        terminal.floorUp() + terminal.arenaHeight() + 2,
                        terminal.ahead() + aheadOffset
                    ).immutable());
                }
            }
        }
        // Same 3 by 3 grid for the reward cache, but only at columns the cache actually contains,
        // one above its full height.
        int cacheSideSample = Math.max(1, REWARD_CACHE.radius() - 2);
        for (int rightOffset : new int[] {-cacheSideSample, 0, cacheSideSample}) {
            for (int aheadOffset : new int[] {-cacheSideSample, 0, cacheSideSample}) {
                if (REWARD_CACHE.containsColumn(
                    REWARD_CACHE.right() + rightOffset,
                    REWARD_CACHE.ahead() + aheadOffset
                )) {
                    samples.add(at(
                        anchor,
                        forward,
                        REWARD_CACHE.right() + rightOffset,
                        REWARD_CACHE.floorUp() + REWARD_CACHE.height() + 1,
                        REWARD_CACHE.ahead() + aheadOffset
                    ).immutable());
                }
            }
        }
        return List.copyOf(samples);
    }

    /**
     * Tests a local point against every procedural volume; each test includes the floor row
     * itself, not only the air above it.
     */
    public static boolean containsLocal(int right, int up, int ahead) {
        for (Corridor corridor : CORRIDORS) {
            if (corridor.contains(right, up, ahead)) {
                return true;
            }
        }
        for (StairRun stair : STAIRS) {
            if (stair.contains(right, up, ahead)) {
                return true;
            }
        }
        // Junctions use a 9 by 9 square up to 6 above the floor, which encloses the carved diamond
        // whose columns reach at most 6 high.
        for (Junction junction : JUNCTIONS) {
            if (Math.abs(right - junction.right()) <= 4
                && Math.abs(ahead - junction.ahead()) <= 4
                && up >= junction.floorUp()
                && up <= junction.floorUp() + 6) {
                return true;
            }
        }
        for (TerminalSpec terminal : TERMINALS) {
            if (terminal.contains(right, up, ahead)) {
                return true;
            }
        }
        return rewardCacheContains(right, up, ahead);
    }

    /**
     * Adds every world position an earlier layout version touched to the given set, after the same
     * restorability check as legacyBounds.
     */
    static void addLegacyLayoutFootprint(
        Set<BlockPos> touched,
        int layoutVersion,
        BlockPos anchor,
        Direction forward
    ) {
        requireRestorableFootprint(layoutVersion);
        if (layoutVersion <= 3) {
            addLegacyV3Footprint(touched, anchor, forward);
        } else if (layoutVersion == 4) {
            addLegacyV4Footprint(touched, anchor, forward);
        } else {
            createForLayout(anchor, forward, layoutVersion)
                .placements()
                .forEach(placement -> touched.add(placement.position()));
        }
    }

    /**
     * Layout 3 shape: a 7-wide, 6-high tunnel from ahead -8 to 44, plus two 21-wide chambers 5
     * blocks deep and 5 high; the chamber at 17 spans ahead 15 to 19.
     */
    static void addLegacyV3Footprint(Set<BlockPos> touched, BlockPos anchor, Direction forward) {
        for (int ahead = -8; ahead <= 44; ahead++) {
            for (int right = -3; right <= 3; right++) {
                for (int up = 0; up <= 5; up++) {
                    touched.add(at(anchor, forward, right, up, ahead).immutable());
                }
            }
        }
        for (int centerAhead : new int[] {17, 31}) {
            for (int right = -10; right <= 10; right++) {
                for (int ahead = centerAhead - 2; ahead <= centerAhead + 2; ahead++) {
                    for (int up = 0; up <= 4; up++) {
                        touched.add(at(anchor, forward, right, up, ahead).immutable());
                    }
                }
            }
        }
    }

    /**
     * Rebuilds layout 4 from its fixed corridor, stair and junction tables using the footprint
     * collectors, not the carving passes.
     */
    private static void addLegacyV4Footprint(
        Set<BlockPos> touched,
        BlockPos anchor,
        Direction forward
    ) {
        for (Corridor corridor : LEGACY_V4_CORRIDORS) {
            collectCorridorFootprint(touched, anchor, forward, corridor, LEGACY_V4_JUNCTIONS);
        }
        for (StairRun stair : LEGACY_V4_STAIRS) {
            collectStairFootprint(touched, anchor, forward, stair);
        }
        for (Junction junction : LEGACY_V4_JUNCTIONS) {
            collectJunctionFootprint(touched, anchor, forward, junction);
        }

        // Individual block positions of layout 4 that the envelopes above do not cover.
        int[][] special = {
            {0, 3, -1}, {0, 3, 14}, {0, 3, 29}, {0, 3, 54}, {0, 3, 74},
            {0, -2, 97}, {-31, 2, 67}, {-29, 3, 69}, {25, 2, 88},
            {-41, -3, 109}, {-39, -2, 105}, {31, -3, 128},
            {-47, -8, 155}, {-49, -7, 159}, {9, -8, 169},
            {-2, 2, 12}, {-22, 2, 16}, {-34, 2, 44}, {18, 2, 48},
            {-15, 2, 72}, {28, 2, 82}, {-2, -3, 98}, {-30, -3, 104},
            {34, -3, 120}, {8, -3, 134}, {-20, -8, 147}, {-42, -8, 154},
            {2, 2, 6}, {-2, 3, 28}, {2, 2, 57}, {-30, 2, 20},
            {22, 2, 20}, {-22, 3, 44}, {30, 2, 44}, {-30, 2, 68},
            {18, 3, 72}, {24, 2, 90}, {2, -3, 102}, {-38, -3, 108},
            {28, -2, 108}, {-38, -3, 130}, {38, -2, 134},
            {-20, -8, 143}, {-46, -8, 158}, {8, -7, 170}
        };
        for (int[] offset : special) {
            touched.add(at(anchor, forward, offset[0], offset[1], offset[2]).immutable());
        }
    }

    /**
     * Air is carved from one above the floor upward; the floor row is left for addCorridorWear.
     * The across loop runs one cell past each side so wall pockets can be cut. Example: a rail
     * corridor has half width 2, so across runs -3 to 3 and cells at ±3 are carved only where
     * hasWallPocket is true.
     */
    private static void carveCorridor(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward,
        Corridor corridor
    ) {
        for (int along = corridor.from(); along <= corridor.to(); along++) {
            int halfWidth = corridor.halfWidth();
            for (int across = -halfWidth - 1; across <= halfWidth + 1; across++) {
                boolean mainProfile = Math.abs(across) <= halfWidth;
                if (!mainProfile && !corridor.hasWallPocket(along, across)) {
                    continue;
                }
                int right = corridor.axis() == Axis.FORWARD ? corridor.fixed() + across : along;
                int ahead = corridor.axis() == Axis.FORWARD ? along : corridor.fixed() + across;
                // Main-profile cells use the varying headroom; pocket cells are always 3 high.
                int headroom = mainProfile ? corridor.headroomAt(along, across) : 3;
                for (int head = 1; head <= headroom; head++) {
                    put(blocks, at(anchor, forward, right, corridor.floorUp() + head, ahead), Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /**
     * Each step, 0 through length inclusive, carves a 3-wide, 4-high slot above that step's floor,
     * one ahead of the previous step.
     */
    private static void carveStair(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward,
        StairRun stair
    ) {
        for (int step = 0; step <= stair.length(); step++) {
            int floorUp = stair.floorAt(step);
            for (int right = stair.right() - 1; right <= stair.right() + 1; right++) {
                for (int head = 1; head <= 4; head++) {
                    put(blocks, at(anchor, forward, right, floorUp + head, stair.startAhead() + step), Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /**
     * Carves a diamond clipped to a 9 by 9 square. Cells past Manhattan distance 6 are skipped,
     * and cells exactly at 6 are dropped when the hash is divisible by 3, roughening the rim.
     * Height is 4 to 6, capped at 5 once either offset reaches 3. Example: offset (2, 1) has
     * distance 3 and may reach 6; offset (4, 2) has distance 6, survives only if the hash mod 3 is
     * not 0 and stays at most 5.
     */
    private static void carveJunction(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward,
        Junction junction
    ) {
        for (int right = junction.right() - 4; right <= junction.right() + 4; right++) {
            for (int ahead = junction.ahead() - 4; ahead <= junction.ahead() + 4; ahead++) {
                int rightOffset = right - junction.right();
                int aheadOffset = ahead - junction.ahead();
                int distance = Math.abs(rightOffset) + Math.abs(aheadOffset);
                // visualHash never returns a negative value, so the remainders below stay in
                // range.
                int edgeNoise = visualHash(junction.right(), junction.ahead(), rightOffset, aheadOffset);
                if (distance > 6 || (distance == 6 && edgeNoise % 3 == 0)) {
                    continue;
                }
                int height = 4 + edgeNoise % 3;
                if (Math.max(Math.abs(rightOffset), Math.abs(aheadOffset)) >= 3) {
                    height = Math.min(height, 5);
                }
                for (int head = 1; head <= height; head++) {
                    put(blocks, at(anchor, forward, right, junction.floorUp() + head, ahead), Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /**
     * Lays the floor across the main profile, then adds wall faces and edge slabs. Material
     * changes in 8-block geology bands counted from the corridor start. On rail corridors every
     * fourth block from the start gets plank sleepers under the centre three cells.
     */
    private static void addCorridorWear(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward,
        Corridor corridor
    ) {
        int halfWidth = corridor.halfWidth();
        for (int along = corridor.from(); along <= corridor.to(); along++) {
            int centerRight = corridor.axis() == Axis.FORWARD ? corridor.fixed() : along;
            int centerAhead = corridor.axis() == Axis.FORWARD ? along : corridor.fixed();
            int geologyBand = Math.floorDiv(along - corridor.from(), 8);
            boolean sleeper = corridor.rails() && Math.floorMod(along - corridor.from(), 4) == 0;
            for (int across = -halfWidth; across <= halfWidth; across++) {
                int right = corridor.axis() == Axis.FORWARD ? centerRight + across : centerRight;
                int ahead = corridor.axis() == Axis.FORWARD ? centerAhead : centerAhead + across;
                BlockState floor = corridorFloor(corridor, geologyBand, across);
                if (sleeper && Math.abs(across) <= 1) {
                    floor = PLANKS;
                }
                put(blocks, at(anchor, forward, right, corridor.floorUp(), ahead), floor);
            }

            // In each 16-block cycle, offsets 4 to 8 get a 3-high face of band rock on the wall
            // just outside the main profile, on a side chosen per band. Faces are skipped near
            // junctions and chambers and wherever a wall pocket was carved, which would otherwise
            // be filled back in.
            int facePhase = Math.floorMod(along - corridor.from(), 16);
            if (facePhase >= 4
                && facePhase <= 8
                && !nearJunction(centerRight, corridor.floorUp(), centerAhead, JUNCTIONS)
                && !nearTerminal(centerRight, corridor.floorUp(), centerAhead, TERMINALS)) {
                int wallSide = visualHash(corridor.fixed(), corridor.floorUp(), geologyBand, 149) % 2 == 0 ? -1 : 1;
                int wallAcross = wallSide * (halfWidth + 1);
                if (!corridor.hasWallPocket(along, wallAcross)) {
                    int right = corridor.axis() == Axis.FORWARD ? centerRight + wallAcross : centerRight;
                    int ahead = corridor.axis() == Axis.FORWARD ? centerAhead : centerAhead + wallAcross;
                    BlockState face = geologyFace(corridor.floorUp(), geologyBand);
                    for (int up = 1; up <= 3; up++) {
                        put(blocks, at(anchor, forward, right, corridor.floorUp() + up, ahead), face);
                    }
                }
            }

            // The hash ignores along, so when a band qualifies every block of that band, except
            // near the corridor ends, gets a slab on the same edge. Since hash is a multiple of
            // 23, hash mod 46 is 0 exactly when it is even, which picks cobblestone over spruce.
            int hash = visualHash(corridor.fixed(), corridor.floorUp(), geologyBand, 79);
            if (along > corridor.from() + 3 && along < corridor.to() - 3 && hash % 23 == 0) {
                int side = (hash / 23 & 1) == 0 ? -halfWidth : halfWidth;
                int right = corridor.axis() == Axis.FORWARD ? centerRight + side : centerRight;
                int ahead = corridor.axis() == Axis.FORWARD ? centerAhead : centerAhead + side;
                BlockState small = hash % 46 == 0 ? Blocks.COBBLESTONE_SLAB.defaultBlockState()
                    : Blocks.SPRUCE_SLAB.defaultBlockState();
                put(blocks, at(anchor, forward, right, corridor.floorUp() + 1, ahead), small);
            }
        }
    }

    /**
     * The band value depends only on corridor and geology band, not across, so a whole band shares
     * one floor; the rail centre cell is the exception. Floors at up -5 or lower use the deep
     * palette, where bands 2 and 3 both give cobbled deepslate.
     */
    private static BlockState corridorFloor(Corridor corridor, int geologyBand, int across) {
        int band = visualHash(corridor.fixed(), corridor.floorUp(), geologyBand, 131) % 4;
        if (corridor.rails() && across == 0) {
            return corridor.floorUp() <= -5 ? Blocks.TUFF.defaultBlockState() : Blocks.GRAVEL.defaultBlockState();
        }
        if (corridor.floorUp() <= -5) {
            return switch (band) {
                case 0 -> Blocks.TUFF.defaultBlockState();
                case 1 -> Blocks.DEEPSLATE.defaultBlockState();
                default -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            };
        }
        return switch (band) {
            case 0 -> Blocks.ANDESITE.defaultBlockState();
            case 1 -> Blocks.GRAVEL.defaultBlockState();
            case 2 -> Blocks.COBBLESTONE.defaultBlockState();
            default -> Blocks.STONE.defaultBlockState();
        };
    }

    /**
     * One face material per corridor level and band; about one band in three gets the accent rock.
     */
    private static BlockState geologyFace(int floorUp, int geologyBand) {
        int band = visualHash(floorUp, geologyBand, 0, 157) % 3;
        if (floorUp <= -5) {
            return band == 0 ? Blocks.TUFF.defaultBlockState() : Blocks.DEEPSLATE.defaultBlockState();
        }
        return band == 0 ? Blocks.ANDESITE.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    /**
     * Walks the chamber's bounding rectangle, keeps the columns inside the wobbly ellipse, lays a
     * floor block there and carves air up to that column's dome height.
     */
    private static void carveTerminalChamber(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward,
        TerminalSpec terminal
    ) {
        for (int rightOffset = -terminal.rightRadius(); rightOffset <= terminal.rightRadius(); rightOffset++) {
            for (int aheadOffset = -terminal.aheadRadius(); aheadOffset <= terminal.aheadRadius(); aheadOffset++) {
                if (!terminal.carvesColumn(rightOffset, aheadOffset)) {
                    continue;
                }
                put(
                    blocks,
                    at(anchor, forward, terminal.right() + rightOffset, terminal.floorUp(), terminal.ahead() + aheadOffset),
                    terminalBaseFloor(terminal, rightOffset, aheadOffset)
                );
                int height = terminal.columnHeight(rightOffset, aheadOffset);
                for (int head = 1; head <= height; head++) {
                    put(
                        blocks,
                        at(anchor, forward, terminal.right() + rightOffset, terminal.floorUp() + head, terminal.ahead() + aheadOffset),
                        Blocks.AIR.defaultBlockState()
                    );
                }
            }
        }
    }

    /**
     * Error for layout versions with no exact cleanup plan, raised before any footprint or bounds
     * work.
     */
    private static void requireRestorableFootprint(int layoutVersion) {
        if (!canRestoreFootprint(layoutVersion)) {
            throw new IllegalArgumentException(
                "Old Iron Mine layout " + layoutVersion
                    + " has no exact cleanup footprint; use a fresh world for layout 20"
            );
        }
    }

    /**
     * Square scan over the cache radius, filtered by the cache's own column test. Columns within 4
     * of the centre keep the full height; beyond that height drops by one per block, never below
     * 4. Example: height 7 at edge distance 6 gives 5, and at 8 gives 4.
     */
    private static void carveRewardCache(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward
    ) {
        for (int rightOffset = -REWARD_CACHE.radius(); rightOffset <= REWARD_CACHE.radius(); rightOffset++) {
            for (int aheadOffset = -REWARD_CACHE.radius(); aheadOffset <= REWARD_CACHE.radius(); aheadOffset++) {
                int right = REWARD_CACHE.right() + rightOffset;
                int ahead = REWARD_CACHE.ahead() + aheadOffset;
                if (!REWARD_CACHE.containsColumn(right, ahead)) {
                    continue;
                }
                int edgeDistance = Math.max(Math.abs(rightOffset), Math.abs(aheadOffset));
                int height = Math.max(4, REWARD_CACHE.height() - Math.max(0, edgeDistance - 4));
                put(
                    blocks,
                    at(anchor, forward, right, REWARD_CACHE.floorUp(), ahead),
                    visualHash(rightOffset, aheadOffset, REWARD_CACHE.floorUp(), 307) % 3 == 0
                        ? Blocks.TUFF.defaultBlockState() : Blocks.COBBLED_DEEPSLATE.defaultBlockState()
                );
                for (int head = 1; head <= height; head++) {
                    put(blocks, at(anchor, forward, right, REWARD_CACHE.floorUp() + head, ahead), Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /**
     * Same column test and height rule as carveRewardCache, with the floor row counted as inside.
     */
    private static boolean rewardCacheContains(int right, int up, int ahead) {
        if (!REWARD_CACHE.containsColumn(right, ahead)) {
            return false;
        }
        int edgeDistance = Math.max(
            Math.abs(right - REWARD_CACHE.right()),
            Math.abs(ahead - REWARD_CACHE.ahead())
        );
        int height = Math.max(4, REWARD_CACHE.height() - Math.max(0, edgeDistance - 4));
        return up >= REWARD_CACHE.floorUp() && up <= REWARD_CACHE.floorUp() + height;
    }

    /**
     * Groups chamber floor cells into 4 by 4 clusters measured from the chamber corner, so one
     * cluster shares one rock. Example: with rightRadius 10, offsets -10 to -7 fall in cluster
     * column 0 and offset 0 in column 2. The terminal id's hash salts the choice so chambers
     * differ.
     */
    private static BlockState terminalBaseFloor(TerminalSpec terminal, int rightOffset, int aheadOffset) {
        int clusterRight = Math.floorDiv(rightOffset + terminal.rightRadius(), 4);
        int clusterAhead = Math.floorDiv(aheadOffset + terminal.aheadRadius(), 4);
        int cluster = visualHash(clusterRight, clusterAhead, terminal.floorUp(), terminal.id().hashCode()) % 4;
        if (terminal.floorUp() <= -5) {
            return switch (cluster) {
                case 0 -> Blocks.TUFF.defaultBlockState();
                case 1 -> Blocks.DEEPSLATE.defaultBlockState();
                default -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            };
        }
        return switch (cluster) {
            case 0 -> Blocks.ANDESITE.defaultBlockState();
            case 1 -> Blocks.COBBLESTONE.defaultBlockState();
            default -> Blocks.STONE.defaultBlockState();
        };
    }

    /**
     * Places a timber frame every 5 blocks from 2 after the start to 2 before the end, skipping
     * spots near junctions or chambers on the same level. Each frame's style is picked by hash;
     * collapsed frames leave a post stub and slab on one side with no beam. Full frames stand
     * posts at both edges up to beam height and span the beam across the corridor.
     */
    private static void addSupports(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward,
        Corridor corridor,
        List<Junction> junctions,
        List<TerminalSpec> terminals
    ) {
        for (int along = corridor.from() + 2; along <= corridor.to() - 2; along += 5) {
            int centerRight = corridor.axis() == Axis.FORWARD ? corridor.fixed() : along;
            int centerAhead = corridor.axis() == Axis.FORWARD ? along : corridor.fixed();
            if (nearJunction(centerRight, corridor.floorUp(), centerAhead, junctions)
                || nearTerminal(centerRight, corridor.floorUp(), centerAhead, terminals)) {
                continue;
            }
            int halfWidth = corridor.halfWidth();
            int beamUp = corridor.baseHeadroom();
            SupportStyle style = supportStyle(corridor, along);
            // Ahead -1 and 14 on the first corridor are where addSparseLighting hangs lanterns one
            // block below beam height, so a frame there is never reduced to a collapsed stub and
            // keeps its beam.
            boolean reservedLanternFrame = corridor == CORRIDORS.getFirst()
                && (along == -1 || along == 14);
            if (style == SupportStyle.COLLAPSED && !reservedLanternFrame) {
                int brokenSide = visualHash(centerRight, centerAhead, corridor.floorUp(), 211) % 2 == 0 ? -halfWidth : halfWidth;
                int right = corridor.axis() == Axis.FORWARD ? centerRight + brokenSide : centerRight;
                int ahead = corridor.axis() == Axis.FORWARD ? centerAhead : centerAhead + brokenSide;
                put(blocks, at(anchor, forward, right, corridor.floorUp() + 1, ahead), POST);
                put(blocks, at(anchor, forward, right, corridor.floorUp() + 2, ahead), POST);
                put(blocks, at(anchor, forward, right, corridor.floorUp() + 3, ahead), Blocks.SPRUCE_SLAB.defaultBlockState());
                continue;
            }
            for (int post = -halfWidth; post <= halfWidth; post += halfWidth * 2) {
                int right = corridor.axis() == Axis.FORWARD ? centerRight + post : centerRight;
                int ahead = corridor.axis() == Axis.FORWARD ? centerAhead : centerAhead + post;
                // Posts fill from one above the floor up to just below the beam.
                for (int up = corridor.floorUp() + 1; up < corridor.floorUp() + beamUp; up++) {
                    put(blocks, at(anchor, forward, right, up, ahead), POST);
                }
            }
            // The beam runs across the corridor: along the right axis for FORWARD corridors, along
            // the forward axis for SIDE ones.
            BlockState beam = logAlong(corridor.axis() == Axis.FORWARD ? forward.getClockWise().getAxis() : forward.getAxis());
            for (int across = -halfWidth; across <= halfWidth; across++) {
                int right = corridor.axis() == Axis.FORWARD ? centerRight + across : centerRight;
                int ahead = corridor.axis() == Axis.FORWARD ? centerAhead : centerAhead + across;
                put(blocks, at(anchor, forward, right, corridor.floorUp() + beamUp, ahead), beam);
            }
            if (style == SupportStyle.BRACED) {
                int braceSide = visualHash(centerRight, centerAhead, 17, 3) % 2 == 0 ? -halfWidth : halfWidth;
                int right = corridor.axis() == Axis.FORWARD ? centerRight + braceSide : centerRight;
                int ahead = corridor.axis() == Axis.FORWARD ? centerAhead : centerAhead + braceSide;
                put(blocks, at(anchor, forward, right, corridor.floorUp() + beamUp - 1, ahead), FENCE);
            } else if (style == SupportStyle.REPAIRED) {
                for (int across : new int[] {-1, 1}) {
                    int right = corridor.axis() == Axis.FORWARD ? centerRight + across : centerRight;
                    int ahead = corridor.axis() == Axis.FORWARD ? centerAhead : centerAhead + across;
                    put(blocks, at(anchor, forward, right, corridor.floorUp() + beamUp - 1, ahead), PLANKS);
                }
            }
        }
    }

    /**
     * Picks by ordinal, so reordering or adding SupportStyle constants changes every frame's
     * style.
     */
    private static SupportStyle supportStyle(Corridor corridor, int along) {
        return SupportStyle.values()[
            visualHash(corridor.fixed(), corridor.floorUp(), along, 173) % SupportStyle.values().length
        ];
    }

    /**
     * Rails follow the corridor's own axis. In each 17-block cycle phases 7, 8 and 14 are left
     * bare, except within 2 of either end. The fixed coordinate times 3 shifts the cycle between
     * corridors. Example: with fixed 0, offsets 7, 8, 14, 24 and 25 from the start are gaps.
     */
    private static void addRails(Map<BlockPos, BlockState> blocks, BlockPos anchor, Direction forward, Corridor corridor) {
        BlockState rail = flatRail(corridor.axis() == Axis.FORWARD ? forward : forward.getClockWise());
        for (int along = corridor.from(); along <= corridor.to(); along++) {
            int phase = Math.floorMod(along - corridor.from() + corridor.fixed() * 3, 17);
            boolean protectedEnd = along <= corridor.from() + 2 || along >= corridor.to() - 2;
            if (!protectedEnd && (phase == 7 || phase == 8 || phase == 14)) {
                continue;
            }
            int right = corridor.axis() == Axis.FORWARD ? corridor.fixed() : along;
            int ahead = corridor.axis() == Axis.FORWARD ? along : corridor.fixed();
            put(blocks, at(anchor, forward, right, corridor.floorUp() + 1, ahead), rail);
        }
    }

    /**
     * The frame sits at the junction centre or one block ahead or behind, with posts at right ±3
     * and a beam 5 up spanning the right axis. The 7 by 7 floor is laid in 3-cell clusters:
     * offsets -3 to -1 map to 0, 0 to 2 map to 1, and 3 maps to 2.
     */
    private static void addJunctionDetails(Map<BlockPos, BlockState> blocks, BlockPos anchor, Direction forward, Junction junction) {
        int hash = visualHash(junction.right(), junction.floorUp(), junction.ahead(), 97);
        int frameAhead = junction.ahead() + (hash % 3 - 1);
        for (int post : new int[] {-3, 3}) {
            for (int up = 1; up <= 4; up++) {
                put(blocks, at(anchor, forward, junction.right() + post, junction.floorUp() + up, frameAhead), POST);
            }
        }
        BlockState beam = logAlong(forward.getClockWise().getAxis());
        for (int right = junction.right() - 3; right <= junction.right() + 3; right++) {
            put(blocks, at(anchor, forward, right, junction.floorUp() + 5, frameAhead), beam);
        }
        for (int rightOffset = -3; rightOffset <= 3; rightOffset++) {
            for (int aheadOffset = -3; aheadOffset <= 3; aheadOffset++) {
                int cluster = visualHash(Math.floorDiv(rightOffset + 3, 3), Math.floorDiv(aheadOffset + 3, 3), junction.floorUp(), 193);
                put(
                    blocks,
                    at(anchor, forward, junction.right() + rightOffset, junction.floorUp(), junction.ahead() + aheadOffset),
                    junction.floorUp() <= -5
                        ? (cluster % 3 == 0 ? Blocks.TUFF.defaultBlockState() : Blocks.COBBLED_DEEPSLATE.defaultBlockState())
                        : (cluster % 3 == 0 ? Blocks.GRAVEL.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState())
                );
            }
        }
        int rubbleRight = junction.right() + (hash % 2 == 0 ? -3 : 3);
        int rubbleAhead = junction.ahead() + (hash / 2 % 3 - 1);
        put(blocks, at(anchor, forward, rubbleRight, junction.floorUp() + 1, rubbleAhead),
            junction.floorUp() <= -5 ? Blocks.COBBLED_DEEPSLATE_SLAB.defaultBlockState() : Blocks.COBBLESTONE_SLAB.defaultBlockState());
        // A hash divisible by 5 takes the log even when it is also divisible by 4, for example 20.
        if (hash % 5 == 0) {
            put(blocks, at(anchor, forward, junction.right() - 3, junction.floorUp() + 1, junction.ahead() + 2),
                Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        } else if (hash % 4 == 0) {
            put(blocks, at(anchor, forward, junction.right() + 3, junction.floorUp() + 3, junction.ahead() - 2),
                Blocks.COBWEB.defaultBlockState());
        }
    }

    /**
     * Lays a short rail spur leading out of the chamber centre on the outward side, at distances
     * 1, 2, 4, 5 and 6 with 3 left bare, on planks close in and gravel farther out. Other details
     * are mirrored by the inward sign so they sit on the side away from the spur.
     */
    private static void addTerminalDetails(Map<BlockPos, BlockState> blocks, BlockPos anchor, Direction forward, TerminalSpec terminal) {
        BlockState rail = flatRail(forward.getClockWise());
        for (int distance : new int[] {1, 2, 4, 5, 6}) {
            put(
                blocks,
                at(anchor, forward, terminal.right() + terminal.outwardSign() * distance, terminal.floorUp(), terminal.ahead()),
                distance <= 2 ? PLANKS : Blocks.GRAVEL.defaultBlockState()
            );
            put(
                blocks,
                at(anchor, forward, terminal.right() + terminal.outwardSign() * distance, terminal.floorUp() + 1, terminal.ahead()),
                rail
            );
        }

        int inward = -terminal.outwardSign();
        // The mouth frame stands inward at rightRadius minus 2, but never nearer than 4; for
        // example rightRadius 12 gives 10.
        int mouthRight = terminal.right() + inward * Math.max(4, terminal.rightRadius() - 2);
        for (int aheadOffset : new int[] {-2, 2}) {
            for (int up = 1; up <= 4; up++) {
                put(blocks, at(anchor, forward, mouthRight, terminal.floorUp() + up, terminal.ahead() + aheadOffset), POST);
            }
        }
        BlockState mouthBeam = logAlong(forward.getAxis());
        for (int aheadOffset = -2; aheadOffset <= 2; aheadOffset++) {
            put(blocks, at(anchor, forward, mouthRight, terminal.floorUp() + 5, terminal.ahead() + aheadOffset),
                mouthBeam);
        }

        // Each pair is (inward offset, ahead offset); the patch material alternates by index
        // according to the resident type.
        int[][] floorPatches = {
            {-4, -2}, {-3, -2}, {-2, -2}, {-2, -1}, {-1, -1}, {0, -1},
            {1, -1}, {1, 0}, {2, 0}, {3, 0}, {3, 1}, {4, 1},
            {-1, 3}, {0, 3}, {1, 3}, {1, 4}
        };
        for (int index = 0; index < floorPatches.length; index++) {
            int[] patch = floorPatches[index];
            int localRight = terminal.right() + inward * patch[0];
            int localAhead = terminal.ahead() + patch[1];
            BlockState floorState = switch (terminal.resident()) {
                case ORE_EATER -> index % 2 == 0 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRAVEL.defaultBlockState();
                case GALLERY_WEAVER -> index % 4 == 0 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
                case BLIND_STONEBREAKER -> index % 2 == 0 ? Blocks.TUFF.defaultBlockState() : Blocks.COBBLED_DEEPSLATE.defaultBlockState();
                default -> index % 2 == 0 ? Blocks.ANDESITE.defaultBlockState() : Blocks.GRAVEL.defaultBlockState();
            };
            put(blocks, at(anchor, forward, localRight, terminal.floorUp(), localAhead), floorState);
        }
        for (int aheadOffset : new int[] {-5, 5}) {
            put(blocks, at(anchor, forward, terminal.right() + inward * 4, terminal.floorUp() + 1, terminal.ahead() + aheadOffset),
                terminal.floorUp() <= -5 ? Blocks.COBBLED_DEEPSLATE_SLAB.defaultBlockState() : Blocks.COBBLESTONE_SLAB.defaultBlockState());
        }
        if (terminal.resident() == MineResidentArchetype.GALLERY_WEAVER) {
            // Each web entry is (inward offset, ahead offset, height above floor).
            for (int[] web : new int[][] {{-2, -5, 2}, {-1, -5, 3}, {0, -5, 4}, {1, 5, 3}, {2, 5, 4}, {5, 3, 2}, {-5, 1, 3}}) {
                put(blocks, at(anchor, forward, terminal.right() + inward * web[0], terminal.floorUp() + web[2], terminal.ahead() + web[1]),
                    Blocks.COBWEB.defaultBlockState());
            }
        } else if (terminal.resident() == MineResidentArchetype.BLIND_STONEBREAKER) {
            put(blocks, at(anchor, forward, terminal.right() + inward * 5, terminal.floorUp() + 1, terminal.ahead() - 4),
                Blocks.TUFF.defaultBlockState());
            put(blocks, at(anchor, forward, terminal.right() + inward * 5, terminal.floorUp() + 2, terminal.ahead() - 4),
                Blocks.COBBLED_DEEPSLATE_SLAB.defaultBlockState());
            put(blocks, at(anchor, forward, terminal.right() + inward * 4, terminal.floorUp() + 1, terminal.ahead() - 3),
                Blocks.COBBLED_DEEPSLATE.defaultBlockState());
            put(blocks, at(anchor, forward, terminal.right() + inward * 3, terminal.floorUp() + 1, terminal.ahead() - 3),
                Blocks.TUFF.defaultBlockState());
        }
        // Every terminal gets this post stub with a log on top at inward 5, ahead -5.
        put(blocks, at(anchor, forward, terminal.right() + inward * 5, terminal.floorUp() + 1, terminal.ahead() - 5), POST);
        put(blocks, at(anchor, forward, terminal.right() + inward * 5, terminal.floorUp() + 2, terminal.ahead() - 5), POST);
        put(blocks, at(anchor, forward, terminal.right() + inward * 5, terminal.floorUp() + 3, terminal.ahead() - 5),
            logAlong(forward.getAxis()));
    }

    /**
     * Adds a planked rail row along the cache's centre line from one inside its west-side edge to
     * 2 short of the centre, a crafting table and furnace, a slab, and a beam 5 up along the
     * forward axis. The hanging lantern sits at 4, directly under the beam's middle block.
     */
    private static void addRewardCacheDetails(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward
    ) {
        for (int right = REWARD_CACHE.right() - REWARD_CACHE.radius() + 1; right <= REWARD_CACHE.right() - 2; right++) {
            put(blocks, at(anchor, forward, right, REWARD_CACHE.floorUp(), REWARD_CACHE.ahead()), PLANKS);
            put(
                blocks,
                at(anchor, forward, right, REWARD_CACHE.floorUp() + 1, REWARD_CACHE.ahead()),
                flatRail(forward.getClockWise())
            );
        }
        put(blocks, at(anchor, forward, REWARD_CACHE.right() - 2, REWARD_CACHE.floorUp() + 1, REWARD_CACHE.ahead() - 3),
            Blocks.CRAFTING_TABLE.defaultBlockState());
        put(blocks, at(anchor, forward, REWARD_CACHE.right() - 1, REWARD_CACHE.floorUp() + 1, REWARD_CACHE.ahead() - 3),
            Blocks.FURNACE.defaultBlockState());
        put(blocks, at(anchor, forward, REWARD_CACHE.right() + 2, REWARD_CACHE.floorUp() + 1, REWARD_CACHE.ahead() + 3),
            Blocks.COBBLED_DEEPSLATE_SLAB.defaultBlockState());
        BlockState beam = logAlong(forward.getAxis());
        for (int ahead = REWARD_CACHE.ahead() - 2; ahead <= REWARD_CACHE.ahead() + 2; ahead++) {
            put(blocks, at(anchor, forward, REWARD_CACHE.right(), REWARD_CACHE.floorUp() + 5, ahead), beam);
        }
        put(
            blocks,
            at(anchor, forward, REWARD_CACHE.right(), REWARD_CACHE.floorUp() + 4, REWARD_CACHE.ahead()),
            Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true)
        );
    }

    /**
     * Only two lanterns, on the entrance corridor at ahead -1 and 14, one block below its beam
     * height so they hang under the frames addSupports keeps there.
     */
    private static void addSparseLighting(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward
    ) {
        BlockState hangingLantern = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        Corridor entranceRail = CORRIDORS.getFirst();
        int lanternUp = entranceRail.floorUp() + entranceRail.baseHeadroom() - 1;
        for (int ahead : new int[] {-1, 14}) {
            put(blocks, at(anchor, forward, entranceRail.fixed(), lanternUp, ahead), hangingLantern);
        }
    }

    /**
     * Entries are (right, up, ahead) local positions fixed relative to the anchor, independent of
     * the topology lists.
     */
    private static void addCobwebPockets(Map<BlockPos, BlockState> blocks, BlockPos anchor, Direction forward) {
        int[][] webs = {
            {-27, 2, 16}, {27, 3, 20}, {-18, -3, 68}, {-34, -2, 65}, {26, -2, 70}
        };
        for (int[] web : webs) {
            put(blocks, at(anchor, forward, web[0], web[1], web[2]), Blocks.COBWEB.defaultBlockState());
        }
    }

    /**
     * Walks TERMINALS and the topology terminals in parallel by index; validateNetworkContract has
     * already checked both lists have the same size. Deposit slots take ids from the manifest in
     * order, so a terminal with more slots than manifest ids would throw on the get. Cells give
     * absolute right and ahead but height relative to the terminal floor.
     */
    private static List<Deposit> addDeposits(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward,
        Function<ResourceKind, BlockState> resourceStates
    ) {
        List<Deposit> deposits = new ArrayList<>();
        for (int terminalIndex = 0; terminalIndex < TERMINALS.size(); terminalIndex++) {
            TerminalSpec terminal = TERMINALS.get(terminalIndex);
            OldIronMineTopology.Terminal topologyTerminal =
                OldIronMineTopology.terminals().get(terminalIndex);
            List<String> depositIds = terminalDepositIds(terminalIndex);
            int depositIndex = 0;
            for (OldIronMineTopology.DepositSlot slot :
                OldIronMineTopology.terminalDepositSlots(topologyTerminal)) {
                ResourceKind depositKind = switch (slot.resource()) {
                    case IRON -> ResourceKind.IRON;
                    case COAL -> ResourceKind.COAL;
                    case COPPER -> ResourceKind.COPPER;
                };
                String id = depositIds.get(depositIndex++);
                BossOreVeinTopology.Cell cell =
                    OldIronMineTopology.terminalDepositCell(topologyTerminal, slot);
                BlockPos position = at(
                    anchor,
                    forward,
                    cell.right(),
                    terminal.floorUp() + cell.up(),
                    cell.ahead()
                ).immutable();
                put(blocks, position, resourceStates.apply(depositKind));
                deposits.add(new Deposit(id, position, depositKind, terminal.id()));
            }
            // Extra vein blocks are projected from the topology terminal's centre, outward sign
            // and radii, and get ids from their own id method appended after the slot ids.
            for (MalumMineResources.VeinBlock extra : MalumMineResources.forTerminal(
                "old_iron_mine",
                terminal.id()
            )) {
                BossOreVeinTopology.Cell cell = BossOreVeinTopology.project(
                    extra.geometry(),
                    topologyTerminal.right(),
                    topologyTerminal.ahead(),
                    topologyTerminal.outwardSign(),
                    0,
                    topologyTerminal.radius(),
                    topologyTerminal.aheadRadius()
                );
                BlockPos position = at(
                    anchor,
                    forward,
                    cell.right(),
                    terminal.floorUp() + cell.up(),
                    cell.ahead()
                );
                put(blocks, position, resourceStates.apply(extra.kind()));
                deposits.add(new Deposit(extra.id(terminal.id()), position, extra.kind(), terminal.id()));
            }
        }
        return deposits;
    }

    /**
     * Places a chest for every catalog cache. Pre-boss caches must lie on some topology corridor
     * at the terminal's floor level; all others must lie inside the terminal chamber. Every cache
     * must sit exactly one above the terminal floor, or building throws.
     */
    private static List<MineRewardCachePlan> addRewardCaches(
        Map<BlockPos, BlockState> blocks,
        BlockPos anchor,
        Direction forward
    ) {
        List<MineRewardCachePlan> projected = new ArrayList<>();
        MineRewardCacheCatalog.MinePlan cachePlan =
            MineRewardCacheCatalog.forMine("old_iron_mine");
        Direction rightDirection = forward.getClockWise();
        for (MineRewardCacheCatalog.Cache cache : cachePlan.caches()) {
            TerminalSpec terminal = TERMINALS.get(cache.terminalIndex());
            boolean validPosition = cache.role() == MineRewardCacheCatalog.CacheRole.PRE_BOSS
                ? OldIronMineTopology.corridors().stream().anyMatch(corridor ->
                    corridor.contains(new OldIronMineTopology.Endpoint(
                        cache.right(),
                        terminal.floorUp(),
                        cache.ahead()
                    )))
                : terminal.contains(cache.right(), cache.up(), cache.ahead());
            if (!validPosition || cache.up() != terminal.floorUp() + 1) {
                throw new IllegalStateException("Reward cache escaped Old Iron terminal " + terminal.id());
            }
            // The chest faces away from the outward side. Example: forward SOUTH makes the right
            // direction WEST, so an outward sign of 1 gives outward WEST and the chest faces EAST.
            Direction outward = terminal.outwardSign() > 0 ? rightDirection : rightDirection.getOpposite();
            BlockPos position = at(anchor, forward, cache.right(), cache.up(), cache.ahead()).immutable();
            put(
                blocks,
                position,
                Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, outward.getOpposite())
            );
            projected.add(new MineRewardCachePlan(cache.id(), position));
        }
        return List.copyOf(projected);
    }

    /**
     * The resident spawns one above the floor and 2 ahead of the centre; the bounds run from the
     * floor to arenaHeight plus 1, matching the tallest dome column when arenaHeight is at least
     * 3.
     */
    private static Terminal terminal(
        BlockPos anchor,
        Direction forward,
        TerminalSpec spec,
        List<String> depositIds
    ) {
        BlockPos center = at(anchor, forward, spec.right(), spec.floorUp(), spec.ahead()).immutable();
        BlockPos residentSpawn = at(anchor, forward, spec.right(), spec.floorUp() + 1, spec.ahead() + 2).immutable();
        BoundingBox terminalBounds = localBounds(
            anchor,
            forward,
            spec.right() - spec.rightRadius(),
            spec.right() + spec.rightRadius(),
            spec.floorUp(),
            spec.floorUp() + spec.arenaHeight() + 1,
            spec.ahead() - spec.aheadRadius(),
            spec.ahead() + spec.aheadRadius()
        );
        return new Terminal(spec.id(), center, residentSpawn, terminalBounds, depositIds);
    }

    /**
     * Three fixed manifests of 12 base ids, one per terminal index, followed by that terminal's
     * extra vein ids; an index of 3 or more throws.
     */
    private static List<String> terminalDepositIds(int terminalIndex) {
        List<List<String>> ids = List.of(
            List.of("iron_1", "iron_2", "iron_3", "iron_4", "coal_1", "coal_2", "coal_3", "coal_4", "copper_1", "copper_2", "copper_3", "copper_4"),
            List.of("iron_5", "iron_6", "iron_7", "iron_8", "coal_5", "coal_6", "coal_7", "coal_8", "copper_5", "copper_6", "copper_7", "copper_8"),
            List.of("iron_9", "iron_10", "iron_11", "iron_12", "coal_9", "coal_10", "coal_11", "coal_12", "copper_9", "copper_10", "copper_11", "copper_12")
        );
        List<String> result = new ArrayList<>(ids.get(terminalIndex));
        String terminalId = TERMINALS.get(terminalIndex).id();
        MalumMineResources.forTerminal("old_iron_mine", terminalId)
            .forEach(extra -> result.add(extra.id(terminalId)));
        return List.copyOf(result);
    }

    /**
     * Fails before building when the renderer lists lost step with the topology, or when a
     * chamber's radius or height disagrees with its resident archetype.
     */
    private static void validateNetworkContract() {
        OldIronMineTopology.validate();
        if (CORRIDORS.size() != OldIronMineTopology.corridors().size()
            || STAIRS.size() != OldIronMineTopology.stairs().size()
            || JUNCTIONS.size() != OldIronMineTopology.junctions().size()
            || TERMINALS.size() != OldIronMineTopology.terminals().size()) {
            throw new IllegalStateException("Old Iron Mine renderer diverged from its pure topology plan");
        }
        for (TerminalSpec terminal : TERMINALS) {
            if (terminal.rightRadius() != terminal.resident().arenaRadius()
                || terminal.arenaHeight() != terminal.resident().arenaHeight()) {
                throw new IllegalStateException("Boss arena dimensions diverged from resident balance data");
            }
        }
    }

    /**
     * True only for points on exactly the same floor level within 3 blocks of a junction centre on
     * both axes.
     */
    private static boolean nearJunction(int right, int up, int ahead, List<Junction> junctions) {
        for (Junction junction : junctions) {
            if (junction.floorUp() == up
                && Math.abs(junction.right() - right) <= 3
                && Math.abs(junction.ahead() - ahead) <= 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same-level test against each chamber's radii widened by 2 on both axes.
     */
    private static boolean nearTerminal(int right, int up, int ahead, List<TerminalSpec> terminals) {
        return terminals.stream().anyMatch(terminal -> terminal.floorUp() == up
            && Math.abs(terminal.right() - right) <= terminal.rightRadius() + 2
            && Math.abs(terminal.ahead() - ahead) <= terminal.aheadRadius() + 2);
    }

    /**
     * Layout-4 corridor envelope: 3 cells wide and 4 high for every corridor, plus the rail cell
     * and the support frames every 5 blocks, with frames near junctions skipped.
     */
    private static void collectCorridorFootprint(
        Set<BlockPos> touched,
        BlockPos anchor,
        Direction forward,
        Corridor corridor,
        List<Junction> junctions
    ) {
        for (int along = corridor.from(); along <= corridor.to(); along++) {
            for (int across = -1; across <= 1; across++) {
                int right = corridor.axis() == Axis.FORWARD ? corridor.fixed() + across : along;
                int ahead = corridor.axis() == Axis.FORWARD ? along : corridor.fixed() + across;
                for (int head = 1; head <= 4; head++) {
                    touched.add(at(anchor, forward, right, corridor.floorUp() + head, ahead).immutable());
                }
            }
            if (corridor.rails()) {
                int right = corridor.axis() == Axis.FORWARD ? corridor.fixed() : along;
                int ahead = corridor.axis() == Axis.FORWARD ? along : corridor.fixed();
                touched.add(at(anchor, forward, right, corridor.floorUp() + 1, ahead).immutable());
            }
        }
        for (int along = corridor.from() + 2; along <= corridor.to() - 2; along += 5) {
            int centerRight = corridor.axis() == Axis.FORWARD ? corridor.fixed() : along;
            int centerAhead = corridor.axis() == Axis.FORWARD ? along : corridor.fixed();
            if (nearJunction(centerRight, corridor.floorUp(), centerAhead, junctions)) {
                continue;
            }
            for (int post = -1; post <= 1; post += 2) {
                int right = corridor.axis() == Axis.FORWARD ? centerRight + post : centerRight;
                int ahead = corridor.axis() == Axis.FORWARD ? centerAhead : centerAhead + post;
                for (int up = corridor.floorUp() + 1; up <= corridor.floorUp() + 3; up++) {
                    touched.add(at(anchor, forward, right, up, ahead).immutable());
                }
            }
            for (int across = -1; across <= 1; across++) {
                int right = corridor.axis() == Axis.FORWARD ? centerRight + across : centerRight;
                int ahead = corridor.axis() == Axis.FORWARD ? centerAhead : centerAhead + across;
                touched.add(at(anchor, forward, right, corridor.floorUp() + 4, ahead).immutable());
            }
        }
    }

    /**
     * Same cells as carveStair, added to the set instead of carved.
     */
    private static void collectStairFootprint(
        Set<BlockPos> touched,
        BlockPos anchor,
        Direction forward,
        StairRun stair
    ) {
        for (int step = 0; step <= stair.length(); step++) {
            int floorUp = stair.floorAt(step);
            for (int right = stair.right() - 1; right <= stair.right() + 1; right++) {
                for (int head = 1; head <= 4; head++) {
                    touched.add(at(anchor, forward, right, floorUp + head, stair.startAhead() + step).immutable());
                }
            }
        }
    }

    /**
     * Layout-4 junctions are a 7 by 7 square, 5 high.
     */
    private static void collectJunctionFootprint(
        Set<BlockPos> touched,
        BlockPos anchor,
        Direction forward,
        Junction junction
    ) {
        for (int right = junction.right() - 3; right <= junction.right() + 3; right++) {
            for (int ahead = junction.ahead() - 3; ahead <= junction.ahead() + 3; ahead++) {
                for (int head = 1; head <= 5; head++) {
                    touched.add(at(anchor, forward, right, junction.floorUp() + head, ahead).immutable());
                }
            }
        }
    }

    /**
     * Single conversion point from local (right, up, ahead) to world positions, used by every
     * pass.
     */
    static BlockPos at(BlockPos anchor, Direction forward, int right, int up, int ahead) {
        return MineGeometry.at(anchor, forward, right, up, ahead);
    }

    /**
     * Horizontal directions along X give an east-west rail; anything else gives north-south.
     */
    private static BlockState flatRail(Direction direction) {
        return Blocks.RAIL.defaultBlockState().setValue(
            RailBlock.SHAPE,
            direction.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH
        );
    }

    private static BlockState logAlong(Direction.Axis axis) {
        return Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
    }

    /**
     * Multiply-xor mix that wraps on int overflow and folds the high half in; the final mask
     * clears the sign bit, so results run from 0 to Integer.MAX_VALUE and any remainder is
     * non-negative. Equal inputs always give the same value, so decoration is identical on every
     * build.
     */
    private static int visualHash(int first, int second, int third, int salt) {
        int value = first * 73_428_767 ^ second * 912_931 ^ third * 19_349_663 ^ salt * 83_492_791;
        value ^= value >>> 16;
        return value & 0x7fff_ffff;
    }

    /**
     * Projects all eight corners because rotation by the forward direction can swap which local
     * extreme becomes the world minimum.
     */
    private static BoundingBox localBounds(
        BlockPos anchor,
        Direction forward,
        int minRight,
        int maxRight,
        int minUp,
        int maxUp,
        int minAhead,
        int maxAhead
    ) {
        List<Placement> corners = new ArrayList<>();
        for (int right : new int[] {minRight, maxRight}) {
            for (int up : new int[] {minUp, maxUp}) {
                for (int ahead : new int[] {minAhead, maxAhead}) {
                    corners.add(new Placement(at(anchor, forward, right, up, ahead), Blocks.AIR.defaultBlockState()));
                }
            }
        }
        return bounds(corners);
    }

    /**
     * An empty list yields a box with minima at Integer.MAX_VALUE and maxima at Integer.MIN_VALUE.
     */
    private static BoundingBox bounds(List<Placement> placements) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Placement placement : placements) {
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
     * Removing first moves a replaced position to the end of the LinkedHashMap order; a plain put
     * would keep the first-write position. Keys are stored as immutable positions.
     */
    private static void put(Map<BlockPos, BlockState> blocks, BlockPos position, BlockState state) {
        BlockPos immutable = position.immutable();
        blocks.remove(immutable);
        blocks.put(immutable, state);
    }

    /**
     * FORWARD corridors run along ahead at a fixed right offset; SIDE corridors run along right at
     * a fixed ahead offset.
     */
    private enum Axis {
        FORWARD,
        SIDE
    }

    /**
     * Chosen by ordinal in supportStyle, so the constant order affects the generated frames.
     */
    private enum SupportStyle {
        INTACT,
        BRACED,
        REPAIRED,
        COLLAPSED
    }

    /**
     * fixed is the right offset for FORWARD and the ahead offset for SIDE; from and to bound the
     * running coordinate and are both inclusive.
     */
    private record Corridor(Axis axis, int fixed, int floorUp, int from, int to, boolean rails) {
        private static Corridor forward(int right, int floorUp, int fromAhead, int toAhead, boolean rails) {
            return new Corridor(Axis.FORWARD, right, floorUp, fromAhead, toAhead, rails);
        }

        private static Corridor side(int ahead, int floorUp, int fromRight, int toRight, boolean rails) {
            return new Corridor(Axis.SIDE, ahead, floorUp, fromRight, toRight, rails);
        }

        /**
         * Rail corridors are 5 cells wide, others 3.
         */
        private int halfWidth() {
            return rails ? 2 : 1;
        }

        private int baseHeadroom() {
            return rails ? 5 : 4;
        }

        /**
         * In each 17-block cycle phases 6 to 8 add one block of headroom, and an edge cell at
         * phase 7 adds another. The phase is salted per across value, so bumps fall at different
         * places in each cell line. Example: a rail corridor's base 5 rises to 6, or 7 at an edge
         * cell.
         */
        private int headroomAt(int along, int across) {
            int phase = Math.floorMod(along - from + visualHash(fixed, floorUp, across, 19), 17);
            int extra = phase >= 6 && phase <= 8 ? 1 : 0;
            if (Math.abs(across) == halfWidth() && phase == 7) {
                extra++;
            }
            return baseHeadroom() + extra;
        }

        /**
         * Pockets are only possible one cell outside the main profile and more than 3 from either
         * end. A 19-block cycle, shifted by a per-corridor seed, opens a 3-block pocket at phases
         * 7 to 9, on a side chosen per cycle.
         */
        private boolean hasWallPocket(int along, int across) {
            if (Math.abs(across) != halfWidth() + 1 || along <= from + 3 || along >= to - 3) {
                return false;
            }
            int seed = OldIronMineLayout.visualHash(fixed, floorUp, from, 59);
            int phase = Math.floorMod(along - from + seed, 19);
            int segment = Math.floorDiv(along - from + seed, 19);
            int side = OldIronMineLayout.visualHash(fixed, floorUp, segment, 61) % 2 == 0 ? -1 : 1;
            return across == side * (halfWidth() + 1) && phase >= 7 && phase <= 9;
        }

        /**
         * Includes the floor row; pocket cells count only up to 3 above the floor.
         */
        private boolean contains(int right, int up, int ahead) {
            int along = axis == Axis.FORWARD ? ahead : right;
            int across = axis == Axis.FORWARD ? right - fixed : ahead - fixed;
            if (along < from || along > to) {
                return false;
            }
            boolean horizontal = Math.abs(across) <= halfWidth() || hasWallPocket(along, across);
            int maximumHeadroom = Math.abs(across) <= halfWidth() ? headroomAt(along, across) : 3;
            return horizontal && up >= floorUp && up <= floorUp + maximumHeadroom;
        }

        private List<Endpoint> endpoints() {
            if (axis == Axis.FORWARD) {
                return List.of(new Endpoint(fixed, floorUp, from), new Endpoint(fixed, floorUp, to));
            }
            return List.of(new Endpoint(from, floorUp, fixed), new Endpoint(to, floorUp, fixed));
        }
    }

    /**
     * A 3-wide stair descending at most 5 levels over its length.
     */
    private record StairRun(int right, int startUp, int startAhead, int length) {
        /**
         * Integer division steps the floor down; with startUp 0 and length 9, step 2 gives -1 and
         * step 9 gives -5. A length of 0 makes this divide by zero.
         */
        private int floorAt(int step) {
            return startUp - Math.min(5, step * 5 / length);
        }

        private boolean contains(int localRight, int up, int ahead) {
            int step = ahead - startAhead;
            if (step < 0 || step > length || Math.abs(localRight - right) > 1) {
                return false;
            }
            int floor = floorAt(step);
            return up >= floor && up <= floor + 4;
        }

        private Endpoint startEndpoint() {
            return new Endpoint(right, startUp, startAhead);
        }

        private Endpoint endEndpoint() {
            return new Endpoint(right, floorAt(length), startAhead + length);
        }
    }

    private record Junction(int right, int floorUp, int ahead) {
    }

    private record Endpoint(int right, int up, int ahead) {
    }

    private record TerminalSpec(
        String id,
        int right,
        int floorUp,
        int ahead,
        MineResidentArchetype resident,
        int outwardSign,
        int oreNodes,
        int rightRadius,
        int arenaHeight
    ) {
        /**
         * At least 8; rightRadius 12 gives 11, and rightRadius 6 gives 8.
         */
        private int aheadRadius() {
            return Math.max(8, rightRadius - 1);
        }

        /**
         * Ellipse test against both radii with a per-column threshold between 0.946 and 1.054, set
         * by a wobble value from -3 to 3 salted with the id hash, roughening the chamber outline.
         */
        private boolean carvesColumn(int rightOffset, int aheadOffset) {
            double normalized =
                (double) (rightOffset * rightOffset) / (rightRadius() * rightRadius())
                    + (double) (aheadOffset * aheadOffset) / (aheadRadius() * aheadRadius());
            int wobbleSeed = Math.floorMod(rightOffset * 31 + aheadOffset * 17 + id.hashCode(), 7) - 3;
            return normalized <= 1.0 + wobbleSeed * 0.018;
        }

        /**
         * Dome profile: full resident height near the centre, dropping by 1 per quarter of radial
         * distance beyond 0.35, plus noise from -1 to 1, never below 4. Example: at radial 1.0 the
         * drop is 2.
         */
        private int columnHeight(int rightOffset, int aheadOffset) {
            double radial = Math.sqrt(
                (double) (rightOffset * rightOffset) / (rightRadius() * rightRadius())
                    + (double) (aheadOffset * aheadOffset) / (aheadRadius() * aheadRadius())
            );
            int domeDrop = (int) Math.floor(Math.max(0.0, radial - 0.35) * 4.0);
            int noise = Math.floorMod(rightOffset * 13 + aheadOffset * 7 + id.hashCode(), 3) - 1;
            return Math.max(4, resident.arenaHeight() - domeDrop + noise);
        }

        /**
         * Uses the same ellipse and dome rules as carving, with the floor row counted as inside.
         */
        private boolean contains(int localRight, int up, int localAhead) {
            int rightOffset = localRight - right;
            int aheadOffset = localAhead - ahead;
            return Math.abs(rightOffset) <= rightRadius()
                && Math.abs(aheadOffset) <= aheadRadius()
                && carvesColumn(rightOffset, aheadOffset)
                && up >= floorUp
                && up <= floorUp + columnHeight(rightOffset, aheadOffset);
        }
    }

    public record Placement(BlockPos position, BlockState state) {
    }

    /**
     * terminalId ties each deposit to the chamber whose manifest lists it.
     */
    public record Deposit(String id, BlockPos position, ResourceKind kind, String terminalId) {
    }

    public record Terminal(
        String id,
        BlockPos center,
        BlockPos residentSpawn,
        BoundingBox bounds,
        List<String> depositIds
    ) {
    }

    /**
     * bounds and affectedChunks are derived from placements when the procedural pipeline builds
     * the plan.
     */
    public record Plan(
        List<Placement> placements,
        List<Deposit> deposits,
        List<Terminal> terminals,
        List<MineRewardCachePlan> rewardCaches,
        List<ChunkPos> affectedChunks,
        BoundingBox bounds
    ) {
    }
}
