/*
 * Holds a validated, unmodifiable road plan at one revision: interest points plus road attachments
 * keyed by point id. Attachments can be looked up by point or by road, and acceptedSegments
 * concatenates every attachment's segments.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.world.interest.WorldInterestPoint;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

record OwnedRoadPlanSnapshot(
        long revision,
        List<WorldInterestPoint> points,
        Map<ResourceLocation, OwnedRoadAttachment> attachments
) {
    OwnedRoadPlanSnapshot {
        // Rejects a negative revision, null entries, or an attachment filed under a key other than
        // its own pointId.
        if (revision < 0L || points == null || attachments == null
                || points.stream().anyMatch(point -> point == null)
                || attachments.entrySet().stream().anyMatch(entry -> entry.getKey() == null
                || entry.getValue() == null || !entry.getKey().equals(entry.getValue().pointId()))) {
            throw new IllegalArgumentException("Owned road planning snapshot is invalid");
        }
        // The copies are unmodifiable, so later changes to the caller's collections do not reach
        // the snapshot.
        points = List.copyOf(points);
        attachments = Map.copyOf(attachments);
    }

    static OwnedRoadPlanSnapshot empty(List<WorldInterestPoint> points) {
        return new OwnedRoadPlanSnapshot(0L, points, Map.of());
    }

    Optional<OwnedRoadAttachment> attachment(ResourceLocation pointId) {
        return Optional.ofNullable(attachments.get(pointId));
    }

    Optional<OwnedRoadAttachment> attachmentForRoad(String roadId) {
        // Returns the first matching attachment in the map's iteration order, which Map.copyOf
        // leaves unspecified.
        return attachments.values().stream()
                .filter(attachment -> attachment.roadId().equals(roadId))
                .findFirst();
    }

    List<RoadSegment> acceptedSegments() {
        // Attachments follow ascending sequence, and each keeps its own segment order.
        return attachments.values().stream()
                .sorted(Comparator.comparingLong(OwnedRoadAttachment::sequence))
                .flatMap(attachment -> attachment.segments().stream())
                .toList();
    }
}
