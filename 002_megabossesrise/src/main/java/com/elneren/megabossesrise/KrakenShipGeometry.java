/*
 * Rebuilds the ship's block layout from its jigsaw template pieces twice: once for the intact
 * structure start and once for a list of wreckage pieces. It then picks the encounter positions
 * from those two maps. inspect finds the single kraken spawner and chooses an arrival spot whose
 * 3x3 footprint is standable in both maps. It then flood-fills the walkable cells around that spot
 * in the damaged map and picks a journal spot and a reward spot from them. The reward spot must
 * also pass rewardReachable against both maps, and every standing test rests on walkable. If any
 * step cannot find a position, an IllegalStateException is thrown instead of a partial Deck.
 */
package com.elneren.megabossesrise;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

final class KrakenShipGeometry {
    /**
     * Positions chosen by inspect; facing is read from the spawner block's horizontal facing
     * property.
     */
    record Deck(
            BlockPos spawner,
            Direction facing,
            BlockPos arrival,
            BlockPos journal,
            BlockPos reward
    ) {
    }

    private KrakenShipGeometry() {
    }

    /**
     * Convenience overload that takes the template manager from the level.
     */
    static Deck inspect(ServerLevel level, StructureStart start, List<StructurePiece> wreckage) {
        return inspect(level.getStructureManager(), start, wreckage);
    }

    static Deck inspect(
            StructureTemplateManager templates,
            StructureStart start,
            List<StructurePiece> wreckage
    ) {
        // Both maps are keyed by world position. A position missing from a map counts as not
        // standable, so intact and damaged are checked separately.
        Map<BlockPos, BlockState> intact = blocks(templates, start.getPieces());
        Map<BlockPos, BlockState> damaged = blocks(templates, wreckage);
        // Keeps entries whose block id is the kraken spawner. Zero or several matches both throw
        // below.
        List<Map.Entry<BlockPos, BlockState>> spawners = intact.entrySet().stream()
                .filter(entry -> BuiltInRegistries.BLOCK.getKey(entry.getValue().getBlock()).equals(
                        ResourceLocation.parse("block_factorys_bosses:kraken_spawner")
                ))
                .toList();
        if (spawners.size() != 1) {
            throw new IllegalStateException("Native ship must contain exactly one encounter spawner");
        }

        BlockPos spawner = spawners.getFirst().getKey();
        Direction facing = spawners.getFirst().getValue().getValue(BlockStateProperties.HORIZONTAL_FACING);
        // An arrival candidate must be above Y 63 and have its whole 3x3 footprint standable in
        // both maps. Lowest Y wins first, so a clear spot at Y 64 beats one at Y 65 even if the Y
        // 65 spot is nearer the spawner. Ties go to the spot nearest the spawner, then X, then Z,
        // so the choice is deterministic.
        List<BlockPos> arrivals = intact.keySet().stream()
                .filter(position -> position.getY() > 63)
                .filter(position -> clearDeck(intact, position) && clearDeck(damaged, position))
                .sorted(Comparator
                        .comparingInt(Vec3i::getY)
                        .thenComparingDouble(position -> position.distSqr(spawner))
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ))
                .toList();
        if (arrivals.isEmpty()) {
            throw new IllegalStateException("Native ship has no arrival preserved through destruction");
        }
        BlockPos arrival = arrivals.getFirst();

        // Breadth-first search over horizontal neighbours only, so every reachable cell shares
        // arrival's Y. It stays within squared distance 100 of arrival and moves only through
        // cells standable in the damaged map. The arrival cell is seeded without a check because
        // clearDeck already proved it.
        java.util.HashSet<BlockPos> reachable = new java.util.HashSet<>();
        java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
        queue.add(arrival);
        reachable.add(arrival);
        while (!queue.isEmpty()) {
            BlockPos from = queue.removeFirst();
            for (Direction direction : List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)) {
                BlockPos to = from.relative(direction);
                if (to.distSqr(arrival) <= 100.0
                        && walkable(damaged, to)
                        && reachable.add(to)) {
                    queue.add(to);
                }
            }
        }
        // The journal must be at squared distance 2 or more, which rules out arrival and its
        // direct neighbours (distance 1) but allows diagonals. It must also be standable in the
        // intact ship and inside the start's bounds. Cells at squared distance 9 or more sort
        // first, so with candidates at 2, 9 and 10, the cell at 9 wins.
        BlockPos journal = reachable.stream()
                .filter(position -> position.distSqr(arrival) >= 2.0)
                .filter(position -> walkable(intact, position) && start.getBoundingBox().isInside(position))
                .sorted(Comparator
                        .comparingInt((BlockPos position) -> position.distSqr(arrival) >= 9.0 ? 0 : 1)
                        .thenComparingDouble(position -> position.distSqr(arrival))
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No reachable separate journal deck"));
        // Sorting happens before the costly rewardReachable filter. Because findFirst
        // short-circuits, the flood fills run only on the nearest candidates until one passes both
        // maps.
        BlockPos chest = reachable.stream()
                .filter(position -> position.distSqr(arrival) >= 9.0)
                .filter(position -> !position.equals(journal) && !position.equals(spawner))
                .filter(position -> walkable(intact, position) && start.getBoundingBox().isInside(position))
                .sorted(Comparator
                        .comparingDouble((BlockPos position) -> position.distSqr(arrival))
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ))
                .filter(position -> rewardReachable(intact, arrival, journal, position)
                        && rewardReachable(damaged, arrival, journal, position))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No accessible boss reward deck surviving destruction"));
        return new Deck(spawner, facing, arrival, journal, chest);
    }

    /**
     * Floods from arrival within squared distance 144, treating the chest and journal cells as
     * blocked so a path cannot cross them. It then requires both cells to have at least one
     * horizontal neighbour in the flooded set, meaning each can be approached from arrival.
     */
    static boolean rewardReachable(
            Map<BlockPos, BlockState> blocks,
            BlockPos arrival,
            BlockPos journal,
            BlockPos chest
    ) {
        java.util.HashSet<BlockPos> reachable = new java.util.HashSet<>();
        java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
        queue.add(arrival);
        reachable.add(arrival);
        while (!queue.isEmpty()) {
            BlockPos from = queue.removeFirst();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos to = from.relative(direction);
                if (to.distSqr(arrival) <= 144.0
                        && !to.equals(chest)
                        && !to.equals(journal)
                        && walkable(blocks, to)
                        && reachable.add(to)) {
                    queue.add(to);
                }
            }
        }
        boolean chestFace = false;
        boolean bookFace = false;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            chestFace |= reachable.contains(chest.relative(direction));
            bookFace |= reachable.contains(journal.relative(direction));
        }
        return chestFace && bookFace;
    }

    /**
     * Only pool-element pieces are accepted; any other piece type throws. When pieces overlap, a
     * later piece's block replaces an earlier one at the same position. The returned map is
     * read-only.
     */
    static Map<BlockPos, BlockState> blocks(
            StructureTemplateManager templates,
            List<StructurePiece> pieces
    ) {
        Map<BlockPos, BlockState> blocks = new java.util.HashMap<>();
        for (StructurePiece raw : pieces) {
            if (!(raw instanceof PoolElementStructurePiece piece)) {
                throw new IllegalStateException("Unexpected native ship piece");
            }
            // The element is encoded through its codec to JSON so its template id can be read from
            // the "location" field.
            JsonObject json = StructurePoolElement.CODEC
                    .encodeStart(JsonOps.INSTANCE, piece.getElement())
                    .getOrThrow()
                    .getAsJsonObject();
            ResourceLocation id = ResourceLocation.parse(json.get("location").getAsString());
            StructureTemplate template = templates.getOrCreate(id);
            blocks.putAll(blocks(
                    template.save(new CompoundTag()),
                    piece.getPosition(),
                    piece.getRotation()
            ));
        }
        return Collections.unmodifiableMap(blocks);
    }

    /**
     * Decodes saved template NBT. Each block's "state" index points into the palette. Its local
     * position is rotated about the zero origin and then shifted by the piece origin. The state
     * gets the same rotation, so facing properties match the placed layout.
     */
    static Map<BlockPos, BlockState> blocks(CompoundTag nbt, BlockPos origin, Rotation rotation) {
        ListTag palette = nbt.getList("palette", Tag.TAG_COMPOUND);
        ArrayList<BlockState> states = new ArrayList<>();
        for (Tag raw : palette) {
            states.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), (CompoundTag) raw));
        }

        HashMap<BlockPos, BlockState> result = new HashMap<>();
        for (Tag raw : nbt.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) raw;
            ListTag coords = block.getList("pos", Tag.TAG_INT);
            BlockPos local = new BlockPos(coords.getInt(0), coords.getInt(1), coords.getInt(2));
            BlockPos pos = origin.offset(StructureTemplate.transform(
                    local,
                    Mirror.NONE,
                    rotation,
                    BlockPos.ZERO
            ));
            BlockState state = states.get(block.getInt("state")).rotate(rotation);
            // Structure voids add no entry, leaving that position free for another piece or
            // unknown.
            if (state.is(Blocks.STRUCTURE_VOID)) {
                continue;
            }
            // Jigsaw blocks are recorded as air, so they count as open space for standing checks.
            if (state.is(Blocks.JIGSAW)) {
                state = Blocks.AIR.defaultBlockState();
            }
            result.put(pos, state);
        }
        return result;
    }

    /**
     * True only when every cell of the 3x3 square around feet, on the same Y, passes walkable.
     */
    static boolean clearDeck(Map<BlockPos, BlockState> blocks, BlockPos feet) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!walkable(blocks, feet.offset(dx, 0, dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The floor must be known, free of fluid and sturdy on its top face. Waterlogged blocks fail
     * on fluid. The face test uses an empty block getter, so only the state's own shape counts.
     * The feet and head cells must both be present and air.
     */
    static boolean walkable(Map<BlockPos, BlockState> blocks, BlockPos feet) {
        BlockState floor = blocks.get(feet.below());
        if (floor == null
                || !floor.getFluidState().isEmpty()
                || !floor.isFaceSturdy(EmptyBlockGetter.INSTANCE, feet.below(), Direction.UP)) {
            return false;
        }
        for (BlockPos position : List.of(feet, feet.above())) {
            BlockState state = blocks.get(position);
            if (state == null || !state.isAir()) {
                return false;
            }
        }
        return true;
    }
}
