/*
 * Re-heights a road's segment centres to a smoothed persisted height profile and keeps
 * intersection spans attached to those centres. adjust collects each segment's middle position and
 * passes them with the persisted Y values to RoadWeaverHeightProfilePolicy.sanitize. It then
 * rebuilds the segments and spans from the result. rebindSnappedSpans does the same span
 * re-attachment for segments that some other step has already moved. Spans find their segments by
 * the packed long of a centre position, so an endpoint only moves when it sits exactly on an
 * original centre.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.shiroha233.roadweaver.core.model.RoadSegmentPlacement;
import net.shiroha233.roadweaver.core.model.RoadSpan;

/** Applies a persisted RoadWeaver height profile to segments and intersection spans together. */
public final class RoadWeaverHeightProfileAdapter {
    private RoadWeaverHeightProfileAdapter() {}

    /**
     * Returns the segments with only their middle Y replaced, spans whose matching endpoints
     * follow those new middles, and the sanitized profile. The profile in the result is empty
     * whenever nothing was adjusted, so callers can tell the two cases apart.
     */
    public static Adjusted adjust(List<RoadSegmentPlacement> segments, List<RoadSpan> spans,
            List<Integer> targetY, int maximumStep) {
        // With no segments there is no profile to apply, but the spans are still returned as an
        // immutable copy.
        if (segments == null || segments.isEmpty()) {
            return new Adjusted(List.of(), copySpans(spans), List.of());
        }
        List<BlockPos> centers = new ArrayList<>(segments.size());
        for (int index = 0; index < segments.size(); index++) {
            RoadSegmentPlacement segment = segments.get(index);
            if (segment == null || segment.middlePos() == null) {
                throw new IllegalArgumentException("RoadWeaver segment " + index + " is incomplete");
            }
            centers.add(segment.middlePos());
        }
        // A persisted profile of the wrong length, for example, makes sanitize return an empty
        // list, and the segments are then returned unchanged below.
        List<Integer> adjustedTargetY =
                RoadWeaverHeightProfilePolicy.sanitize(targetY, centers, maximumStep);
        if (adjustedTargetY.isEmpty()) {
            return new Adjusted(List.copyOf(segments), copySpans(spans), List.of());
        }
        List<RoadSegmentPlacement> adjustedSegments = new ArrayList<>(segments.size());
        // Keyed by BlockPos.asLong of the original middle; if two segments share a middle, the
        // later segment's adjusted position wins.
        Map<Long, BlockPos> adjustedByOriginalPosition = new HashMap<>();
        for (int index = 0; index < segments.size(); index++) {
            RoadSegmentPlacement original = segments.get(index);
            BlockPos originalMiddle = original.middlePos();
            // X and Z stay fixed and only Y comes from the sanitized profile at the same index;
            // the segment's other positions are passed through as they are.
            BlockPos adjustedMiddle = new BlockPos(originalMiddle.getX(),
                    adjustedTargetY.get(index), originalMiddle.getZ());
            adjustedByOriginalPosition.put(originalMiddle.asLong(), adjustedMiddle);
            adjustedSegments.add(new RoadSegmentPlacement(adjustedMiddle, original.positions()));
        }
        List<RoadSpan> adjustedSpans = new ArrayList<>(spans == null ? 0 : spans.size());
        if (spans != null) {
            for (RoadSpan span : spans) {
                if (span == null || span.start() == null || span.end() == null
                        || span.type() == null) {
                    throw new IllegalArgumentException("RoadWeaver span is incomplete");
                }
                // Each endpoint is looked up on its own, so a span from a segment centre to some
                // other point moves only the end that lies on the centre.
                BlockPos adjustedStart = adjustedByOriginalPosition.getOrDefault(
                        span.start().asLong(), span.start());
                BlockPos adjustedEnd = adjustedByOriginalPosition.getOrDefault(
                        span.end().asLong(), span.end());
                adjustedSpans.add(new RoadSpan(adjustedStart, adjustedEnd, span.type()));
            }
        }
        return new Adjusted(List.copyOf(adjustedSegments), List.copyOf(adjustedSpans),
                adjustedTargetY);
    }

    /**
     * Moves span endpoints from the original segment centres to the matching snapped segment centres.
     * Spans are immutable records, so new instances are returned.
     */
    public static List<RoadSpan> rebindSnappedSpans(List<RoadSegmentPlacement> originalSegments,
            List<RoadSegmentPlacement> snappedSegments, List<RoadSpan> originalSpans) {
        // With no spans there is nothing to rebind, so this returns before the segment lists are
        // checked at all.
        if (originalSpans == null || originalSpans.isEmpty()) {
            return List.of();
        }
        // Original and snapped segments are paired by index, so both lists must have the same
        // length.
        if (originalSegments == null || snappedSegments == null
                || originalSegments.size() != snappedSegments.size()) {
            throw new IllegalArgumentException(
                    "RoadWeaver snapped-span rebinding requires equal segment ownership");
        }
        Map<Long, Integer> originalIndex = new HashMap<>();
        for (int index = 0; index < originalSegments.size(); index++) {
            RoadSegmentPlacement original = originalSegments.get(index);
            RoadSegmentPlacement snapped = snappedSegments.get(index);
            if (original == null || original.middlePos() == null
                    || snapped == null || snapped.middlePos() == null) {
                throw new IllegalArgumentException("RoadWeaver snapped segment is incomplete");
            }
            // Stores the index so the snapped centre can be found at the same position; a repeated
            // original centre keeps the last index.
            originalIndex.put(original.middlePos().asLong(), index);
        }
        List<RoadSpan> rebound = new ArrayList<>(originalSpans.size());
        for (RoadSpan span : originalSpans) {
            if (span == null || span.start() == null || span.end() == null
                    || span.type() == null) {
                throw new IllegalArgumentException("RoadWeaver snapped span is incomplete");
            }
            // Both endpoints must hit an original centre. If only one does, the whole span is kept
            // as it was, unlike adjust, which moves each end separately.
            Integer startIndex = originalIndex.get(span.start().asLong());
            Integer endIndex = originalIndex.get(span.end().asLong());
            if (startIndex == null || endIndex == null) {
                // Spans not anchored on these segments are kept unchanged.
                rebound.add(span);
                continue;
            }
            rebound.add(new RoadSpan(snappedSegments.get(startIndex).middlePos(),
                    snappedSegments.get(endIndex).middlePos(), span.type()));
        }
        return List.copyOf(rebound);
    }

    /**
     * A null span list becomes an empty list, so results never carry null lists.
     */
    private static List<RoadSpan> copySpans(List<RoadSpan> spans) {
        return spans == null ? List.of() : List.copyOf(spans);
    }

    /**
     * Result of adjust: targetY is empty when the segments were left unadjusted, and otherwise
     * holds one height per segment.
     */
    public record Adjusted(
            List<RoadSegmentPlacement> segments,
            List<RoadSpan> spans,
            List<Integer> targetY
    ) {}
}
