/*
 * Computes where the direction dashes of one route segment fall on a map frame, either from world
 * endpoints through a Viewport or from endpoints already projected to screen. Both entry points
 * feed samples, which clips the screen segment against the frame shrunk by an edge clearance, as a
 * rectangle or as the inscribed circle. It then turns the visible part into a range of pixel
 * distances from the target and lists the ordinals whose dashes land in that range. Each sample's
 * progress along the segment is mapped back to world or screen coordinates by linear
 * interpolation. Spacing, phase, minimum lengths and the dash cap all come from
 * RoutePresentationAuthority.journeyMapMetrics().
 */
package com.elneren.megacore.client;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure layout of the direction dashes for one route segment.
 *
 * <p>Dashes are placed at a fixed screen-pixel step measured back from the target, each carrying a stable ordinal
 * so the same dash keeps its identity while the route is redrawn. Only dashes inside the clipped frame, minus the
 * edge clearance, are produced, farthest from the target first.</p>
 */
final class JourneyMapRouteLayout {
    /**
     * Tolerance that treats near-zero lengths as degenerate and keeps dashes lying exactly on a
     * clip boundary inside the visible range.
     */
    private static final double EPSILON = 1.0E-7D;

    /**
     * Selects whether Viewport.clip keeps the segment inside the rectangular frame or inside the
     * largest circle centred in it.
     */
    enum ClipShape { RECTANGLE, CIRCLE }

    private JourneyMapRouteLayout() {
    }

    /** Produces every dash visible inside the viewport, uniformly spaced in screen pixels. */
    static List<Dash> between(double fromX,
                              double fromZ,
                              double toX,
                              double toZ,
                              Viewport viewport) {
        // Screen progress can be reused as world progress below because Viewport maps both axes
        // with one scale and one offset, which keeps ratios along a line.
        double worldDeltaX = toX - fromX;
        double worldDeltaZ = toZ - fromZ;
        double worldDistance = Math.hypot(worldDeltaX, worldDeltaZ);
        double screenFromX = viewport.screenX(fromX);
        double screenFromY = viewport.screenY(fromZ);
        double screenToX = viewport.screenX(toX);
        double screenToY = viewport.screenY(toZ);
        List<Sample> visibleSamples = samples(
                worldDistance,
                screenFromX,
                screenFromY,
                screenToX,
                screenToY,
                viewport);
        List<Dash> visibleDashes = new ArrayList<>();
        for (Sample sample : visibleSamples) {
            double progress = sample.progress();
            // Interpolating in world space gives the dash's world position; e.g. progress 0.32 on
            // a segment from (0, 0) to (100, 50) gives (32, 16).
            visibleDashes.add(new Dash(
                    fromX + worldDeltaX * progress,
                    fromZ + worldDeltaZ * progress,
                    sample.targetOffsetPixels(),
                    sample.stableOrdinal()));
        }
        return List.copyOf(visibleDashes);
    }

    /** Lays out dashes between already projected screen endpoints inside the given frame bounds. */
    static List<ProjectedDash> betweenProjected(double worldDistance,
                                                double screenFromX,
                                                double screenFromY,
                                                double screenToX,
                                                double screenToY,
                                                Rectangle2D.Double frame,
                                                ClipShape shape) {
        // Without frame bounds there is nothing to clip against, so no dashes are produced.
        if (frame == null) {
            return List.of();
        }
        // A viewport centred on world origin at one pixel per block only supplies the frame bounds
        // and the clip shape here; its screenX and screenY are never called, since the endpoints
        // are already in screen space.
        Viewport viewport = new Viewport(0.0D, 0.0D,
                frame.getMinX(), frame.getMinY(), frame.getMaxX(), frame.getMaxY(), 1.0D, shape);
        // worldDistance only feeds the minimum-route-length check in samples; spacing itself is
        // measured in screen pixels.
        List<Sample> samples = samples(
                worldDistance, screenFromX, screenFromY, screenToX, screenToY, viewport);
        double deltaX = screenToX - screenFromX;
        double deltaY = screenToY - screenFromY;
        List<ProjectedDash> projected = new ArrayList<>(samples.size());
        // Ordinals are dropped here, so projected dashes carry only a position and their distance
        // from the target.
        for (Sample sample : samples) {
            projected.add(new ProjectedDash(
                    screenFromX + deltaX * sample.progress(),
                    screenFromY + deltaY * sample.progress(),
                    sample.targetOffsetPixels()));
        }
        return List.copyOf(projected);
    }

    /**
     * Returns samples ordered farthest from the target first. The list is empty when any input is
     * non-finite, the route is shorter than the minimum world distance, the viewport is unusable,
     * nothing survives clipping, or the visible part is shorter than the minimum visible pixels.
     */
    private static List<Sample> samples(
            double worldDistance,
            double screenFromX,
            double screenFromY,
            double screenToX,
            double screenToY,
            Viewport viewport) {
        RoutePresentationAuthority.JourneyMapMetrics metrics =
                RoutePresentationAuthority.journeyMapMetrics();
        if (!Double.isFinite(worldDistance)
                || worldDistance < metrics.minimumRouteDistanceBlocks()
                || !Double.isFinite(screenFromX)
                || !Double.isFinite(screenFromY)
                || !Double.isFinite(screenToX)
                || !Double.isFinite(screenToY)
                || !viewport.isUsable()) {
            return List.of();
        }
        // Clip progress runs from 0 at the source end to 1 at the target end; null means the
        // segment misses the shrunk frame.
        Clip clip = viewport.clip(
                screenFromX,
                screenFromY,
                screenToX,
                screenToY,
                metrics.edgeClearancePixels());
        if (clip == null) {
            return List.of();
        }
        double fullScreenDistance = Math.hypot(
                screenToX - screenFromX,
                screenToY - screenFromY);
        double visibleScreenDistance = fullScreenDistance
                * (clip.endProgress() - clip.startProgress());
        // Rejecting a near-zero screen length also guards the division by fullScreenDistance when
        // progress is computed below.
        if (!Double.isFinite(fullScreenDistance)
                || fullScreenDistance <= EPSILON
                || !Double.isFinite(visibleScreenDistance)
                || visibleScreenDistance < metrics.minimumVisibleRoutePixels()) {
            return List.of();
        }

        // Offsets are pixel distances back from the target, so the clip end gives the smallest
        // visible offset and the clip start the largest. A 100 px segment clipped to [0.2, 1.0]
        // has visible offsets 0 to 80.
        double minimumTargetOffset =
                fullScreenDistance * (1.0D - clip.endProgress());
        double maximumTargetOffset =
                fullScreenDistance * (1.0D - clip.startProgress());
        // The clearance is also kept off the source end only when that end is itself visible, so
        // no dash sits right on the route's start; a clipped start is already inset by the shrunk
        // frame.
        if (clip.startProgress() <= EPSILON) {
            maximumTargetOffset -= metrics.edgeClearancePixels();
        }
        // Dash n sits at phase + n * step pixels from the target, so these bounds are the ordinals
        // whose offsets fall inside the visible range. They are widened by EPSILON to include
        // exact boundary hits, and negative ordinals are excluded. With, say, phase 4 and step 16
        // over offsets 0 to 80, first is ceil(-0.25) = 0 and last is floor(4.75) = 4.
        long firstVisibleOrdinal = Math.max(0L, (long) Math.ceil(
                (minimumTargetOffset - metrics.dashPhasePixels() - EPSILON)
                        / metrics.dashStepPixels()));
        long lastVisibleOrdinal = (long) Math.floor(
                (maximumTargetOffset - metrics.dashPhasePixels() + EPSILON)
                        / metrics.dashStepPixels());
        if (lastVisibleOrdinal < firstVisibleOrdinal) {
            return List.of();
        }

        // Counting down from the largest ordinal means that when maximumVisibleDashes cuts the
        // loop short, the dashes nearest the target are the ones left out.
        List<Sample> farthestFirst = new ArrayList<>();
        for (long ordinal = lastVisibleOrdinal;
             ordinal >= firstVisibleOrdinal
                     && farthestFirst.size() < metrics.maximumVisibleDashes();
             ordinal--) {
            // Offsets are anchored to the target rather than the source, so an ordinal keeps the
            // same pixel distance from the target as the source moves. In the example above,
            // ordinal 4 lands at offset 68 and progress 1 - 68/100 = 0.32.
            double targetOffset =
                    metrics.dashPhasePixels() + ordinal * metrics.dashStepPixels();
            double progress = 1.0D - targetOffset / fullScreenDistance;
            farthestFirst.add(new Sample(progress, targetOffset, ordinal));
        }
        return List.copyOf(farthestFirst);
    }

    /**
     * Builds a per-dash key by appending the ordinal to the route id, e.g. id q7 and ordinal 3
     * give q7:3; a null or blank id is rejected.
     */
    static String logicalDashId(String logicalRouteId, Dash dash) {
        if (logicalRouteId == null || logicalRouteId.isBlank()) {
            throw new IllegalArgumentException("Route dash identity requires a quest id");
        }
        return logicalRouteId + ':' + dash.stableOrdinal();
    }

    /** Presentation-only adapter around the core's single direction convention. */
    static int rotationDegrees(double fromX, double fromZ, double toX, double toZ) {
        // Only the deltas are passed on, so the result depends on the direction alone, not on
        // where the segment sits.
        return RoutePresentationAuthority.journeyMapDirectionDegrees(toX - fromX, toZ - fromZ);
    }

    /**
     * Screen mapping for one centered frame, clipped either as a rectangle or as the largest circle fitting inside
     * the bounds, each reduced by the requested edge clearance.
     */
    record Viewport(double centerWorldX, double centerWorldZ, double minScreenX, double minScreenY,
                    double maxScreenX, double maxScreenY, double pixelsPerBlock,
                    ClipShape clipShape) {
        /**
         * Every field must be finite, the bounds must have positive width and height, the scale
         * must be positive and a clip shape must be set; samples returns no dashes otherwise.
         */
        boolean isUsable() {
            return Double.isFinite(centerWorldX)
                    && Double.isFinite(centerWorldZ)
                    && Double.isFinite(minScreenX)
                    && Double.isFinite(minScreenY)
                    && Double.isFinite(maxScreenX)
                    && Double.isFinite(maxScreenY)
                    && Double.isFinite(pixelsPerBlock)
                    && maxScreenX > minScreenX
                    && maxScreenY > minScreenY
                    && pixelsPerBlock > 0.0D
                    && clipShape != null;
        }

        /**
         * The frame centre shows centerWorldX, and each block away moves pixelsPerBlock pixels;
         * e.g. bounds 0..200, centre world X 50 and scale 2 map world X 60 to 100 + 10 * 2 = 120.
         */
        double screenX(double targetWorldX) {
            return (minScreenX + maxScreenX) * 0.5D
                    + (targetWorldX - centerWorldX) * pixelsPerBlock;
        }

        /**
         * World Z maps to screen Y with the same scale and no axis flip.
         */
        double screenY(double targetWorldZ) {
            return (minScreenY + maxScreenY) * 0.5D
                    + (targetWorldZ - centerWorldZ) * pixelsPerBlock;
        }

        /**
         * Returns the part of the segment that lies inside the frame shrunk by the clearance, as
         * progress from start to end, or null when no part does.
         */
        Clip clip(double segmentStartX,
                  double segmentStartY,
                  double segmentEndX,
                  double segmentEndY,
                  double edgeClearancePixels) {
            return switch (clipShape) {
                case RECTANGLE -> clipRectangle(
                        segmentStartX, segmentStartY,
                        segmentEndX, segmentEndY, edgeClearancePixels);
                case CIRCLE -> clipCircle(
                        segmentStartX, segmentStartY,
                        segmentEndX, segmentEndY, edgeClearancePixels);
            };
        }

        private Clip clipRectangle(double segmentStartX,
                                   double segmentStartY,
                                   double segmentEndX,
                                   double segmentEndY,
                                   double edgeClearancePixels) {
            // The rectangle is shrunk by the clearance on every side, so a frame narrower or
            // shorter than twice the clearance leaves nothing visible.
            double safeMinimumX = minScreenX + edgeClearancePixels;
            double safeMinimumY = minScreenY + edgeClearancePixels;
            double safeMaximumX = maxScreenX - edgeClearancePixels;
            double safeMaximumY = maxScreenY - edgeClearancePixels;
            if (safeMaximumX <= safeMinimumX || safeMaximumY <= safeMinimumY) {
                return null;
            }
            double dx = segmentEndX - segmentStartX;
            double dy = segmentEndY - segmentStartY;
            // Holds the parametric interval [t0, t1], which the four half-plane tests below narrow
            // in place; the && chain stops at the first test that empties it. For example, x from
            // -50 to 150 against safe x 0..100 narrows it to [0.25, 0.75].
            double[] interval = new double[] { 0.0D, 1.0D };
            if (clipBoundary(-dx, segmentStartX - safeMinimumX, interval)
                    && clipBoundary(dx, safeMaximumX - segmentStartX, interval)
                    && clipBoundary(-dy, segmentStartY - safeMinimumY, interval)
                    && clipBoundary(dy, safeMaximumY - segmentStartY, interval)) {
                return new Clip(interval[0], interval[1]);
            }
            return null;
        }

        private Clip clipCircle(double segmentStartX,
                                double segmentStartY,
                                double segmentEndX,
                                double segmentEndY,
                                double edgeClearancePixels) {
            double centerX = (minScreenX + maxScreenX) * 0.5D;
            double centerY = (minScreenY + maxScreenY) * 0.5D;
            // Radius of the largest circle inside the frame, less the clearance; e.g. a 200 by 120
            // frame with clearance 10 gives 50.
            double radius = Math.min(maxScreenX - minScreenX, maxScreenY - minScreenY) * 0.5D
                    - edgeClearancePixels;
            if (radius <= 0.0D) {
                return null;
            }
            double dx = segmentEndX - segmentStartX;
            double dy = segmentEndY - segmentStartY;
            double fromDx = segmentStartX - centerX;
            double fromDy = segmentStartY - centerY;
            // Solving |start + t * d - centre|^2 = radius^2 for t gives a t^2 + b t + c = 0; a
            // zero-length segment has no direction and is rejected.
            double quadraticA = dx * dx + dy * dy;
            if (quadraticA <= EPSILON) {
                return null;
            }
            double quadraticB = 2.0D * (fromDx * dx + fromDy * dy);
            double quadraticC = fromDx * fromDx + fromDy * fromDy - radius * radius;
            double discriminant = quadraticB * quadraticB - 4.0D * quadraticA * quadraticC;
            // A negative discriminant means the line through the segment never meets the circle.
            if (discriminant < 0.0D) {
                return null;
            }
            double root = Math.sqrt(Math.max(0.0D, discriminant));
            double first = (-quadraticB - root) / (2.0D * quadraticA);
            double second = (-quadraticB + root) / (2.0D * quadraticA);
            // Roots are clamped to the segment's own [0, 1]. If both lie beyond one end, e.g. 1.5
            // and 2.0, the clamped maximum 1 falls below the minimum 1.5 and null is returned.
            double minimumProgress = Math.max(0.0D, Math.min(first, second));
            double maximumProgress = Math.min(1.0D, Math.max(first, second));
            return maximumProgress + EPSILON < minimumProgress
                    ? null
                    : new Clip(minimumProgress, maximumProgress);
        }

        /**
         * This is one Liang–Barsky boundary test, where the numerator is non-negative when the
         * start is on the inner side of that boundary. Movement parallel to the boundary is kept
         * only if the start is already inside. Otherwise a negative denominator marks an entry
         * that can raise the lower bound, and a positive one marks an exit that can lower the
         * upper bound; the test fails when the bounds would cross.
         */
        private static boolean clipBoundary(double denominator,
                                            double numerator,
                                            double[] interval) {
            if (Math.abs(denominator) <= EPSILON) {
                return numerator >= 0.0D;
            }
            double candidate = numerator / denominator;
            if (denominator < 0.0D) {
                if (candidate > interval[1]) {
                    return false;
                }
                interval[0] = Math.max(interval[0], candidate);
            } else {
                if (candidate < interval[0]) {
                    return false;
                }
                interval[1] = Math.min(interval[1], candidate);
            }
            return true;
        }
    }

    /**
     * Visible sub-range of a segment as progress fractions, 0 at the source and 1 at the target.
     */
    private record Clip(double startProgress, double endProgress) {
    }

    private record Sample(double progress, double targetOffsetPixels, long stableOrdinal) {
    }

    /**
     * screenOffsetPixels carries the sample's distance from the target in pixels.
     */
    record ProjectedDash(double x, double y, double screenOffsetPixels) {
    }

    /** World position of one dash, its screen distance from the target and its stable ordinal. */
    record Dash(double x, double z, double targetOffsetPixels, long stableOrdinal) {
    }
}
