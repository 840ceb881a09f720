package com.elneren.megacore.world.road;

/** Road-only view of terrain height and water. */
@FunctionalInterface
public interface RoadTerrainSampler {
    TerrainSample sample(double x, double z);

    /** Continentalness at a point. */
    default double continentalness(double x, double z) {
        return sample(x, z).continentalness();
    }

    default boolean isDryStructureSite(double x, double z) {
        return !sample(x, z).wet();
    }

    /** A sample is wet when the water above solid ground is deeper than half a block. */
    record TerrainSample(double height, double continentalness,
                         double solidHeight) {
        /**
         * solidHeight equals height, so the sample is dry.
         */
        public TerrainSample(double height, double continentalness) {
            this(height, continentalness, height);
        }

        /**
         * Also rejects solidHeight above height, so waterDepth() is never negative.
         */
        public TerrainSample {
            if (!Double.isFinite(height) || !Double.isFinite(continentalness)
                || !Double.isFinite(solidHeight) || solidHeight > height) {
                throw new IllegalArgumentException(
                    "Road terrain samples must be finite");
            }
        }

        double waterDepth() { return height - solidHeight; }
        /**
         * A depth of exactly 0.5 still counts as dry.
         */
        boolean wet() { return waterDepth() > 0.5D; }
    }
}
