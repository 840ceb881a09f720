/*
 * Estimates, for one block column, how far it is from where the input crosses zero. It samples the
 * input at y 0 on a 4×4 lattice spaced 64 blocks apart, which covers 3×3 cells around the block.
 * Each cell's sign-changing edges get a linearly interpolated crossing, and the crossings are
 * joined into segments. The result is the shortest distance to any segment, capped at 64, and it
 * does not depend on the context's y.
 */
package com.elneren.megastart.shelter;

import com.mojang.serialization.MapCodec;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/** Distance to the zero contour of the input, traced with marching squares on a 64-block grid. */
public record GentleRiverDistance(DensityFunction input) implements DensityFunction {
    public static final int CELL = 64;
    public static final MapCodec<GentleRiverDistance> DATA_CODEC = DensityFunction.HOLDER_HELPER_CODEC.fieldOf("input")
            .xmap(GentleRiverDistance::new, GentleRiverDistance::input);
    private static final KeyDispatchDataCodec<GentleRiverDistance> CODEC = KeyDispatchDataCodec.of(DATA_CODEC);

    @Override
    public double compute(FunctionContext context) {
        // The origin sits one cell before the block's cell, so that cell is the middle one; for
        // example, blockX 130 gives 128 - 64 = 64, with samples at 64, 128, 192 and 256.
        int originX = Math.floorDiv(context.blockX(), CELL) * CELL - CELL;
        int originZ = Math.floorDiv(context.blockZ(), CELL) * CELL - CELL;
        double[] values = new double[16];
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                values[x * 4 + z] = input.compute(new SinglePointContext(originX + x * CELL, 0, originZ + z * CELL));
            }
        }

        // Starting at 64² caps the result at 64, which matches maxValue when no contour is near.
        double best = 64.0 * 64.0;
        double[] px = new double[4];
        double[] pz = new double[4];
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                // The corners go around the cell: a at (left, top), b at (right, top), c at
                // (right, bottom) and d at (left, bottom).
                double a = values[x * 4 + z];
                double b = values[(x + 1) * 4 + z];
                double c = values[(x + 1) * 4 + z + 1];
                double d = values[x * 4 + z + 1];
                double left = originX + x * CELL;
                double top = originZ + z * CELL;
                int n = 0;
                // Example: a = 1 and b = -3 put the crossing at left + 64 × 1/4 = left + 16.
                if ((a >= 0) != (b >= 0)) { px[n] = left + CELL * a / (a - b); pz[n++] = top; }
                if ((b >= 0) != (c >= 0)) { px[n] = left + CELL; pz[n++] = top + CELL * b / (b - c); }
                if ((c >= 0) != (d >= 0)) { px[n] = left + CELL * (1 - c / (c - d)); pz[n++] = top + CELL; }
                if ((d >= 0) != (a >= 0)) { px[n] = left; pz[n++] = top + CELL - CELL * d / (d - a); }
                // Going around a cell changes sign an even number of times, so n is 0, 2 or 4.
                if (n == 2) best = Math.min(best, segmentDistanceSquared(context.blockX(), context.blockZ(), px, pz, 0, 1));
                else if (n == 4) {
                    // For a saddle, the sign of the corner sum picks how the four crossings pair
                    // up: either edge ab with bc and cd with da, or ab with da and bc with cd.
                    boolean associate = a >= 0 == (a + b + c + d >= 0);
                    best = Math.min(best, segmentDistanceSquared(context.blockX(), context.blockZ(), px, pz, 0, associate ? 1 : 3));
                    best = Math.min(best, segmentDistanceSquared(context.blockX(), context.blockZ(), px, pz, associate ? 2 : 1, associate ? 3 : 2));
                }
            }
        }
        return Math.sqrt(best);
    }

    private static double segmentDistanceSquared(double x, double z, double[] ax, double[] az, int first, int second) {
        double dx = ax[second] - ax[first];
        double dz = az[second] - az[first];
        double length = dx * dx + dz * dz;
        // A zero-length segment is measured as a single point.
        double scalar = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax[first]) * dx + (z - az[first]) * dz) / length));
        double ex = x - ax[first] - scalar * dx;
        double ez = z - az[first] - scalar * dz;
        return ex * ex + ez * ez;
    }

    @Override public void fillArray(double[] values, ContextProvider provider) { provider.fillAllDirectly(values, this); }
    @Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new GentleRiverDistance(input.mapAll(visitor))); }
    @Override public double minValue() { return 0.0; }
    @Override public double maxValue() { return CELL; }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }
}
