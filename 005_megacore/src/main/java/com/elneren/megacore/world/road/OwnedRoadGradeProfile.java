/*
 * Works out the height a finite authored road should have at an access point, building a height
 * profile for each road once and then reusing it. build walks the road's segments in order. It
 * samples terrain height on surface segments, and across runs of any other passage it draws a
 * straight line between floors. smoothHeights then limits the slope, and terraceHeights rounds the
 * heights to whole blocks and removes short steps. Profiles are cached per level and road id, and
 * levels are held as weak keys, so a level's profiles can be dropped once nothing else refers to
 * that level.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;

final class OwnedRoadGradeProfile {
    /**
     * Largest XZ gap between samples: each segment is cut into ceil(length / 0.75) equal steps, so
     * a 3.0-block segment gets 4 samples 0.75 apart.
     */
    private static final double SAMPLE_SPACING = 0.75D;
    /**
     * Height change allowed per block of travelled distance; at 0.75 spacing, neighbouring samples
     * may differ by at most 0.315.
     */
    private static final double MAX_RISE_PER_BLOCK = 0.42D;
    /**
     * A rounded height step narrower than this many blocks, measured between sample midpoints, is
     * flattened by terraceHeights.
     */
    private static final double MINIMUM_TERRACE_RUN = 2.0D;
    /**
     * The cache key has no seed or origin, so the profile from the first build for a road id is
     * what every later call for that road on that level receives.
     */
    private static final Map<ServerLevel, ConcurrentHashMap<String, Profile>> PROFILES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private OwnedRoadGradeProfile() {
    }

    static int targetY(WorldGenLevel level, long worldSeed, RoadOrigin origin, RoadAccessPoint access) {
        // Roads without a finite authored id keep the access point's own Y, rounded.
        if (!FiniteAuthoredRoadNetwork.isFiniteRoadId(access.roadId())) {
            return (int) Math.round(access.center().y());
        }
        final ServerLevel serverLevel;
        if (level instanceof ServerLevel directLevel) {
            serverLevel = directLevel;
        } else if (level instanceof WorldGenRegion worldGenRegion) {
            serverLevel = worldGenRegion.getLevel();
        } else {
            return (int) Math.round(access.center().y());
        }
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(serverLevel);
        ConcurrentHashMap<String, Profile> levelProfiles;
        synchronized (PROFILES) {
            levelProfiles = PROFILES.computeIfAbsent(serverLevel, ignored -> new ConcurrentHashMap<>());
        }
        // computeIfAbsent builds each road's profile at most once per level table; if build
        // throws, no entry is stored and the next call tries again.
        Profile profile = levelProfiles.computeIfAbsent(
                access.roadId(),
                roadId -> build(serverLevel, worldSeed, origin, terrain, roadId));
        // The result is the terraced height of the nearest sample, not an interpolation, so it
        // changes in whole blocks along the road.
        return profile.nearestHeight(access.center().x(), access.center().z());
    }

    private static Profile build(
            ServerLevel serverLevel,
            long worldSeed,
            RoadOrigin origin,
            RoadTerrainSampler terrain,
            String roadId
    ) {
        // A finite id with no segments is treated as an error instead of falling back to the
        // access point's Y.
        List<RoadSegment> segments = FiniteAuthoredRoadNetwork.segmentsForRoad(worldSeed, origin, terrain, roadId);
        if (segments.isEmpty()) {
            throw new IllegalStateException("Unknown finite authored road " + roadId);
        }

        ArrayList<Sample> samples = new ArrayList<>();
        RoadPoint start = segments.getFirst().from();
        // The first sample is the road start at distance 0; every later sample is a segment
        // interior or end point, so shared segment endpoints are not sampled twice.
        samples.add(new Sample(start.x(), start.z(), baseSurfaceY(terrain, start.x(), start.z()), 0.0D));
        double travelled = 0.0D;

        for (int index = 0; index < segments.size();) {
            RoadSegment segment = segments.get(index);
            if (segment.passage() == RoadPassage.SURFACE) {
                double length = Math.sqrt(segment.lengthSquaredXZ());
                // At least one step, so even a zero-length segment adds a sample at its end.
                int steps = Math.max(1, (int) Math.ceil(length / SAMPLE_SPACING));
                for (int step = 1; step <= steps; step++) {
                    double t = (double) step / steps;
                    double x = segment.from().x() + (segment.to().x() - segment.from().x()) * t;
                    double z = segment.from().z() + (segment.to().z() - segment.from().z()) * t;
                    // Distance is the cumulative XZ length from the road start, later used for
                    // slope allowances and terrace widths.
                    samples.add(new Sample(x, z, baseSurfaceY(terrain, x, z), travelled + length * t));
                }
                travelled += length;
                index++;
                continue;
            }

            // Consecutive segments with the same non-surface passage are gathered into one run, so
            // a single straight line spans the whole run rather than each segment.
            RoadPassage elevatedPassage = segment.passage();
            int elevatedEnd = index;
            double elevatedLength = 0.0D;
            while (elevatedEnd < segments.size() && segments.get(elevatedEnd).passage() == elevatedPassage) {
                elevatedLength += Math.sqrt(segments.get(elevatedEnd).lengthSquaredXZ());
                elevatedEnd++;
            }

            // The run begins at the last sample already added (terrain at the road start if the
            // road opens with this run, otherwise the end of the previous run) and ends at the
            // terrain height under the run's final point.
            double entryFloor = samples.getLast().height();
            RoadPoint exit = segments.get(elevatedEnd - 1).to();
            double exitFloor = baseSurfaceY(terrain, exit.x(), exit.z());
            double elevatedTravelled = 0.0D;
            for (int elevatedIndex = index; elevatedIndex < elevatedEnd; elevatedIndex++) {
                RoadSegment elevated = segments.get(elevatedIndex);
                double length = Math.sqrt(elevated.lengthSquaredXZ());
                int steps = Math.max(1, (int) Math.ceil(length / SAMPLE_SPACING));
                for (int step = 1; step <= steps; step++) {
                    double t = (double) step / steps;
                    double x = elevated.from().x() + (elevated.to().x() - elevated.from().x()) * t;
                    double z = elevated.from().z() + (elevated.to().z() - elevated.from().z()) * t;
                    double runDistance = elevatedTravelled + length * t;
                    double floor = elevatedHeight(entryFloor, exitFloor, runDistance, elevatedLength);
                    samples.add(new Sample(x, z, floor, travelled + runDistance));
                }
                elevatedTravelled += length;
            }
            travelled += elevatedLength;
            index = elevatedEnd;
        }

        // raw, distances and samples stay index-aligned; Profile relies on this to map a nearest
        // sample to its height.
        double[] raw = samples.stream().mapToDouble(Sample::height).toArray();
        double[] distances = samples.stream().mapToDouble(Sample::distance).toArray();
        double[] smoothed = smoothHeights(raw, distances, MAX_RISE_PER_BLOCK);
        int[] terraced = terraceHeights(smoothed, distances, MINIMUM_TERRACE_RUN);
        return new Profile(List.copyOf(samples), terraced);
    }

    /**
     * Rounded to a whole block, so surface samples start as integers and elevated runs interpolate
     * between integer floors.
     */
    private static int baseSurfaceY(RoadTerrainSampler terrain, double x, double z) {
        return (int) Math.round(terrain.sample(x, z).height());
    }

    /**
     * Single-sample spikes are removed first. Then four forward and backward sweeps clamp each
     * interior value to within maximumSlope times its distance gap from a neighbour, and the first
     * and last values never change. The backward sweep runs last, so values end up bound to their
     * right-hand neighbour: raw 0, 1, 2, 3 with 0.75 gaps and slope 0.42 become 0, 2.37, 2.685, 3.
     */
    static double[] smoothHeights(double[] raw, double[] distances, double maximumSlope) {
        if (raw.length != distances.length || raw.length < 2 || maximumSlope <= 0.0D) {
            throw new IllegalArgumentException("Road grade inputs must be aligned and non-empty");
        }
        double[] result = suppressIsolatedExtrema(raw);
        for (int pass = 0; pass < 4; pass++) {
            for (int index = 1; index < result.length - 1; index++) {
                double allowance = maximumSlope * (distances[index] - distances[index - 1]);
                result[index] = clamp(
                        result[index],
                        result[index - 1] - allowance,
                        result[index - 1] + allowance);
            }
            for (int index = result.length - 2; index > 0; index--) {
                double allowance = maximumSlope * (distances[index + 1] - distances[index]);
                result[index] = clamp(
                        result[index],
                        result[index + 1] - allowance,
                        result[index + 1] + allowance);
            }
        }
        return result;
    }

    /**
     * Linear interpolation by the fraction of the run covered; runDistance may exceed totalLength
     * by 1e-8 to absorb rounding in summed lengths. Example: entry 64, exit 70, run 5 of 10 gives
     * 67.
     */
    static double elevatedHeight(double entryHeight, double exitHeight, double runDistance, double totalLength) {
        if (!Double.isFinite(entryHeight) || !Double.isFinite(exitHeight)
                || !Double.isFinite(runDistance)
                || !Double.isFinite(totalLength)
                || totalLength <= 0.0D
                || runDistance < 0.0D
                || runDistance > totalLength + 0.00000001D) {
            throw new IllegalArgumentException("Elevated road run must be finite and bounded");
        }
        return entryHeight + (exitHeight - entryHeight) * runDistance / totalLength;
    }

    /**
     * Both neighbours are read from the unmodified input, so one pass clamps each interior value
     * between its original neighbours: 0, 5, 0 becomes 0, 0, 0, while a monotonic ramp is
     * unchanged.
     */
    private static double[] suppressIsolatedExtrema(double[] raw) {
        double[] result = raw.clone();
        for (int index = 1; index < raw.length - 1; index++) {
            double minimumNeighbour = Math.min(raw[index - 1], raw[index + 1]);
            double maximumNeighbour = Math.max(raw[index - 1], raw[index + 1]);
            result[index] = clamp(raw[index], minimumNeighbour, maximumNeighbour);
        }
        return result;
    }

    /**
     * Rounds each height, then repeatedly scans interior runs of equal values. A run is set to its
     * neighbours' height when both neighbours share one height that differs from the run, and the
     * run is narrower than minimumRun. Scanning repeats until a pass changes nothing, because a
     * flattened run can merge with its neighbours into a new short run.
     */
    static int[] terraceHeights(double[] heights, double[] distances, double minimumRun) {
        if (heights.length != distances.length || heights.length < 2 || minimumRun <= 0.0D) {
            throw new IllegalArgumentException("Road terrace inputs must be aligned and non-empty");
        }
        // Distances must be strictly increasing, so two samples at the same travelled distance are
        // rejected.
        for (int index = 1; index < distances.length; index++) {
            if (distances[index] <= distances[index - 1]) {
                throw new IllegalArgumentException("Road terrace distances must increase");
            }
        }

        int[] result = new int[heights.length];
        for (int index = 0; index < heights.length; index++) {
            result[index] = (int) Math.round(heights[index]);
        }

        // Flatten runs shorter than minimumRun that sit between two equal neighbouring heights.
        boolean changed;
        do {
            changed = false;
            for (int runStart = 1; runStart < result.length - 1; ) {
                int runEnd = runStart;
                // Runs stop before the last index, so neither endpoint is ever part of a run or
                // changed.
                while (runEnd + 1 < result.length - 1 && result[runEnd + 1] == result[runStart]) {
                    runEnd++;
                }

                int before = result[runStart - 1];
                int after = result[runEnd + 1];
                // Example: 64, 65, 65, 64 at distances 0, 0.75, 1.5, 2.25 give boundaries 0.375
                // and 1.875; the width 1.5 is below 2.0, so both 65s become 64.
                double startBoundary = (distances[runStart - 1] + distances[runStart]) * 0.5D;
                double endBoundary = (distances[runEnd] + distances[runEnd + 1]) * 0.5D;
                if (before == after && result[runStart] != before
                        && endBoundary - startBoundary < minimumRun) {
                    for (int index = runStart; index <= runEnd; index++) {
                        result[index] = before;
                    }
                    changed = true;
                }
                runStart = runEnd + 1;
            }
        } while (changed);

        return result;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private record Sample(double x, double z, double height, double distance) {
    }

    private record Profile(List<Sample> samples, int[] heights) {
        /**
         * Scans every sample; strict < keeps the earliest sample on ties, and the height comes
         * from the same index in the heights array.
         */
        int nearestHeight(double x, double z) {
            int nearest = 0;
            double bestSquared = Double.POSITIVE_INFINITY;
            for (int index = 0; index < samples.size(); index++) {
                Sample sample = samples.get(index);
                double dx = x - sample.x();
                double dz = z - sample.z();
                double squared = dx * dx + dz * dz;
                if (squared < bestSquared) {
                    nearest = index;
                    bestSquared = squared;
                }
            }
            return heights[nearest];
        }
    }
}
