/*
 * Builds terrain formations for prepared locations. shaped turns a footprint predicate, tested on
 * x/z offsets from the anchor, into surface columns between the anchor's Y and the given bottom.
 * It then adds a seven-block-wide corridor from the approach position up to the footprint's lowest
 * z on the anchor's x. around returns a rectangular formation covering the bounds plus a
 * four-block margin around the approach.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.world.road.TerrainColumnMask;
import com.elneren.megacore.world.road.WildernessTerrainPlan;

import java.util.LinkedHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Builds terrain formations around prepared locations. */
public final class PreparedLocationTerrain {
    private PreparedLocationTerrain() {}

    /** Encloses an authored footprint while retaining its traversable entrance cells. */
    public static WildernessTerrainPlan.Formation shaped(BlockPos anchor, int minX, int minZ, int maxX, int maxZ,
        int bottom, BlockPos approach, BiPredicate<Integer, Integer> contains) {
        // The map is keyed by ChunkPos.asLong over block x/z, used here only as a packed pair, so
        // it keeps one column per x/z in insertion order; corridor columns replace footprint
        // columns at the same spot.
        LinkedHashMap<Long, TerrainColumnMask.Column> columns = new LinkedHashMap<>();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) if (contains.test(x, z)) {
            BlockPos p = anchor.offset(x, 0, z);
            columns.put(ChunkPos.asLong(p.getX(), p.getZ()),
                TerrainColumnMask.Column.surface(p.getX(), p.getZ(), anchor.getY(), bottom));
        }
        // The mouth is the smallest z among footprint columns at x offset 0, so the predicate must
        // accept at least one cell with x offset 0, or orElseThrow fails.
        int mouthZ = columns.values().stream().filter(c -> c.x() == anchor.getX())
            .mapToInt(TerrainColumnMask.Column::z).min().orElseThrow();
        // Example: approach z 10 and mouthZ 14 fill z 10 to 14 across approach x−3 to x+3, which
        // is 35 columns; if the approach z exceeds mouthZ, nothing is added.
        for (int z = approach.getZ(); z <= mouthZ; z++) for (int x = approach.getX() - 3; x <= approach.getX() + 3; x++) {
            columns.put(ChunkPos.asLong(x, z), TerrainColumnMask.Column.surface(x, z, anchor.getY(), bottom));
        }
        return WildernessTerrainPlan.Formation.masked(anchor.getY(), 6, columns.values());
    }

    public static WildernessTerrainPlan.Formation around(
        BoundingBox bounds, BlockPos approach, int floor) {
        // Widens the bounds so the approach has at least four blocks on every horizontal side; for
        // example, bounds minX 0 with approach x −2 gives minX −6.
        return new WildernessTerrainPlan.Formation(
                Math.min(bounds.minX(), approach.getX() - 4),
                Math.min(bounds.minZ(), approach.getZ() - 4),
                Math.max(bounds.maxX(), approach.getX() + 4),
                Math.max(bounds.maxZ(), approach.getZ() + 4),
                floor, 32.0);
    }
}
