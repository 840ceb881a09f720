// Stand-in for Minecraft's Climate: quantized climate points and the sampler that reads them from noise.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    private Climate() {
    }

    public static long quantizeCoord(float value) {
        return (long) (value * QUANTIZATION_FACTOR);
    }

    public static float unquantizeCoord(long value) {
        return value / QUANTIZATION_FACTOR;
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
                              long weirdness) {
    }

    /** A biome's climate target; kept as given. */
    public record ParameterPoint(float temperature, float humidity, float continentalness, float erosion,
                                 float depth, float weirdness, long offset) {
    }

    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                          DensityFunction erosion, DensityFunction depth, DensityFunction weirdness,
                          java.util.List<ParameterPoint> spawnTarget) {
        /** Climate at a quart (4-block) position. */
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext context =
                    new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return new TargetPoint(
                    quantizeCoord((float) temperature.compute(context)),
                    quantizeCoord((float) humidity.compute(context)),
                    quantizeCoord((float) continentalness.compute(context)),
                    quantizeCoord((float) erosion.compute(context)),
                    quantizeCoord((float) depth.compute(context)),
                    quantizeCoord((float) weirdness.compute(context)));
        }

        /** The column nearest the origin, in 64-block steps out to 2048 blocks, whose continentalness is inland. */
        public BlockPos findSpawnPosition() {
            // The game scores candidate columns against spawnTarget, which this stub ignores; here
            // the first 64-block ring column with continentalness of at least -0.11 wins, or else
            // the origin.
            for (int radius = 0; radius <= 2048; radius += 64) {
                for (int x = -radius; x <= radius; x += 64) {
                    for (int z = -radius; z <= radius; z += 64) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                        if (continentalness.compute(new DensityFunction.SinglePointContext(x, 0, z)) >= -0.11D) {
                            return new BlockPos(x, 0, z);
                        }
                    }
                }
            }
            return BlockPos.ZERO;
        }
    }
}
