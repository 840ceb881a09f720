/*
 * Rasterizes continentalness on a grid around a centre, labels connected traversable land, and
 * tests whether a road frontage at an origin sits on one region that is large and wide enough.
 * build samples each grid point once. It then floods 8-connected land into numbered components,
 * recording each component's extent along a unit travel direction and along its perpendicular
 * tangent. assess checks the origin and both frontage ends against that raster. It then measures
 * the gap between the required frontage footprint and the component's extent. Component ids start
 * at 1; 0 marks non-land.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.OwnedRoadFeasibility;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure bounded land-connectivity model used to choose one traversable starter corridor.
 */
final class StarterMainlandMap {
    private static final OwnedRoadFeasibility.Profile ROAD_FEASIBILITY = OwnedRoadFeasibility.spawnFrontage();
    static final int GRID_STEP_BLOCKS = ROAD_FEASIBILITY.gridStepBlocks();
    /**
     * Extra clearance beyond the frontage half-length that the component must reach on both
     * tangent sides.
     */
    static final int MAINLAND_EXTENSION_BLOCKS = 240;
    static final int MAINLAND_HALF_WIDTH_BLOCKS = ROAD_FEASIBILITY.frontageDetourBlocks();
    /**
     * Components with fewer grid samples than this never qualify, however wide their margin.
     */
    static final int MINIMUM_MAINLAND_COMPONENT_SAMPLES = 128;
    /**
     * Cap on the raster's width times height; build throws SampleBudgetExceededException above it.
     */
    static final int MAXIMUM_PRODUCTION_MAP_SAMPLES = 160_000;

    private final int minimumX;
    private final int minimumZ;
    private final int width;
    private final int height;
    /**
     * Component id per grid cell, 0 for non-land, stored row-major (z then x) through index.
     */
    private final int[] componentAt;
    private final double[] continentalnessAt;
    private final List<Component> components;
    /**
     * Unit travel direction; the tangent is this vector turned a quarter turn, (−z, x).
     */
    private final double directionX;
    private final double directionZ;
    private final double tangentX;
    private final double tangentZ;

    private StarterMainlandMap(int minimumX, int minimumZ, int width, int height, int[] componentAt,
            double[] continentalnessAt, List<Component> components, double directionX, double directionZ) {
        this.minimumX = minimumX;
        this.minimumZ = minimumZ;
        this.width = width;
        this.height = height;
        this.componentAt = componentAt;
        this.continentalnessAt = continentalnessAt;
        this.components = components;
        this.directionX = directionX;
        this.directionZ = directionZ;
        this.tangentX = -directionZ;
        this.tangentZ = directionX;
    }

    static StarterMainlandMap build(OwnedRoadFeasibility.ContinentalnessSampler sampler, int centerX,
            int centerZ, double directionX, double directionZ, int candidateRadiusBlocks) {
        if (sampler == null) throw new IllegalArgumentException("Starter mainland sampler is required");
        if (candidateRadiusBlocks < 0) throw new IllegalArgumentException(
                "Starter mainland candidate radius cannot be negative");
        // Normalising makes the projections below come out in blocks; zero, near-zero or
        // non-finite directions are refused.
        double directionLength = Math.hypot(directionX, directionZ);
        if (!Double.isFinite(directionLength) || directionLength < 1.0E-6) throw new IllegalArgumentException(
                "Starter mainland direction must be finite and non-zero");
        directionX /= directionLength;
        directionZ /= directionLength;
        double tangentX = -directionZ;
        double tangentZ = directionX;

        int requiredTangent = ROAD_FEASIBILITY.frontageHalfLengthBlocks() + MAINLAND_EXTENSION_BLOCKS;
        // Padding is the footprint's axis-aligned reach: the tangent reach (frontage plus
        // extension) and the normal reach (half width), each projected onto the axis. For
        // direction (0,1) the tangent is (−1,0), so paddingX is the full requiredTangent and
        // paddingZ is MAINLAND_HALF_WIDTH_BLOCKS.
        int paddingX = (int) Math.ceil(Math.abs(tangentX) * requiredTangent
                + Math.abs(directionX) * MAINLAND_HALF_WIDTH_BLOCKS);
        int paddingZ = (int) Math.ceil(Math.abs(tangentZ) * requiredTangent
                + Math.abs(directionZ) * MAINLAND_HALF_WIDTH_BLOCKS);
        // Radii are in grid cells, rounded up, so the raster covers the candidate radius plus
        // padding on each side; with a step of 8 and 100 blocks, ceilDiv gives 13 cells and a
        // width of 27.
        int radiusX = ceilDiv(candidateRadiusBlocks + paddingX, GRID_STEP_BLOCKS);
        int radiusZ = ceilDiv(candidateRadiusBlocks + paddingZ, GRID_STEP_BLOCKS);
        int width = radiusX * 2 + 1;
        int height = radiusZ * 2 + 1;
        // multiplyExact throws on int overflow, so an oversized raster fails here instead of
        // wrapping to a small count that would pass the budget check.
        int sampleCount = Math.multiplyExact(width, height);
        if (sampleCount > MAXIMUM_PRODUCTION_MAP_SAMPLES) throw new SampleBudgetExceededException(
                "Starter mainland raster escaped its bounded sample budget: " + sampleCount);
        int minimumX = centerX - radiusX * GRID_STEP_BLOCKS;
        int minimumZ = centerZ - radiusZ * GRID_STEP_BLOCKS;
        boolean[] land = new boolean[sampleCount];
        double[] continentalnessAt = new double[sampleCount];
        // The centre falls exactly on cell (radiusX, radiusZ), so the grid is aligned to the
        // centre rather than to multiples of the step.
        for (int gridZ = 0; gridZ < height; gridZ++) {
            int blockZ = minimumZ + gridZ * GRID_STEP_BLOCKS;
            for (int gridX = 0; gridX < width; gridX++) {
                int blockX = minimumX + gridX * GRID_STEP_BLOCKS;
                int sampleIndex = index(gridX, gridZ, width);
                double continentalness = sampler.sample(blockX, blockZ);
                continentalnessAt[sampleIndex] = continentalness;
                land[sampleIndex] = ROAD_FEASIBILITY.isTraversableLand(continentalness);
            }
        }
        int[] componentAt = new int[sampleCount];
        ArrayList<Component> components = new ArrayList<>();
        for (int gridZ = 0; gridZ < height; gridZ++) {
            for (int gridX = 0; gridX < width; gridX++) {
                int start = index(gridX, gridZ, width);
                // Skips non-land cells and cells already claimed by an earlier flood, so each land
                // cell is labelled once.
                if (!land[start] || componentAt[start] != 0) continue;
                // Ids are 1-based so 0 can mean unlabelled; a component sits at list index id − 1.
                int componentId = components.size() + 1;
                components.add(labelComponent(componentId, gridX, gridZ, minimumX, minimumZ, width,
                        height, land, componentAt, tangentX, tangentZ, directionX, directionZ));
            }
        }
        return new StarterMainlandMap(minimumX, minimumZ, width, height, componentAt,
                continentalnessAt, List.copyOf(components), directionX, directionZ);
    }

    Assessment assess(int originX, int originZ) {
        // Three anchors are tested: the origin and both frontage ends along the tangent.
        int[] localTangentOffsets = {0,
                -ROAD_FEASIBILITY.frontageHalfLengthBlocks(),
                ROAD_FEASIBILITY.frontageHalfLengthBlocks()};
        int componentId = 0;
        double minimumContinentalness = Double.POSITIVE_INFINITY;
        for (int localTangent : localTangentOffsets) {
            int blockX = (int) Math.round(originX + tangentX * localTangent);
            int blockZ = (int) Math.round(originZ + tangentZ * localTangent);
            int anchorIndex = gridIndexAt(blockX, blockZ);
            // An anchor outside the raster rejects with the lowest continentalness seen so far,
            // which is +∞ if it is the first anchor.
            if (anchorIndex < 0) return Assessment.rejected(minimumContinentalness);
            double continentalness = continentalnessAt[anchorIndex];
            minimumContinentalness = Math.min(minimumContinentalness, continentalness);
            if (!ROAD_FEASIBILITY.isTraversableLand(continentalness)) {
                return Assessment.rejected(minimumContinentalness);
            }
            int anchorComponent = componentAt[anchorIndex];
            // All three anchors must share one non-zero component, so the frontage ends are
            // connected to the origin through grid land.
            if (anchorComponent == 0 || componentId != 0 && componentId != anchorComponent) {
                return Assessment.rejected(minimumContinentalness);
            }
            componentId = anchorComponent;
        }

        // componentId is non-zero here because every anchor passed the checks above.
        Component component = components.get(componentId - 1);
        double originTangent = project(originX, originZ, tangentX, tangentZ);
        double originNormal = project(originX, originZ, directionX, directionZ);
        double requiredTangent = ROAD_FEASIBILITY.frontageHalfLengthBlocks()
                + MAINLAND_EXTENSION_BLOCKS;
        // The margin is the smallest gap, in blocks, between the footprint and the component
        // extent on the four sides. For example, origin tangent 500, required 300 and component
        // span 150..900 give 500−300−150 = 50 and 900−500−300 = 100, so the tangent side
        // contributes 50.
        double margin = Math.min(Math.min(originTangent - requiredTangent - component.minimumTangent(),
                component.maximumTangent() - originTangent - requiredTangent),
                Math.min(originNormal - MAINLAND_HALF_WIDTH_BLOCKS - component.minimumNormal(),
                        component.maximumNormal() - originNormal - MAINLAND_HALF_WIDTH_BLOCKS));
        boolean qualified = component.samples() >= MINIMUM_MAINLAND_COMPONENT_SAMPLES
                && margin >= 0.0;
        // The straight-frontage count is reported alongside but does not affect qualified.
        return new Assessment(qualified, component.id(), component.samples(),
                (int) Math.floor(margin), straightFrontageLandSamples(originX, originZ,
                component.id()), minimumContinentalness);
    }

    /**
     * Places 2·radius+1 evenly spaced points across ±half-length on the tangent through the origin
     * and counts those that snap to the given component. For example, half-length 20 with step 8
     * gives radius 3, so seven points spaced 20/3 blocks apart.
     */
    private int straightFrontageLandSamples(int originX, int originZ, int componentId) {
        int radius = ceilDiv(ROAD_FEASIBILITY.frontageHalfLengthBlocks(),
                ROAD_FEASIBILITY.gridStepBlocks());
        int samples = 0;
        for (int sampleX = -radius; sampleX <= radius; sampleX++) {
            double localTangent = sampleX * ((double) ROAD_FEASIBILITY
                    .frontageHalfLengthBlocks() / radius);
            int blockX = (int) Math.round(originX + tangentX * localTangent);
            int blockZ = (int) Math.round(originZ + tangentZ * localTangent);
            int sampleIndex = gridIndexAt(blockX, blockZ);
            if (sampleIndex >= 0 && componentAt[sampleIndex] == componentId) {
                samples++;
            }
        }
        return samples;
    }

    int sampleCount() {
        return componentAt.length;
    }

    int componentCount() {
        return components.size();
    }

    private int gridIndexAt(int blockX, int blockZ) {
        // Rounds to the nearest grid point, so a block maps to the cell within half a step of it;
        // −1 means outside the raster.
        int gridX = (int) Math.round((blockX - minimumX) / (double) GRID_STEP_BLOCKS);
        int gridZ = (int) Math.round((blockZ - minimumZ) / (double) GRID_STEP_BLOCKS);
        if (gridX < 0 || gridX >= width || gridZ < 0 || gridZ >= height) return -1;
        return index(gridX, gridZ, width);
    }

    private static Component labelComponent(int componentId, int startX, int startZ, int minimumX,
            int minimumZ, int width, int height, boolean[] land, int[] componentAt,
            double tangentX, double tangentZ, double directionX, double directionZ) {
        // Breadth-first flood over all eight neighbours including diagonals; cells are marked when
        // queued, so none is queued twice.
        ArrayDeque<GridPoint> pending = new ArrayDeque<>();
        pending.addLast(new GridPoint(startX, startZ));
        componentAt[index(startX, startZ, width)] = componentId;
        int samples = 0;
        double minimumTangent = Double.POSITIVE_INFINITY;
        double maximumTangent = Double.NEGATIVE_INFINITY;
        double minimumNormal = Double.POSITIVE_INFINITY;
        double maximumNormal = Double.NEGATIVE_INFINITY;
        while (!pending.isEmpty()) {
            GridPoint current = pending.removeFirst();
            int blockX = minimumX + current.x() * GRID_STEP_BLOCKS;
            int blockZ = minimumZ + current.z() * GRID_STEP_BLOCKS;
            // Extents are projections of each cell's world block position, so they compare
            // directly with the projected origin in assess.
            double tangent = project(blockX, blockZ, tangentX, tangentZ);
            double normal = project(blockX, blockZ, directionX, directionZ);
            samples++;
            minimumTangent = Math.min(minimumTangent, tangent);
            maximumTangent = Math.max(maximumTangent, tangent);
            minimumNormal = Math.min(minimumNormal, normal);
            maximumNormal = Math.max(maximumNormal, normal);
            for (int deltaZ = -1; deltaZ <= 1; deltaZ++) {
                for (int deltaX = -1; deltaX <= 1; deltaX++) {
                    if (deltaX == 0 && deltaZ == 0) continue;
                    int nextX = current.x() + deltaX;
                    int nextZ = current.z() + deltaZ;
                    if (nextX < 0 || nextX >= width || nextZ < 0 || nextZ >= height) continue;
                    int next = index(nextX, nextZ, width);
                    if (!land[next] || componentAt[next] != 0) continue;
                    componentAt[next] = componentId;
                    pending.addLast(new GridPoint(nextX, nextZ));
                }
            }
        }
        return new Component(componentId, samples, minimumTangent, maximumTangent,
                minimumNormal, maximumNormal);
    }

    private static double project(int blockX, int blockZ, double axisX, double axisZ) {
        return blockX * axisX + blockZ * axisZ;
    }

    private static int index(int x, int z, int width) {
        return z * width + x;
    }

    /**
     * Rounds up for a non-negative value and a positive divisor, which is what every caller here
     * passes.
     */
    private static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }

    record Assessment(boolean qualified, int componentId, int componentSamples,
            int mainlandMarginBlocks, int straightFrontageLandSamples,
            double minimumContinentalness) {
        private static Assessment rejected(double minimumContinentalness) {
            // Rejections carry component 0 and an Integer.MIN_VALUE margin, so they never read as
            // qualified or as having room.
            return new Assessment(false, 0, 0, Integer.MIN_VALUE, 0, minimumContinentalness);
        }
    }

    private record Component(int id, int samples, double minimumTangent, double maximumTangent,
            double minimumNormal, double maximumNormal) {}

    private record GridPoint(int x, int z) {}

    /**
     * A distinct subtype lets callers tell a budget overflow apart from other
     * IllegalStateExceptions.
     */
    static final class SampleBudgetExceededException extends IllegalStateException {
        private SampleBudgetExceededException(String message) {
            super(message);
        }
    }
}
