/*
 * Connects persisted road attachment data with the overworld interest point registry. Snapshots
 * replay stored attachments in sequence order and accept one only if its point still matches and
 * its parent is an ambient road or an earlier accepted, materialized attachment with geometry.
 * stage checks the data revision and that the chosen access lies on an existing parent before
 * handing off to the data store. markMaterialized, recordCompletedChunk and invalidateMismatch
 * update the stored data.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.world.interest.WorldInterestPoint;
import com.elneren.megacore.world.interest.WorldInterestPointRegistry;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.RandomState;

final class OwnedRoadAttachmentAuthority {
    private OwnedRoadAttachmentAuthority() {}
    /**
     * Planning view: only materialized attachments are accepted.
     */
    static OwnedRoadPlanSnapshot snapshot(MinecraftServer server) {
        OwnedRoadAttachmentData data = OwnedRoadAttachmentData.get(server);
        List<WorldInterestPoint> points = WorldInterestPointRegistry.overworldPoints(server);
        return closedSnapshot(data.revision(), points, data.attachments(), true);
    }

    /**
     * Construction view: staged attachments that are not yet materialized are also accepted, so
     * they can be built.
     */
    static OwnedRoadPlanSnapshot materializationSnapshot(MinecraftServer server) {
        OwnedRoadAttachmentData data = OwnedRoadAttachmentData.get(server);
        List<WorldInterestPoint> points = WorldInterestPointRegistry.overworldPoints(server);
        return closedSnapshot(data.revision(), points, data.attachments(), false);
    }

    static OwnedRoadPlanSnapshot closedSnapshot(long revision, List<WorldInterestPoint> points,
            List<OwnedRoadAttachment> attachments) {
        return closedSnapshot(revision, points, attachments, true);
    }

    static OwnedRoadPlanSnapshot constructionSnapshot(long revision, List<WorldInterestPoint> points,
            List<OwnedRoadAttachment> attachments) {
        return closedSnapshot(revision, points, attachments, false);
    }

    private static OwnedRoadPlanSnapshot closedSnapshot(long revision, List<WorldInterestPoint> points,
            List<OwnedRoadAttachment> attachments, boolean materializedOnly) {
        Map<ResourceLocation, WorldInterestPoint> current = points.stream()
                .collect(Collectors.toMap(WorldInterestPoint::id, interest -> interest));
        LinkedHashMap<ResourceLocation, OwnedRoadAttachment> accepted = new LinkedHashMap<>();
        Set<String> connectedRoadIds = new HashSet<>();
        Map<String, List<RoadSegment>> connectedGeometry = new LinkedHashMap<>();
        // Walk attachments in sequence order and accept one only if its point still
        // matches and its parent road was already accepted before it.
        for (OwnedRoadAttachment attachment : attachments.stream()
                .sorted(Comparator.comparingLong(OwnedRoadAttachment::sequence)).toList()) {
            WorldInterestPoint point = current.get(attachment.pointId());
            // Ambient roads are always valid parents.
            boolean ambientParent = OwnedRoadNetwork.isAmbientRoadId(attachment.parentRoadId());
            boolean parentAlreadyConnected = ambientParent || connectedRoadIds.contains(attachment.parentRoadId());
            // A non-ambient parent also needs the selected access to lie on that parent's accepted
            // segments.
            boolean accessOnParent = ambientParent || OwnedRoadNetwork.accessBelongsToRoad(
                    attachment.selectedAccess(), connectedGeometry.getOrDefault(
                            attachment.parentRoadId(), List.of()));
            if (point == null || !attachment.matches(point)
                    || (materializedOnly && !attachment.materialized())
                    || !parentAlreadyConnected
                    || !accessOnParent) continue;
            // Keyed by point id; a later attachment for the same point replaces the earlier one
            // but keeps its first insertion position.
            accepted.put(attachment.pointId(), attachment);
            // Only materialized attachments with geometry can serve as parents.
            if (attachment.materialized() && !attachment.segments().isEmpty()) {
                connectedRoadIds.add(attachment.roadId());
                connectedGeometry.put(attachment.roadId(), attachment.segments());
            }
        }
        return new OwnedRoadPlanSnapshot(revision, points, accepted);
    }

    static OwnedRoadAttachment stage(ServerLevel level, WorldInterestPoint point, long expectedRevision,
            OwnedRoadNetwork.InterestPointConnection connection) {
        OwnedRoadAttachmentData data = OwnedRoadAttachmentData.get(level.getServer());
        // Rejects a stage made from a plan built against an older revision of the data.
        if (data.revision() != expectedRevision) throw new IllegalStateException(
                "Owned-road attachment revision drift: expected " + expectedRevision + " but was "
                        + data.revision());
        OwnedRoadPlanSnapshot current = snapshot(level.getServer());
        // A null access gives an empty parent id, and ambientParentContains returns false for it.
        String parentRoadId = connection.selectedAccess() == null ? "" : connection.selectedAccess().roadId();
        boolean parentExists = ambientParentContains(level, parentRoadId, connection.selectedAccess())
                || current.attachmentForRoad(parentRoadId)
                        .filter(parent -> OwnedRoadNetwork.accessBelongsToRoad(
                                connection.selectedAccess(), parent.segments()))
                        .isPresent();
        if (!parentExists) throw new IllegalArgumentException(
                "Owned-road attachment parent is not in the accepted physical tree: " + parentRoadId);
        return data.stage(point, connection);
    }

    private static boolean ambientParentContains(ServerLevel level, String parentRoadId, RoadAccessPoint selectedAccess) {
        if (!OwnedRoadNetwork.isAmbientRoadId(parentRoadId) || selectedAccess == null) return false;
        // Ambient parent geometry is regenerated from the level seed and terrain.
        RandomState randomState = level.getChunkSource().randomState();
        // Rebuilds the parent's segments on every call and checks the access against them.
        return OwnedRoadNetwork.accessBelongsToRoad(selectedAccess, OwnedRoadNetwork.segmentsForRoad(level.getSeed(),
                OwnedRoadOriginResolver.resolve(randomState), OwnedRoadTerrain.forLevel(level),
                parentRoadId));
    }
    static OwnedRoadAttachment recordCompletedChunk(MinecraftServer server, ResourceLocation pointId, long chunkPosition) {
        return OwnedRoadAttachmentData.get(server).recordCompletedChunk(pointId, chunkPosition);
    }

    static Optional<OwnedRoadAttachment> markMaterialized(MinecraftServer server, ResourceLocation pointId,
            Set<Long> expectedChunks) {
        OwnedRoadAttachmentData data = OwnedRoadAttachmentData.get(server);
        // Uses the first stored attachment for the point; if there is none,
        // hasCompleteMaterialization returns false.
        OwnedRoadAttachment attachment = data.attachments().stream()
                .filter(candidate -> candidate.pointId().equals(pointId)).findFirst().orElse(null);
        // An empty chunk scope only counts as complete when the attachment has no geometry.
        return !hasCompleteMaterialization(attachment, expectedChunks) ? Optional.empty()
                : Optional.of(data.markMaterialized(pointId));
    }

    static boolean hasCompleteMaterialization(OwnedRoadAttachment attachment, Set<Long> expectedChunks) {
        // Examples: segments with an empty expected set gives false; no segments with an empty set
        // gives true; a null set gives false.
        return attachment != null && expectedChunks != null
                && (!expectedChunks.isEmpty() || attachment.segments().isEmpty())
                && attachment.completedChunks().containsAll(expectedChunks);
    }
    static List<OwnedRoadAttachment> invalidateMismatch(MinecraftServer server, WorldInterestPoint point) {
        OwnedRoadAttachmentData data = OwnedRoadAttachmentData.get(server);
        OwnedRoadAttachment attachment = data.attachments().stream()
                .filter(candidate -> candidate.pointId().equals(point.id())).findFirst().orElse(null);
        // An absent or still-matching attachment leaves the data unchanged and returns an empty
        // list; otherwise removeCascade's result is returned.
        return attachment != null && !attachment.matches(point)
                ? data.removeCascade(point.id())
                : List.of();
    }
}
