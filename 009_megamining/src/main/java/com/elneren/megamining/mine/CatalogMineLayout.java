/*
 * Builds a block-by-block plan for a catalog mine from its topology. Corridors are carved along
 * axis-aligned segments, each terminal gets a domed arena with ore veins taken from its manifest,
 * the landmark is decorated and reward chests are placed. The result is packed into placements,
 * deposits, terminals, caches, affected chunks and overall bounds. All geometry is written in
 * local (right, up, ahead) offsets from an anchor and a forward direction, and converted to world
 * positions by MineGeometry.at. Builder keeps one position-keyed map in which a later write
 * replaces an earlier one, so the call order in the private create (corridors, terminals,
 * landmark, caches) decides which block survives.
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
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Versioned, layered geometry for the catalog mines. */
public final class CatalogMineLayout {
    /**
     * Version routing in createForLayout and hasExactPhysicalPlan compares stored layout versions
     * against this value and against 10.
     */
    public static final int LAYOUT_VERSION = 11;
    /**
     * Local up coordinate of every floor cell; air, rails and props start at FLOOR_Y + 1.
     */
    private static final int FLOOR_Y = 0;
    /**
     * Base number of air cells carved above a corridor floor; corridor() sometimes adds one more.
     */
    private static final int HEADROOM = 5;

    private CatalogMineLayout() {}

    /**
     * Hands the whole layout to AuthoredCaveLayout; createGeometry differs only in passing true
     * instead of false as the last argument.
     */
    public static Plan create(AuthoredMineDefinition mine, BlockPos anchor, Direction forward) {
        return AuthoredCaveLayout.catalog(mine, anchor, forward, false);
    }

    static Plan createGeometry(AuthoredMineDefinition mine, BlockPos anchor, Direction forward) {
        return AuthoredCaveLayout.catalog(mine, anchor, forward, true);
    }

    /**
     * Versions 11 and above use the authored cave layout. Older versions, such as 10, take the
     * Builder path below, with each resource drawn as ResourceKind::nativeState.
     */
    static Plan createForLayout(
            AuthoredMineDefinition mine, BlockPos anchor, Direction forward, int layoutVersion) {
        return layoutVersion >= 11
                ? create(mine, anchor, forward)
                : create(mine, anchor, forward, ResourceKind::nativeState);
    }

    private static Plan create(
            AuthoredMineDefinition mine,
            BlockPos anchor,
            Direction forward,
            Function<ResourceKind, BlockState> resourceStates) {
        // Old Iron has its own layout; decorateLandmark also throws for any mine outside its three
        // listed cases.
        if (mine.legacyOldIron()) {
            throw new IllegalArgumentException(
                    "Old Iron Mine owns its versioned three-resident layout");
        }
        // Corridors are carved first so that the terminal arenas and the landmark written later
        // overwrite the corridor cells they share.
        CatalogMineTopology.Plan topology = CatalogMineTopology.forMine(mine.path());
        Builder builder = new Builder(mine, anchor, forward, resourceStates);
        for (CatalogMineTopology.Segment segment : topology.segments()) {
            builder.corridor(segment.fromRight(), segment.fromAhead(),
                    segment.toRight(), segment.toAhead());
        }
        // Terminals are collected in topology order, so a cache's terminalIndex selects the same
        // terminal in this list and in topology.terminals().
        List<Terminal> terminals = new ArrayList<>();
        for (CatalogMineTopology.Terminal terminal : topology.terminals()) {
            terminals.add(builder.terminal(new LocalTerminal(
                    mine.terminals().get(terminal.specIndex()),
                    terminal.right(), terminal.ahead(), terminal.facing())));
        }
        // Caches come last because they check terminal bounds and must overwrite whatever floor or
        // air already sits at their cell.
        builder.decorateLandmark(topology.landmark());
        builder.addRewardCaches(topology, terminals);
        return builder.finish(terminals);
    }

    /**
     * True only for versions 10 and 11.
     */
    public static boolean hasExactPhysicalPlan(int layoutVersion) {
        return layoutVersion == LAYOUT_VERSION || layoutVersion == 10;
    }

    /** Roof sample cells above the landmark and each terminal. */
    public static List<BlockPos> roofSamples(AuthoredMineDefinition mine, BlockPos anchor, Direction forward) {
        // Sample cells sit at local up 7, above the corridor air, which is at most 6 high. The
        // landmark sample comes first, then one per terminal in topology order, returned as an
        // unmodifiable list.
        CatalogMineTopology.Plan topology = CatalogMineTopology.forMine(mine.path());
        List<BlockPos> samples = new ArrayList<>();
        samples.add(MineGeometry.at(anchor, forward, topology.landmark().right(), 7, topology.landmark().ahead()));
        for (CatalogMineTopology.Terminal terminal : topology.terminals()) {
            samples.add(MineGeometry.at(anchor, forward, terminal.right(), 7, terminal.ahead()));
        }
        return List.copyOf(samples);
    }

    /**
     * Turns a local facing into a world direction relative to forward. For example, with forward
     * NORTH, BACKWARD gives SOUTH, WEST gives WEST (counter-clockwise) and EAST gives EAST.
     */
    static Direction worldFacing(CatalogMineTopology.Facing facing, Direction forward) {
        return switch (facing) {
            case FORWARD -> forward;
            case BACKWARD -> forward.getOpposite();
            case WEST -> forward.getCounterClockWise();
            case EAST -> forward.getClockWise();
        };
    }

    /**
     * Accumulates block states, deposits and reward caches for one mine, all in local offsets from
     * anchor along forward.
     */
    private static final class Builder {
        private final AuthoredMineDefinition mine;
        private final BlockPos anchor;
        private final Direction forward;
        /**
         * Keyed by world position; putWorld keeps the insertion order equal to the order of last
         * writes, which finish exports as placement order.
         */
        private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        private final List<OldIronMineLayout.Deposit> deposits = new ArrayList<>();
        private final List<MineRewardCachePlan> rewardCaches = new ArrayList<>();
        /**
         * Only the nether drift switches the planks and timber to crimson; every other mine uses
         * spruce.
         */
        private final BlockState planks;
        private final BlockState timber;
        private final Function<ResourceKind, BlockState> resourceStates;

        private Builder(AuthoredMineDefinition mine, BlockPos anchor, Direction forward,
                Function<ResourceKind, BlockState> resourceStates) {
            this.mine = mine;
            // Stored immutable because world() derives every position from it.
            this.anchor = anchor.immutable();
            this.forward = forward;
            this.resourceStates = resourceStates;
            boolean nether = mine == AuthoredMineDefinition.NETHER_ORE_DRIFT;
            planks = nether ? Blocks.CRIMSON_PLANKS.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState();
            timber = nether ? Blocks.CRIMSON_STEM.defaultBlockState() : Blocks.SPRUCE_LOG.defaultBlockState();
        }

        /**
         * Walks from the start to the end centre, endpoints included, carving a 5-wide floor and
         * air column at each step. For (0,0) to (0,20): dx=0, dz=1, length 20, 21 steps. Diagonal
         * segments are rejected.
         */
        private void corridor(int fromRight, int fromAhead, int toRight, int toAhead) {
            int dx = Integer.compare(toRight, fromRight);
            int dz = Integer.compare(toAhead, fromAhead);
            if (dx != 0 && dz != 0) throw new IllegalArgumentException("Catalog corridors must be axis aligned");
            int length = Math.max(Math.abs(toRight - fromRight), Math.abs(toAhead - fromAhead));
            for (int step = 0; step <= length; step++) {
                int centerRight = fromRight + dx * step;
                int centerAhead = fromAhead + dz * step;
                for (int across = -2; across <= 2; across++) {
                    // The across offset goes onto the axis perpendicular to travel, so a run along
                    // ahead widens in right, and the reverse.
                    int right = centerRight + (dz == 0 ? 0 : across);
                    int ahead = centerAhead + (dx == 0 ? 0 : across);
                    put(right, FLOOR_Y, ahead, corridorFloor(step, across, centerRight, centerAhead));
                    // About one column in eleven (hash residue 0) gets a sixth air cell,
                    // roughening the ceiling.
                    int shapedHeadroom = HEADROOM + (visualHash(centerRight, centerAhead, across, 13) % 11 == 0 ? 1 : 0);
                    for (int up = 1; up <= shapedHeadroom; up++) put(right, up, ahead, Blocks.AIR.defaultBlockState());
                }
                // The hash is fixed per segment and shifts the 18-step pocket cycle, so different
                // segments put their pockets at different steps.
                int pocketHash = visualHash(fromRight, fromAhead, toRight, toAhead);
                int pocketPhase = Math.floorMod(step + pocketHash, 18);
                // Small side pockets break up the corridor walls without narrowing the route.
                if (step > 3 && step < length - 3 && pocketPhase >= 6 && pocketPhase <= 8) {
                    // All three pocket steps share a band, so they fall on the same side at ±3,
                    // just outside the 5-wide corridor.
                    int pocketBand = Math.floorDiv(step + pocketHash, 18);
                    int side = visualHash(fromRight, fromAhead, pocketBand, 71) % 2 == 0 ? -3 : 3;
                    int right = centerRight + (dz == 0 ? 0 : side);
                    int ahead = centerAhead + (dx == 0 ? 0 : side);
                    // The slab written at up 1 replaces the air just carved there, leaving a low
                    // ledge with two air cells above it.
                    for (int up = 1; up <= 3; up++) put(right, up, ahead, Blocks.AIR.defaultBlockState());
                    put(right, 1, ahead, pocketBand % 3 == 0
                            ? Blocks.COBBLESTONE_SLAB.defaultBlockState()
                            : Blocks.SPRUCE_SLAB.defaultBlockState());
                }
                // Periodic inlaid walls break the uniform gallery tube into geological bands.
                int geologyPhase = Math.floorMod(step, 16);
                // Five steps out of each 16 get a wall face at ±3, skipped on pocket steps so the
                // pocket air is not refilled.
                if (step > 3 && step < length - 3 && geologyPhase >= 4 && geologyPhase <= 8
                        && (pocketPhase < 6 || pocketPhase > 8)) {
                    int geologyBand = Math.floorDiv(step, 8);
                    // Mixing in the mine ordinal lets two mines with the same segment pick
                    // different sides.
                    int side = visualHash(fromRight, fromAhead, geologyBand, mine.ordinal() + 181) % 2 == 0 ? -3 : 3;
                    int right = centerRight + (dz == 0 ? 0 : side);
                    int ahead = centerAhead + (dx == 0 ? 0 : side);
                    BlockState face = mine == AuthoredMineDefinition.NETHER_ORE_DRIFT
                            ? (geologyBand % 3 == 0 ? Blocks.BASALT.defaultBlockState()
                            : Blocks.BLACKSTONE.defaultBlockState())
                            : (geologyBand % 3 == 0 ? Blocks.TUFF.defaultBlockState()
                            : Blocks.ANDESITE.defaultBlockState());
                    for (int up = 1; up <= 3; up++) put(right, up, ahead, face);
                }
                // A support every 7th step, at least 3 steps from either end. The eastWest flag is
                // true when the run goes along the right axis.
                if (step >= 3 && step <= length - 3 && step % 7 == 0) addSupport(centerRight, centerAhead, dx != 0, step);
                // The phase depends on the segment start, so gaps fall differently per segment.
                // Phases 8, 9 and 15 of 19 leave the rail out, except within two steps of an end.
                int railPhase = Math.floorMod(step + fromRight * 3 + fromAhead, 19);
                boolean derailedSection = step > 2 && step < length - 2
                        && (railPhase == 8 || railPhase == 9 || railPhase == 15);
                if (!derailedSection) put(centerRight, FLOOR_Y + 1, centerAhead, rail(dx != 0));
                // One cobweb per 18-step cycle, at the floor edge, on a side fixed per segment by
                // the low bit of pocketHash.
                if (step > 2 && step < length - 2 && pocketPhase == 12) {
                    int side = (pocketHash & 1) == 0 ? -2 : 2;
                    put(centerRight + (dz == 0 ? 0 : side), FLOOR_Y + 1, centerAhead + (dx == 0 ? 0 : side),
                            Blocks.COBWEB.defaultBlockState());
                }
            }
        }

        /**
         * Carves a roughly round arena: a cell stays when right²+ahead² over radius² is within a
         * jittered limit of 0.984 to 1.056. Each kept column is floor at up 0 and air up to its
         * height, and all its cells feed the bounds.
         */
        private Terminal terminal(LocalTerminal terminal) {
            int centerRight = terminal.right;
            int centerAhead = terminal.ahead;
            int radius = terminal.spec.resident().arenaRadius();
            int height = terminal.spec.resident().arenaHeight();
            Set<BlockPos> cells = new LinkedHashSet<>();
            for (int right = -radius; right <= radius; right++) {
                for (int ahead = -radius; ahead <= radius; ahead++) {
                    double radial = (double) (right * right + ahead * ahead) / (radius * radius);
                    double boundary = 1.02 + (visualHash(centerRight, centerAhead, right, ahead) % 5 - 2) * 0.018;
                    if (radial > boundary) continue;
                    // Columns near the centre keep full height; beyond 0.38 of the radius they
                    // drop. At the rim sqrt is 1, so floor(0.62×4) = 2; with height 9 and jitter
                    // of −1..1 that column is 6 to 8 tall, never below 4.
                    int domeDrop = (int) Math.floor(Math.max(0.0, Math.sqrt(radial) - 0.38) * 4.0);
                    int columnHeight = Math.max(4, height - domeDrop
                            + (visualHash(right, ahead, centerRight, 43) % 3 - 1));
                    for (int up = FLOOR_Y; up <= columnHeight; up++) {
                        BlockPos world = world(centerRight + right, up, centerAhead + ahead);
                        cells.add(world);
                        putWorld(world, up == FLOOR_Y
                                ? terminalFloor(terminal.spec, right, ahead)
                                : Blocks.AIR.defaultBlockState());
                    }
                }
            }
            // Props are written after the carving so their floor patches and slabs replace the
            // floor and air just placed.
            addTerminalProps(terminal, radius);
            List<String> depositIds = new ArrayList<>();
            List<ResourceKind> manifest = terminal.spec.manifest();
            List<BossOreVeinTopology.Slot> vein = BossOreVeinTopology.catalogSlots();
            // Each manifest entry is placed into the catalog vein slot with the same index, so the
            // two lists must be the same size.
            if (manifest.size() != vein.size()) {
                throw new IllegalStateException("Terminal vein budget drifted for "
                        + mine.id() + "/" + terminal.spec.id());
            }
            for (int index = 0; index < manifest.size(); index++) {
                BossOreVeinTopology.Slot slot = vein.get(index);
                // The slot is projected around the arena centre along the terminal's outward
                // direction, with the radius used for both extents.
                BossOreVeinTopology.Cell cell = BossOreVeinTopology.project(
                        slot, centerRight, centerAhead,
                        terminal.facing.outwardRight(), terminal.facing.outwardAhead(),
                        radius, radius);
                BlockPos position = world(cell.right(), cell.up(), cell.ahead());
                ResourceKind kind = manifest.get(index);
                // Deposit ids take the form path/terminalId/index, so they are unique within a
                // terminal.
                String id = mine.path() + "/" + terminal.spec.id() + "/" + index;
                putWorld(position, resourceStates.apply(kind));
                deposits.add(new OldIronMineLayout.Deposit(id, position, kind, terminal.spec.id()));
                depositIds.add(id);
            }
            // Extra vein blocks from MalumMineResources follow the manifest veins and take their
            // ids from the VeinBlock itself.
            for (MalumMineResources.VeinBlock extra : MalumMineResources.forTerminal(mine.path(), terminal.spec.id())) {
                BossOreVeinTopology.Cell cell = BossOreVeinTopology.project(
                        extra.geometry(), centerRight, centerAhead,
                        terminal.facing.outwardRight(), terminal.facing.outwardAhead(), radius, radius);
                BlockPos position = world(cell.right(), cell.up(), cell.ahead());
                String id = extra.id(terminal.spec.id());
                putWorld(position, resourceStates.apply(extra.kind()));
                deposits.add(new OldIronMineLayout.Deposit(id, position, extra.kind(), terminal.spec.id()));
                depositIds.add(id);
            }
            // The resident spawns on the arena centre, one cell above the floor.
            BlockPos spawn = world(centerRight, FLOOR_Y + 1, centerAhead);
            // The bounds come only from the carved cells; reward cache checks for non-pre-boss
            // roles test against this box.
            BoundingBox bounds = CatalogMineLayout.bounds(cells);
            return new Terminal(terminal.spec.id(), terminal.spec.resident(), spawn, bounds, List.copyOf(depositIds));
        }

        /**
         * Adds the entrance frame, six floor debris patches and the resident's trace; only debris
         * entries 0 and 3 get a slab on top.
         */
        private void addTerminalProps(LocalTerminal terminal, int radius) {
            addTerminalEntranceFrame(terminal, radius);
            int[][] debris = {{-5, -2}, {-3, 5}, {2, -5}, {5, 3}, {0, 6}, {4, -1}};
            for (int index = 0; index < debris.length; index++) {
                int[] offset = debris[index];
                // Uses the same terminalFloor lookup as the arena loop, so inside the disc the
                // floor is unchanged. It adds floor where an offset such as {0, 6} falls outside a
                // disc of radius below 6.
                put(terminal.right + offset[0], 0, terminal.ahead + offset[1],
                        terminalFloor(terminal.spec, offset[0], offset[1]));
                if (index % 3 == 0) {
                    put(terminal.right + offset[0], 1, terminal.ahead + offset[1],
                            mine == AuthoredMineDefinition.NETHER_ORE_DRIFT
                                    ? Blocks.BLACKSTONE_SLAB.defaultBlockState()
                                    : Blocks.COBBLED_DEEPSLATE_SLAB.defaultBlockState());
                }
            }
            addResidentTrace(terminal, radius);
        }

        /**
         * Pre-boss caches must lie on some corridor's 5-wide floor; other caches must lie inside
         * their terminal's carved bounds. Every cache must sit at up 1, or building stops with an
         * exception.
         */
        private void addRewardCaches(
                CatalogMineTopology.Plan topology, List<Terminal> terminals) {
            MineRewardCacheCatalog.MinePlan cachePlan = MineRewardCacheCatalog.forMine(mine.path());
            for (MineRewardCacheCatalog.Cache cache : cachePlan.caches()) {
                Terminal terminal = terminals.get(cache.terminalIndex());
                BlockPos position = world(cache.right(), cache.up(), cache.ahead());
                boolean validPosition = cache.role() == MineRewardCacheCatalog.CacheRole.PRE_BOSS
                        ? approachCorridorContains(topology, cache) : terminal.bounds().isInside(position);
                if (!validPosition || cache.up() != FLOOR_Y + 1) throw new IllegalStateException(
                        "Reward cache escaped terminal " + mine.path() + "/" + terminal.id());
                CatalogMineTopology.Terminal topologyTerminal = topology.terminals().get(cache.terminalIndex());
                // The chest faces the opposite of the terminal's outward world direction.
                Direction outward = CatalogMineLayout.worldFacing(topologyTerminal.facing(), forward);
                putWorld(position, Blocks.CHEST.defaultBlockState().setValue(
                        ChestBlock.FACING, outward.getOpposite()));
                rewardCaches.add(new MineRewardCachePlan(cache.id(), position));
            }
        }

        /**
         * Checks the cache against every segment, not only the one leading to its terminal.
         * Segments with equal fromRight run along ahead; all others are treated as runs along
         * right at fromAhead. For (0,0)→(0,30), a cache at right 2, ahead 10 passes and right 3
         * fails.
         */
        private boolean approachCorridorContains(
                CatalogMineTopology.Plan topology, MineRewardCacheCatalog.Cache cache) {
            for (CatalogMineTopology.Segment segment : topology.segments()) {
                if (segment.fromRight() == segment.toRight()) {
                    int from = Math.min(segment.fromAhead(), segment.toAhead());
                    int to = Math.max(segment.fromAhead(), segment.toAhead());
                    if (cache.ahead() >= from && cache.ahead() <= to
                            && Math.abs(cache.right() - segment.fromRight()) <= 2) return true;
                    continue;
                }
                int from = Math.min(segment.fromRight(), segment.toRight());
                int to = Math.max(segment.fromRight(), segment.toRight());
                if (cache.right() >= from && cache.right() <= to
                        && Math.abs(cache.ahead() - segment.fromAhead()) <= 2) return true;
            }
            return false;
        }

        /**
         * Lays a short floor path and a few props whose blocks depend on the resident archetype.
         * Offsets are local to the arena centre, and archetypes not listed get nothing.
         */
        private void addResidentTrace(LocalTerminal terminal, int radius) {
            int r = terminal.right;
            int a = terminal.ahead;
            switch (terminal.spec.resident()) {
                case COPPER_CENTIPEDE -> {
                    traceFloor(r, a, Blocks.TUFF.defaultBlockState(), new int[][] {
                            {-5, 0}, {-4, 0}, {-3, 1}, {-2, 1}, {-1, 2}, {0, 2}});
                    put(r - 4, 1, a + 1, Blocks.MOSSY_COBBLESTONE_SLAB.defaultBlockState());
                }
                case LAPIS_BELLER -> {
                    traceFloor(r, a, Blocks.CALCITE.defaultBlockState(), new int[][] {
                            {-3, -3}, {-2, -2}, {-1, -1}, {0, 0}, {1, 1}});
                    put(r + 4, 0, a, Blocks.SCULK.defaultBlockState());
                }
                case GEODE_MATRIARCH -> {
                    traceFloor(r, a, Blocks.SMOOTH_BASALT.defaultBlockState(), new int[][] {
                            {-4, -1}, {-3, -1}, {-2, 0}, {-1, 0}, {0, 0}, {1, 1}, {2, 1}});
                    put(r - 3, 1, a + 2, Blocks.PURPLE_GLAZED_TERRACOTTA.defaultBlockState());
                    put(r + 3, 1, a + 3, Blocks.CALCITE.defaultBlockState());
                }
                case SPARK_DRILLER -> {
                    traceFloor(r, a, Blocks.POLISHED_DEEPSLATE.defaultBlockState(), new int[][] {
                            {-5, 0}, {-4, 0}, {-3, 0}, {-2, 0}, {-1, 0}, {0, 0}});
                    put(r - 5, 1, a, Blocks.REDSTONE_WIRE.defaultBlockState());
                    put(r - 3, 1, a, Blocks.REDSTONE_WIRE.defaultBlockState());
                    put(r - 1, 1, a, Blocks.REDSTONE_WIRE.defaultBlockState());
                    put(r + 3, 1, a - 2, Blocks.RAW_IRON_BLOCK.defaultBlockState());
                    put(r - 3, 1, a + 2, Blocks.REDSTONE_TORCH.defaultBlockState());
                }
                case SILVER_BLINDMOLE -> traceFloor(r, a, Blocks.GRAVEL.defaultBlockState(), new int[][] {
                        {-5, -1}, {-4, -1}, {-3, 0}, {-2, 0}, {-1, 1}, {0, 1}, {1, 1}});
                case GILDED_ORE_TOAD -> {
                    traceFloor(r, a, Blocks.DRIPSTONE_BLOCK.defaultBlockState(), new int[][] {
                            {-3, -2}, {-2, -2}, {-1, -1}, {0, -1}, {1, 0}, {4, 2}});
                    put(r + 4, 1, a + 2, Blocks.POINTED_DRIPSTONE.defaultBlockState());
                }
                case EMERALD_BASILISK -> {
                    traceFloor(r, a, Blocks.MOSS_BLOCK.defaultBlockState(), new int[][] {
                            {-4, 1}, {-3, 1}, {-2, 1}, {-1, 0}, {0, 0}, {1, 0}});
                    put(r + 3, 1, a - 2, Blocks.MOSS_CARPET.defaultBlockState());
                }
                case SAPPHIRE_SHELLBACK -> {
                    traceFloor(r, a, Blocks.CALCITE.defaultBlockState(), new int[][] {
                            {-4, 2}, {-3, 2}, {-2, 1}, {-1, 1}, {0, 0}, {1, 0}});
                    put(r + 4, 0, a - 3, Blocks.PRISMARINE.defaultBlockState());
                    put(r + 4, 1, a - 3, Blocks.PRISMARINE_SLAB.defaultBlockState());
                }
                case DEEP_WORM -> {
                    traceFloor(r, a, Blocks.COARSE_DIRT.defaultBlockState(), new int[][] {
                            {-6, 0}, {-5, 0}, {-4, 1}, {-3, 1}, {-2, 0}, {-1, 0}, {0, -1}, {1, -1}});
                    put(r - 5, 1, a, Blocks.GRAVEL.defaultBlockState());
                    put(r + 4, 0, a + 3, Blocks.TUFF.defaultBlockState());
                }
                case QUARTZ_SHRIEKER -> {
                    traceFloor(r, a, Blocks.SOUL_SOIL.defaultBlockState(), new int[][] {
                            {-4, 0}, {-3, 0}, {-2, 1}, {-1, 1}, {0, 2}});
                    put(r + 3, 1, a - 2, Blocks.BASALT.defaultBlockState());
                }
                case SLAG_RAM -> {
                    traceFloor(r, a, Blocks.BASALT.defaultBlockState(), new int[][] {
                            {-4, -1}, {-3, -1}, {-2, -1}, {-1, 0}, {0, 0}, {1, 0}});
                    put(r + 3, 1, a, Blocks.MAGMA_BLOCK.defaultBlockState());
                }
                case ASH_DRILLER -> {
                    traceFloor(r, a, Blocks.SOUL_SAND.defaultBlockState(), new int[][] {
                            {-5, 1}, {-4, 1}, {-3, 0}, {-2, 0}, {-1, -1}, {0, -1}});
                    put(r + 3, 1, a, Blocks.BLACKSTONE_SLAB.defaultBlockState());
                }
                default -> {}
            }
        }

        /**
         * Writes one floor block per offset pair, relative to the given centre.
         */
        private void traceFloor(int centerRight, int centerAhead, BlockState state, int[][] offsets) {
            for (int[] offset : offsets) put(centerRight + offset[0], FLOOR_Y, centerAhead + offset[1], state);
        }

        /**
         * Puts a light block at the landmark centre with a ring of eight floor cells, all at
         * Manhattan distance 2, around it. Only three mines are supported.
         */
        private void decorateLandmark(CatalogMineTopology.Landmark landmark) {
            int r = landmark.right();
            int a = landmark.ahead();
            int[][] ring = {{-2, 0}, {-1, -1}, {0, -2}, {1, -1}, {2, 0}, {1, 1}, {0, 2}, {-1, 1}};
            switch (mine) {
                case SILVER_CLAIM -> {
                    put(r, FLOOR_Y, a, Blocks.GLOWSTONE.defaultBlockState());
                    for (int[] offset : ring) put(r + offset[0], FLOOR_Y, a + offset[1],
                            Math.abs(offset[1]) == 2 ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                                    : Blocks.DEEPSLATE_TILES.defaultBlockState());
                }
                case STONE_CROWN_RIFT -> {
                    put(r, FLOOR_Y, a, Blocks.SEA_LANTERN.defaultBlockState());
                    for (int[] offset : ring) put(r + offset[0], FLOOR_Y, a + offset[1],
                            Math.abs(offset[0]) == 2 ? Blocks.MOSS_BLOCK.defaultBlockState()
                                    : Blocks.PRISMARINE.defaultBlockState());
                }
                case NETHER_ORE_DRIFT -> {
                    put(r, FLOOR_Y, a, Blocks.SHROOMLIGHT.defaultBlockState());
                    for (int[] offset : ring) put(r + offset[0], FLOOR_Y, a + offset[1],
                            Math.abs(offset[1]) == 2 ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                                    : Blocks.BASALT.defaultBlockState());
                }
                default -> throw new IllegalStateException("Old Iron cannot use catalog landmarks");
            }
        }

        /**
         * The style comes from a hash residue used as an index into SupportStyle.values(), so the
         * enum order fixes which residue gives which style.
         */
        private void addSupport(int centerRight, int centerAhead, boolean eastWest, int step) {
            SupportStyle style = SupportStyle.values()[visualHash(
                    centerRight, centerAhead, step, mine.ordinal() * 31 + 101) % SupportStyle.values().length];
            // A collapsed support is a single short post on one side, capped by a slab, with no
            // beam.
            if (style == SupportStyle.COLLAPSED) {
                int side = visualHash(centerRight, centerAhead, step, 109) % 2 == 0 ? -2 : 2;
                int right = centerRight + (eastWest ? 0 : side);
                int ahead = centerAhead + (eastWest ? side : 0);
                put(right, FLOOR_Y + 1, ahead, timber);
                put(right, FLOOR_Y + 2, ahead, timber);
                put(right, FLOOR_Y + 3, ahead, mine == AuthoredMineDefinition.NETHER_ORE_DRIFT
                        ? Blocks.CRIMSON_SLAB.defaultBlockState() : Blocks.SPRUCE_SLAB.defaultBlockState());
                return;
            }
            // Two posts, four cells tall, at the corridor edges ±2.
            for (int across : new int[] {-2, 2}) {
                int right = centerRight + (eastWest ? 0 : across);
                int ahead = centerAhead + (eastWest ? across : 0);
                for (int up = FLOOR_Y + 1; up <= FLOOR_Y + 4; up++) put(right, up, ahead, timber);
            }
            // The beam spans the corridor width. For runs along right, the width lies along ahead,
            // so the log axis is forward's axis; otherwise it is the clockwise axis.
            BlockState beam = timber.setValue(RotatedPillarBlock.AXIS,
                    eastWest ? forward.getAxis() : forward.getClockWise().getAxis());
            for (int across = -2; across <= 2; across++) {
                int right = centerRight + (eastWest ? 0 : across);
                int ahead = centerAhead + (eastWest ? across : 0);
                // At up 5 the beam replaces the top row of corridor air, which is what a hanging
                // lantern at up 4 needs above it.
                put(right, FLOOR_Y + 5, ahead, beam);
            }
            // A second hash with a different salt picks the brace side and the chain, so those
            // don't track the style choice.
            int hash = visualHash(centerRight, centerAhead, mine.ordinal(), 101);
            if (style == SupportStyle.LANTERN) {
                put(centerRight, FLOOR_Y + 4, centerAhead, Blocks.LANTERN.defaultBlockState()
                        .setValue(LanternBlock.HANGING, true));
            } else if (style == SupportStyle.BRACED) {
                int side = hash % 2 == 0 ? -2 : 2;
                int right = centerRight + (eastWest ? 0 : side);
                int ahead = centerAhead + (eastWest ? side : 0);
                put(right, FLOOR_Y + 4, ahead, mine == AuthoredMineDefinition.NETHER_ORE_DRIFT
                        ? Blocks.CRIMSON_FENCE.defaultBlockState() : Blocks.SPRUCE_FENCE.defaultBlockState());
            } else if (hash % 3 == 0) {
                put(centerRight, FLOOR_Y + 4, centerAhead, Blocks.CHAIN.defaultBlockState());
            }
        }

        /**
         * Groups the floor into 4×4 clusters that share one hash. The +12 shift moves the grid
         * lines: right −5 gives floorDiv(7,4) = 1, and right 3 gives 3.
         */
        private BlockState terminalFloor(AuthoredMineDefinition.TerminalSpec spec, int right, int ahead) {
            int clusterRight = Math.floorDiv(right + 12, 4);
            int clusterAhead = Math.floorDiv(ahead + 12, 4);
            int hash = visualHash(clusterRight, clusterAhead, spec.resident().ordinal(), mine.ordinal());
            // Geode arenas use calcite, with smooth basalt on hash residue 0 of 4.
            if (spec.resident() == MineResidentArchetype.GEODE_MATRIARCH) {
                return hash % 4 == 0 ? Blocks.SMOOTH_BASALT.defaultBlockState()
                        : Blocks.CALCITE.defaultBlockState();
            }
            if (mine == AuthoredMineDefinition.NETHER_ORE_DRIFT) {
                // Nether arenas: residue 0 of 5 gives basalt, 1 gives soul soil, and the rest
                // blackstone.
                return switch (hash % 5) {
                    case 0 -> Blocks.BASALT.defaultBlockState();
                    case 1 -> Blocks.SOUL_SOIL.defaultBlockState();
                    default -> Blocks.BLACKSTONE.defaultBlockState();
                };
            }
            // Other arenas: residues 0, 1 and 2 of 7 give tuff, gravel and andesite, and the rest
            // cobbled deepslate.
            return switch (hash % 7) {
                case 0 -> Blocks.TUFF.defaultBlockState();
                case 1 -> Blocks.GRAVEL.defaultBlockState();
                case 2 -> Blocks.ANDESITE.defaultBlockState();
                default -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            };
        }

        private BlockState rockFloor() {
            return mine == AuthoredMineDefinition.NETHER_ORE_DRIFT
                    ? Blocks.BASALT.defaultBlockState() : Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        }

        /**
         * The argument is true for runs along right, whose world direction is forward's clockwise
         * turn. With forward NORTH, a run along ahead gets NORTH_SOUTH and a run along right gets
         * EAST_WEST.
         */
        private BlockState rail(boolean localSideAxis) {
            Direction railDirection = localSideAxis ? forward.getClockWise() : forward;
            return Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE,
                    railDirection.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
        }

        /**
         * The hash changes every 8 steps and with the centre divided by 8, which truncates toward
         * zero, so -7 to 7 share one cell group.
         */
        private BlockState corridorFloor(int step, int across, int centerRight, int centerAhead) {
            int geologyBand = Math.floorDiv(step, 8);
            int hash = visualHash(geologyBand, mine.ordinal(), centerRight / 8, centerAhead / 8);
            // Outer edge cells mix tuff or basalt into the base stone.
            if (Math.abs(across) == 2) {
                if (mine == AuthoredMineDefinition.NETHER_ORE_DRIFT) {
                    return hash % 4 == 0 ? Blocks.BASALT.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
                }
                return hash % 3 == 0 ? Blocks.TUFF.defaultBlockState() : Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            }
            if (across == 0) {
                if (mine == AuthoredMineDefinition.NETHER_ORE_DRIFT) {
                    return hash % 5 == 0 ? Blocks.BASALT.defaultBlockState()
                            : Blocks.BLACKSTONE.defaultBlockState();
                }
                // The overworld centre line is gravel with a plank every fourth step.
                return step % 4 == 0 ? planks : Blocks.GRAVEL.defaultBlockState();
            }
            // Together with the centre, this makes a three-wide plank row every fourth step
            // outside the nether. The remaining ±1 cells are tuff or plain rock.
            if (Math.abs(across) <= 1 && step % 4 == 0) return planks;
            return hash % 4 == 0 ? Blocks.TUFF.defaultBlockState() : rockFloor();
        }

        /**
         * Builds a timber frame on the side opposite the outward direction, max(4, radius − 2)
         * from the centre; radius 8 puts it 6 cells in. It has two 4-high posts at ±2 and a beam
         * at up 5.
         */
        private void addTerminalEntranceFrame(LocalTerminal terminal, int radius) {
            int outwardRight = terminal.facing.outwardRight();
            int outwardAhead = terminal.facing.outwardAhead();
            int mouthRight = terminal.right - outwardRight * Math.max(4, radius - 2);
            int mouthAhead = terminal.ahead - outwardAhead * Math.max(4, radius - 2);
            // A non-zero outward right means the mouth faces along right, so the frame spans the
            // ahead axis.
            boolean sideFacing = outwardRight != 0;
            for (int side : new int[] {-2, 2}) {
                int right = mouthRight + (sideFacing ? 0 : side);
                int ahead = mouthAhead + (sideFacing ? side : 0);
                for (int up = 1; up <= 4; up++) put(right, up, ahead, timber);
            }
            BlockState crossBeam = timber.setValue(RotatedPillarBlock.AXIS,
                    sideFacing ? forward.getAxis() : forward.getClockWise().getAxis());
            for (int side = -2; side <= 2; side++) {
                int right = mouthRight + (sideFacing ? 0 : side);
                int ahead = mouthAhead + (sideFacing ? side : 0);
                put(right, 5, ahead, crossBeam);
            }
        }

        /**
         * Mixes four ints by multiplication (wrapping on overflow) and XOR, then folds the high
         * half into the low half. Clearing the sign bit keeps every % selector in this class
         * non-negative.
         */
        private int visualHash(int first, int second, int third, int salt) {
            int value = first * 73_428_767 ^ second * 912_931 ^ third * 19_349_663 ^ salt * 83_492_791;
            value ^= value >>> 16;
            return value & 0x7fff_ffff;
        }

        private void put(int right, int up, int ahead, BlockState state) {
            putWorld(world(right, up, ahead), state);
        }

        private void putWorld(BlockPos position, BlockState state) {
            // Removing before putting moves a rewritten position to the end of the insertion
            // order; a plain put would keep its first slot.
            BlockPos immutable = position.immutable();
            blocks.remove(immutable);
            blocks.put(immutable, state);
        }

        private BlockPos world(int right, int up, int ahead) {
            return MineGeometry.at(anchor, forward, right, up, ahead);
        }

        /**
         * Runs the hanging-lantern check over the final block map, then exports placements in
         * insertion order. Chunks are listed distinct in first-seen order, and the bounds cover
         * every written position.
         */
        private Plan finish(List<Terminal> terminals) {
            MineFixtureRules.requireSupportedHangingLanterns(blocks, mine.id().toString());
            List<OldIronMineLayout.Placement> placements = blocks.entrySet().stream()
                    .map(entry -> new OldIronMineLayout.Placement(entry.getKey(), entry.getValue()))
                    .toList();
            List<ChunkPos> chunks = placements.stream()
                    .map(placement -> new ChunkPos(placement.position())).distinct().toList();
            return new Plan(placements, List.copyOf(deposits), List.copyOf(terminals),
                    List.copyOf(rewardCaches), chunks, CatalogMineLayout.bounds(blocks.keySet()));
        }
    }

    /**
     * Order matters: addSupport indexes values() with a hash residue.
     */
    private enum SupportStyle { INTACT, BRACED, LANTERN, COLLAPSED }

    /**
     * A terminal spec with its local centre and facing, before conversion to world positions.
     */
    private record LocalTerminal(
            AuthoredMineDefinition.TerminalSpec spec,
            int right,
            int ahead,
            CatalogMineTopology.Facing facing) {}

    /**
     * World-space result for one terminal; depositIds lists manifest veins first, then extra vein
     * blocks.
     */
    public record Terminal(String id, MineResidentArchetype resident, BlockPos residentSpawn,
                           BoundingBox bounds, List<String> depositIds) {}

    /**
     * The finished plan. Its lists come from List.copyOf or Stream.toList, so they cannot be
     * modified.
     */
    public record Plan(List<OldIronMineLayout.Placement> placements,
                       List<OldIronMineLayout.Deposit> deposits,
                       List<Terminal> terminals,
                       List<MineRewardCachePlan> rewardCaches,
                       List<ChunkPos> affectedChunks,
                       BoundingBox bounds) {
        /**
         * True when the plan places a block at this position whose collision shape, queried
         * against an empty world, is empty. Positions the plan never writes give false.
         */
        public boolean containsNavigable(BlockPos position) {
            return placements.stream().filter(placement -> placement.position().equals(position))
                    .anyMatch(placement -> placement.state().getCollisionShape(
                            EmptyBlockGetter.INSTANCE, position).isEmpty());
        }
    }

    /**
     * Smallest box holding every position. Empty input leaves the min values at MAX_VALUE and the
     * max values at MIN_VALUE.
     */
    private static BoundingBox bounds(Iterable<BlockPos> positions) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos position : positions) {
            minX = Math.min(minX, position.getX());
            minY = Math.min(minY, position.getY());
            minZ = Math.min(minZ, position.getZ());
            maxX = Math.max(maxX, position.getX());
            maxY = Math.max(maxY, position.getY());
            maxZ = Math.max(maxZ, position.getZ());
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
