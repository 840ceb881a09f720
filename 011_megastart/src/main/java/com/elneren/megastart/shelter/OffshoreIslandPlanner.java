/*
 * For each registered island definition, finds the mainland vertex farthest in the definition's
 * direction and scans inward from there for dry shore. It then places the island centre out to sea
 * and snaps it to the chunk grid. Without a finite mainland the plan is empty.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.MainlandBoundary;
import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.api.OffshoreIslandRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.DensityFunction;

/** Plans offshore islands from the registered definitions and the mainland coast. */
final class OffshoreIslandPlanner {
    private OffshoreIslandPlanner() {}

    static List<OffshoreIsland> plan(WildernessTerrainPlan mainland, RiverValleyDensity terrain) {
        if (mainland.mainland().isEmpty()) {
            return List.of();
        }
        ArrayList<OffshoreIsland> result = new ArrayList<>();
        for (OffshoreIslandRegistry.Definition definition : OffshoreIslandRegistry.definitions()) {
            Direction direction = definition.direction();
            int dx = direction.getStepX();
            int dz = direction.getStepZ();
            // The vertex with the largest dot product with the direction step is the outermost;
            // for EAST (1, 0) that is the largest x.
            MainlandBoundary.Point vertex = mainland.mainland().orElseThrow().vertices().stream()
                    .max(Comparator.comparingDouble(p -> p.x() * dx + p.z() * dz))
                    .orElseThrow();
            int x = (int) Math.round(vertex.x());
            int z = (int) Math.round(vertex.z());
            BlockPos shore = null;
            // Scan inward from beyond the outermost vertex to the first dry point.
            for (int i = 768; i >= 0; i--) {
                int px = x + dx * i;
                int pz = z + dz * i;
                double height = terrain.height(new DensityFunction.SinglePointContext(px, 0, pz));
                if (height >= MainlandCoast.SEA_LEVEL) {
                    // The scan checks 769 points one block apart. The shore sits one block above
                    // the rounded-up height, so a height of 64.3 gives y 66.
                    shore = new BlockPos(px, (int) Math.ceil(height) + 1, pz);
                    break;
                }
            }
            if (shore == null) {
                throw new IllegalStateException("No mainland shore for " + definition.id());
            }
            // Offset past the vertex by a fixed distance plus the island radius,
            // then snap to a chunk center that is not closer to the mainland.
            BlockPos center = new BlockPos(x, definition.plateauY(), z).relative(direction, 1268 + definition.radius());
            int cx = Math.floorDiv(center.getX(), 16) * 16 + 8;
            int cz = Math.floorDiv(center.getZ(), 16) * 16 + 8;
            if ((cx - center.getX()) * dx + (cz - center.getZ()) * dz < 0) {
                cx += dx * 16;
                cz += dz * 16;
            }
            if (definition.templateId() != null) {
                // Templated islands snap to a chunk corner, again never toward the mainland.
                cx = Math.floorDiv(cx, 16) * 16;
                cz = Math.floorDiv(cz, 16) * 16;
                if ((cx - center.getX()) * dx + (cz - center.getZ()) * dz < 0) {
                    cx += dx * 16;
                    cz += dz * 16;
                }
            }
            result.add(new OffshoreIsland(definition.id(), direction,
                    new BlockPos(cx, definition.plateauY(), cz), shore,
                    definition.radius(), definition.plateauY(), definition.biome(), definition.templateId()));
        }
        return List.copyOf(result);
    }
}
