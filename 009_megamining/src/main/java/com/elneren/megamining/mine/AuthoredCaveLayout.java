/*
 * Builds block placement plans for the authored mines from compressed NBT assets under
 * /data/megamining/authored_caves. An asset holds a palette, a flat cells array of x, y, z,
 * palette-index quadruples in asset space, and deposit, terminal, cache and walk lists. at() maps
 * asset points to world positions around a surface anchor and facing, and palette states are
 * rotated to match. plan() decodes an asset into a FullPlan keyed by mine, surface, facing and
 * geometry flag, and surface(), iron() and catalog() slice it into the layout records callers use.
 * Parsed assets and up to twelve plans are cached.
 */
package com.elneren.megamining.mine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class AuthoredCaveLayout {
    public static final int IRON_VERSION = 20;
    public static final int CATALOG_VERSION = 11;

    /**
     * Parsed assets, loaded on first request and kept for the life of the process. If loading
     * throws, computeIfAbsent stores nothing, so the next call tries again.
     */
    private static final Map<AuthoredMineDefinition, CompoundTag> ASSETS = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered FIFO cache capped at twelve plans. It is only touched inside the static
     * synchronized plan(), which is why a plain LinkedHashMap suffices.
     */
    private static final Map<Key, FullPlan> PLANS = new LinkedHashMap<>();
    /**
     * Lazily built set of old iron mine air cells in asset coordinates; read and written only
     * inside the synchronized contains().
     */
    private static Set<BlockPos> passable;

    /**
     * The geometry flag is part of the key because a geometry plan places stone where ore deposits
     * would otherwise go.
     */
    record Key(AuthoredMineDefinition mine, BlockPos surface, Direction facing, boolean geometry) {
    }

    record FullPlan(List<OldIronMineLayout.Placement> surface,
                    List<OldIronMineLayout.Placement> interior,
                    List<OldIronMineLayout.Deposit> deposits,
                    List<OldIronMineLayout.Terminal> terminals,
                    List<MineRewardCachePlan> caches,
                    BoundingBox bounds) {
    }

    private AuthoredCaveLayout() {
    }

    static CompoundTag asset(AuthoredMineDefinition mine) {
        return ASSETS.computeIfAbsent(mine, key -> {
            try (InputStream input = AuthoredCaveLayout.class.getResourceAsStream(
                    "/data/megamining/authored_caves/" + key.path() + ".nbt"
            )) {
                // A missing resource becomes an IllegalStateException naming the mine id instead
                // of a null stream reaching NbtIo.
                if (input == null) {
                    throw new IllegalStateException("Missing accepted cave asset " + key.id());
                }
                // Caps the NBT read at 32 * 1024 * 1024 bytes (32 MiB).
                return NbtIo.readCompressed(input, NbtAccounter.create(32 * 1024 * 1024));
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot read accepted cave " + key.id(), exception);
            }
        });
    }

    /**
     * Used by iron() and catalog() to turn an interior anchor into the surface anchor: step 40
     * blocks back along forward, then 33 up. Example: interior (0, 30, 40) facing south gives
     * surface (0, 63, 0).
     */
    static BlockPos surfaceFromInterior(BlockPos interior, Direction forward) {
        return interior.relative(forward, -40).above(33);
    }

    /**
     * Asset point (76, 97, 64) lands on the surface anchor. Judging by the inverse in contains(),
     * the first offset runs along MineGeometry's right axis with asset x reversed, the second is
     * height and the third is distance ahead. Example: asset (70, 100, 80) becomes offsets (6, 3,
     * 16).
     */
    static BlockPos at(BlockPos surface, Direction forward, int x, int y, int z) {
        return MineGeometry.at(
                surface,
                forward,
                76 - x,
                y - 97,
                z - 64
        );
    }

    private static BlockPos at(BlockPos surface, Direction forward, int[] p) {
        return at(surface, forward, p[0], p[1], p[2]);
    }

    /**
     * Assets are authored facing south, hence NONE there. Up or down facings throw.
     */
    private static Rotation rotation(Direction forward) {
        return switch (forward) {
            case SOUTH -> Rotation.NONE;
            case WEST -> Rotation.CLOCKWISE_90;
            case NORTH -> Rotation.CLOCKWISE_180;
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException("Horizontal mine facing required");
        };
    }

    private static synchronized FullPlan plan(AuthoredMineDefinition mine,
                                              BlockPos surface,
                                              Direction forward,
                                              boolean geometry) {
        // immutable() keeps a mutable position from changing the key's hash after it is cached.
        Key key = new Key(mine, surface.immutable(), forward, geometry);
        FullPlan cached = PLANS.get(key);
        if (cached != null) {
            return cached;
        }

        CompoundTag root = asset(mine);
        ListTag paletteTag = root.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            CompoundTag tag = paletteTag.getCompound(i);
            String name = tag.getString("Name");
            // Palette entries naming any ResourceKind's native block become deepslate, so ore
            // stored in the cells array is only host rock. Real ore is placed from the deposits
            // list below. Palette order is kept, so cells[i + 3] still indexes it.
            boolean ore = Arrays.stream(ResourceKind.values())
                    .anyMatch(kind -> kind.nativeBlockId().toString().equals(name));
            BlockState state = ore
                    ? Blocks.DEEPSLATE.defaultBlockState()
                    : NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag);
            palette.add(state.rotate(rotation(forward)));
        }

        Map<BlockPos, BlockState> surfaceCells = new LinkedHashMap<>();
        Map<BlockPos, BlockState> interiorCells = new LinkedHashMap<>();
        int[] cells = root.getIntArray("cells");
        // Stride of 4: x, y, z, then the palette index.
        for (int i = 0; i < cells.length; i += 4) {
            BlockPos p = at(surface, forward, cells[i], cells[i + 1], cells[i + 2]);
            BlockState state = palette.get(cells[i + 3]);
            // Lanterns in the interior part (asset z 107 and up) are replaced by air. Surface
            // lanterns are kept.
            if (cells[i + 2] >= 107 && state.is(Blocks.LANTERN)) {
                state = Blocks.AIR.defaultBlockState();
            }
            // The Nether drift swaps overworld stone for netherrack and soil for blackstone.
            if (mine == AuthoredMineDefinition.NETHER_ORE_DRIFT) {
                if (state.is(Blocks.STONE)
                        || state.is(Blocks.ANDESITE)
                        || state.is(Blocks.TUFF)
                        || state.is(Blocks.DEEPSLATE)) {
                    state = Blocks.NETHERRACK.defaultBlockState();
                } else if (state.is(Blocks.GRASS_BLOCK)
                        || state.is(Blocks.DIRT)
                        || state.is(Blocks.COARSE_DIRT)) {
                    state = Blocks.BLACKSTONE.defaultBlockState();
                }
            }
            (cells[i + 2] < 107 ? surfaceCells : interiorCells).put(p, state);
        }

        List<OldIronMineLayout.Deposit> deposits = new ArrayList<>();
        Map<String, Integer> indices = new HashMap<>();
        ListTag oreTags = root.getList("deposits", Tag.TAG_COMPOUND);
        for (int i = 0; i < oreTags.size(); i++) {
            CompoundTag tag = oreTags.getCompound(i);
            String terminal = tag.getString("terminal");
            String block = tag.getString("block");
            // A deposit block matching no ResourceKind throws NoSuchElementException and aborts
            // the whole plan.
            ResourceKind kind = Arrays.stream(ResourceKind.values())
                    .filter(candidate -> candidate.nativeBlockId().toString().equals(block))
                    .findFirst()
                    .orElseThrow();
            // Example: terminal "redstone_drive", kind REDSTONE, vein 2 gives prefix
            // "redstone_drive/redstone/vein_2".
            String prefix = terminal + "/" + kind.name().toLowerCase(Locale.ROOT)
                    + "/vein_" + tag.getInt("vein");
            // merge returns the running count, so deposits sharing a prefix are numbered 1, 2, 3
            // in list order, e.g. "redstone_drive/redstone/vein_2/1".
            int index = indices.merge(prefix, 1, Integer::sum);
            BlockPos p = at(surface, forward, tag.getIntArray("pos"));
            // put overwrites any cell already at that position but keeps its original spot in the
            // map's iteration order.
            interiorCells.put(p, geometry ? Blocks.STONE.defaultBlockState() : kind.nativeState());
            deposits.add(new OldIronMineLayout.Deposit(prefix + "/" + index, p, kind, terminal));
        }

        List<OldIronMineLayout.Terminal> terminals = new ArrayList<>();
        ListTag roomTags = root.getList("terminals", Tag.TAG_COMPOUND);
        for (int i = 0; i < roomTags.size(); i++) {
            CompoundTag tag = roomTags.getCompound(i);
            String id = tag.getString("id");
            BlockPos spawn = at(surface, forward, tag.getIntArray("spawn"));
            // Two corners, six ints. After rotation either corner may be the larger, so box()
            // takes per-axis min and max.
            int[] b = tag.getIntArray("bounds");
            BlockPos a = at(surface, forward, b[0], b[1], b[2]);
            BlockPos z = at(surface, forward, b[3], b[4], b[5]);
            // Deposit ids are gathered by terminal id, which works because the deposits loop above
            // has already run. The block under the spawn point and the spawn point itself are both
            // passed in.
            terminals.add(new OldIronMineLayout.Terminal(
                    id,
                    spawn.below(),
                    spawn,
                    box(a, z),
                    deposits.stream()
                            .filter(deposit -> deposit.terminalId().equals(id))
                            .map(OldIronMineLayout.Deposit::id)
                            .toList()
            ));
        }

        List<MineRewardCachePlan> caches = new ArrayList<>();
        ListTag cacheTags = root.getList("caches", Tag.TAG_COMPOUND);
        for (int i = 0; i < cacheTags.size(); i++) {
            CompoundTag tag = cacheTags.getCompound(i);
            BlockPos p = at(surface, forward, tag.getIntArray("pos"));
            // The chest replaces whatever cell was there and is turned to the mine's facing like
            // every palette state.
            interiorCells.put(p, Blocks.CHEST.defaultBlockState().rotate(rotation(forward)));
            caches.add(new MineRewardCachePlan(tag.getString("id"), p));
        }

        List<OldIronMineLayout.Placement> exterior = placements(surfaceCells);
        List<OldIronMineLayout.Placement> interior = placements(interiorCells);
        ArrayList<OldIronMineLayout.Placement> all = new ArrayList<>(exterior);
        all.addAll(interior);
        // Bounds cover surface and interior together; bounds() throws if both are empty.
        FullPlan result = new FullPlan(
                exterior,
                interior,
                List.copyOf(deposits),
                List.copyOf(terminals),
                List.copyOf(caches),
                bounds(all)
        );
        // Eviction drops the earliest inserted key; a cache hit does not refresh an entry's
        // position.
        if (PLANS.size() >= 12) {
            PLANS.remove(PLANS.keySet().iterator().next());
        }
        PLANS.put(key, result);
        return result;
    }

    /**
     * Keeps the map's iteration order, so placements follow the asset's cell order.
     */
    static List<OldIronMineLayout.Placement> placements(Map<BlockPos, BlockState> cells) {
        return cells.entrySet().stream()
                .map(entry -> new OldIronMineLayout.Placement(entry.getKey(), entry.getValue()))
                .toList();
    }

    static BoundingBox box(BlockPos a, BlockPos b) {
        return new BoundingBox(
                Math.min(a.getX(), b.getX()),
                Math.min(a.getY(), b.getY()),
                Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()),
                Math.max(a.getY(), b.getY()),
                Math.max(a.getZ(), b.getZ())
        );
    }

    /**
     * An empty list throws NoSuchElementException from orElseThrow.
     */
    static BoundingBox bounds(List<OldIronMineLayout.Placement> placements) {
        return BoundingBox.encapsulatingPositions(placements.stream()
                .map(OldIronMineLayout.Placement::position)
                .toList()).orElseThrow();
    }

    /**
     * Distinct chunks in the order their first cell appears.
     */
    static List<ChunkPos> chunks(List<OldIronMineLayout.Placement> cells) {
        return cells.stream().map(placement -> new ChunkPos(placement.position())).distinct().toList();
    }

    public static OldIronMineSurfaceLayout.Plan surface(BlockPos anchor, Direction forward) {
        return surface(AuthoredMineDefinition.OLD_IRON_MINE, anchor, forward);
    }

    static OldIronMineSurfaceLayout.Plan surface(AuthoredMineDefinition mine,
                                                 BlockPos anchor,
                                                 Direction forward) {
        // The geometry flag only changes interior deposit blocks, so the surface part is the same
        // either way. Passing true shares the cache entry with geometry plans.
        FullPlan p = plan(mine, anchor, forward, true);
        return new OldIronMineSurfaceLayout.Plan(p.surface, chunks(p.surface), bounds(p.surface));
    }

    /**
     * anchor is the interior anchor; surfaceFromInterior recovers the surface origin used by
     * plan().
     */
    static OldIronMineLayout.Plan iron(BlockPos anchor, Direction forward, boolean geometry) {
        FullPlan p = plan(
                AuthoredMineDefinition.OLD_IRON_MINE,
                surfaceFromInterior(anchor, forward),
                forward,
                geometry
        );
        return new OldIronMineLayout.Plan(
                p.interior,
                p.deposits,
                p.terminals,
                p.caches,
                chunks(p.interior),
                bounds(p.interior)
        );
    }

    static CatalogMineLayout.Plan catalog(AuthoredMineDefinition mine,
                                          BlockPos anchor,
                                          Direction forward,
                                          boolean geometry) {
        FullPlan p = plan(mine, surfaceFromInterior(anchor, forward), forward, geometry);
        // Each asset terminal takes its resident from the mine's TerminalSpec with the same id. An
        // asset terminal with no matching spec throws.
        List<CatalogMineLayout.Terminal> terminals = p.terminals.stream()
                .map(terminal -> new CatalogMineLayout.Terminal(
                        terminal.id(),
                        mine.terminals().stream()
                                .filter(spec -> spec.id().equals(terminal.id()))
                                .findFirst()
                                .orElseThrow()
                                .resident(),
                        terminal.residentSpawn(),
                        terminal.bounds(),
                        terminal.depositIds()
                ))
                .toList();
        return new CatalogMineLayout.Plan(
                p.interior,
                p.deposits,
                terminals,
                p.caches,
                chunks(p.interior),
                bounds(p.interior)
        );
    }

    /**
     * Reads x, y, z triples from the old iron mine asset's walk list, whatever mine is in play.
     * The result is rebuilt on each call and not cached.
     */
    static List<BlockPos> walk(BlockPos surface, Direction forward) {
        int[] data = asset(AuthoredMineDefinition.OLD_IRON_MINE).getIntArray("walk");
        List<BlockPos> points = new ArrayList<>();
        for (int i = 0; i < data.length; i += 3) {
            points.add(at(surface, forward, data[i], data[i + 1], data[i + 2]));
        }
        return points;
    }

    /**
     * Only cells whose palette Name is exactly minecraft:air count, and only in the old iron mine
     * asset. The query maps the world position back into asset space, inverting at(). Example: a
     * position 6 to the right, 16 ahead and 3 above the surface checks asset (70, 100, 80).
     */
    static synchronized boolean contains(BlockPos surface, Direction forward, BlockPos position) {
        if (passable == null) {
            CompoundTag root = asset(AuthoredMineDefinition.OLD_IRON_MINE);
            ListTag palette = root.getList("palette", Tag.TAG_COMPOUND);
            int[] cells = root.getIntArray("cells");
            Set<BlockPos> points = new HashSet<>();
            for (int i = 0; i < cells.length; i += 4) {
                if (palette.getCompound(cells[i + 3]).getString("Name").equals("minecraft:air")) {
                    points.add(new BlockPos(cells[i], cells[i + 1], cells[i + 2]));
                }
            }
            passable = Set.copyOf(points);
        }
        return passable.contains(new BlockPos(
                76 - MineGeometry.right(surface, forward, position),
                97 + position.getY() - surface.getY(),
                64 + MineGeometry.ahead(surface, forward, position)
        ));
    }
}
