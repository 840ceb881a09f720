/*
 * Wraps an aquifer so that open cells near the surface follow the river terrain's water level. It
 * is used only when the router's depth contains a RiverValleyDensity and GentleTerrainDensity owns
 * the final density; otherwise wrap returns the wrapped aquifer as is.
 */
package com.elneren.megastart.shelter;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Fills open cells near the surface with water up to the river terrain's
 * water level; below y 48 the wrapped aquifer decides.
 */
public final class RiverSurfaceAquifer implements Aquifer {
    private final Aquifer underground;
    private final RiverValleyDensity terrain;
    /**
     * The last computeSubstance call sets this flag, and shouldScheduleFluidUpdate reads it, so
     * surface cells never schedule fluid updates.
     */
    private boolean surface;
    /**
     * The start values force a water-level lookup on the first column.
     */
    private int lastX = Integer.MIN_VALUE;
    private int lastZ = Integer.MIN_VALUE;
    private int level;

    private RiverSurfaceAquifer(Aquifer underground, RiverValleyDensity terrain) {
        this.underground = underground;
        this.terrain = terrain;
    }

    public static Aquifer wrap(Aquifer underground, RandomState random) {
        RiverValleyDensity owner = RiverValleyDensity.find(random.router().depth());
        return owner == null || !GentleTerrainDensity.owns(random.router().finalDensity()) ? underground : new RiverSurfaceAquifer(underground, owner);
    }

    @Override
    public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
        surface = context.blockY() >= 48;
        if (!surface) {
            return underground.computeSubstance(context, density);
        }
        if (density > 0) {
            // A solid cell returns null, which leaves the generator's default block.
            return null;
        }
        if (context.blockY() >= ConnectedRiverNetwork.MAX_WATER_LEVEL) {
            return Blocks.AIR.defaultBlockState();
        }
        if (context.blockY() < ConnectedRiverNetwork.MIN_WATER_LEVEL) {
            return Blocks.WATER.defaultBlockState();
        }
        // Water level is cached per column.
        if (context.blockX() != lastX || context.blockZ() != lastZ) {
            lastX = context.blockX();
            lastZ = context.blockZ();
            level = terrain.waterLevel(lastX, lastZ);
        }
        // For example, with a column level of 62, y 61 becomes water and y 62 becomes air.
        return context.blockY() < level ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean shouldScheduleFluidUpdate() {
        return !surface && underground.shouldScheduleFluidUpdate();
    }
}
