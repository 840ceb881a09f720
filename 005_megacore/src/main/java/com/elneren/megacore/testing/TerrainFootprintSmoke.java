/*
 * Dumps the terrain around a wilderness formation's reserved area to a CSV file for inspection. It
 * first rejects a formation with no mask, and one whose weight at the area's minimum corner is not
 * zero. It then indexes the mask columns by x and z. For each loaded column in the area widened by
 * 8 blocks on every side, it writes the surface height, the formation weight, the mask minimum and
 * maximum when present, and the top block id. The file terrain-footprints/<id>.csv is written
 * relative to the working directory, replacing any earlier file.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.TerrainColumnMask;
import com.elneren.megacore.world.road.WildernessTerrainPlan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class TerrainFootprintSmoke {
    private TerrainFootprintSmoke() {}

    public static void capture(ServerLevel level, String id, WildernessTerrainPlan.Formation formation) {
        if (formation == null || formation.mask() == null) {
            throw new IllegalStateException(id + " missing shaped terrain");
        }
        LocationSiteSpacing.Area area = formation.area();
        if (formation.weight(area.minX(), area.minZ()) != 0.0) {
            throw new IllegalStateException(id + " clears reservation corner");
        }
        HashMap<Long, TerrainColumnMask.Column> seeds = new HashMap<>();
        // Keys use y=0, so a lookup depends on x and z alone; if two columns share an x and z, the
        // later one wins.
        formation.mask().columns().forEach(column ->
                seeds.put(BlockPos.asLong(column.x(), 0, column.z()), column));
        ArrayList<String> rows = new ArrayList<>();
        rows.add("x,z,y,weight,minimum,maximum,top");
        // The range includes both ends with an 8 block margin: an area from 0 to 15 becomes -8 to
        // 23, which is 32 columns.
        for (int x = area.minX() - 8; x <= area.maxX() + 8; x++) {
            for (int z = area.minZ() - 8; z <= area.maxZ() + 8; z++) {
                // Columns in unloaded chunks are skipped rather than loaded, so the CSV can have
                // gaps.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                // The heightmap gives the first air above the surface, so subtracting 1 gives the
                // top block's y.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                TerrainColumnMask.Column seed = seeds.get(BlockPos.asLong(x, 0, z));
                // The minimum and maximum fields are left empty for columns outside the mask.
                rows.add(x + "," + z + "," + y + "," + formation.weight(x, z) + ","
                        + (seed == null ? "" : seed.minimum()) + ","
                        + (seed == null ? "" : seed.maximum()) + ","
                        + BuiltInRegistries.BLOCK.getKey(level.getBlockState(
                        new BlockPos(x, y, z)).getBlock()));
            }
        }
        try {
            Path directory = Path.of("terrain-footprints");
            Files.createDirectories(directory);
            Files.write(directory.resolve(id + ".csv"), rows);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot save terrain evidence", failure);
        }
    }
}
