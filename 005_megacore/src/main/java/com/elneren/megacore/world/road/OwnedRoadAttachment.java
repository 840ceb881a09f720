/*
 * Holds one interest point's road link to a parent road: its segments, whether it has been
 * materialized, and which chunks have already been built, with NBT encoding and decoding. The
 * compact constructor validates every field and caps the segment and chunk counts, so decoded data
 * that breaks a rule throws instead of loading. Updates return new copies. The fingerprint ties
 * the attachment to the point's id, definition, dimension and positions, so matches fails once any
 * of these change.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.world.interest.WorldInterestPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

record OwnedRoadAttachment(ResourceLocation pointId, String pointFingerprint, long sequence,
        String roadId, String parentRoadId, double parentNetworkDistance,
        RoadAccessPoint selectedAccess, List<RoadSegment> segments, boolean materialized,
        Set<Long> completedChunks) {
    /**
     * Caps are enforced in the constructor; segments are also checked before the decode loop.
     */
    static final int MAXIMUM_PERSISTED_SEGMENTS = 512;
    static final int MAXIMUM_PERSISTED_CHUNKS = 4096;
    OwnedRoadAttachment {
        // Rules: sequence at least 1, non-blank ids and fingerprint, finite non-negative parent
        // distance, selected access on the parent road, no null chunks, and every segment carrying
        // this roadId.
        if (pointId == null || pointFingerprint == null || pointFingerprint.isBlank() || sequence < 1L
                || roadId == null || roadId.isBlank() || parentRoadId == null || parentRoadId.isBlank()
                || !Double.isFinite(parentNetworkDistance) || parentNetworkDistance < 0D || selectedAccess == null
                || !parentRoadId.equals(selectedAccess.roadId()) || segments == null
                || segments.size() > MAXIMUM_PERSISTED_SEGMENTS || completedChunks == null
                || completedChunks.size()
                > MAXIMUM_PERSISTED_CHUNKS
                || completedChunks.stream().anyMatch(Objects::isNull)
                || segments.stream().anyMatch(segment -> segment == null
                || !roadId.equals(segment.roadId())))
            throw new IllegalArgumentException("Owned road attachment is invalid or unbounded");
        // Immutable copies are made only after validation.
        segments = List.copyOf(segments);
        completedChunks = Set.copyOf(completedChunks);
    }

    OwnedRoadAttachment(ResourceLocation pointId, String pointFingerprint, long sequence,
            String roadId, String parentRoadId, double parentNetworkDistance,
            RoadAccessPoint selectedAccess, List<RoadSegment> segments) {
        // This shorter form starts as materialized with no completed chunks.
        this(pointId, pointFingerprint, sequence, roadId, parentRoadId, parentNetworkDistance,
                selectedAccess, segments, true, Set.of());
    }

    OwnedRoadAttachment withCompletedChunk(long chunk) {
        // With 4096 chunks already stored, adding a new one makes 4097 and the constructor throws.
        return completedChunks.contains(chunk) ? this : new OwnedRoadAttachment(pointId,
                pointFingerprint, sequence, roadId, parentRoadId, parentNetworkDistance,
                selectedAccess, segments, materialized, copyWith(completedChunks, chunk));
    }

    OwnedRoadAttachment markMaterialized() {
        return materialized ? this : new OwnedRoadAttachment(pointId, pointFingerprint, sequence,
                roadId, parentRoadId, parentNetworkDistance, selectedAccess, segments, true,
                completedChunks);
    }
    boolean matches(WorldInterestPoint point) {
        // Also requires the stored roadId to equal the id the network derives for the point now.
        return point != null && pointId.equals(point.id()) && pointFingerprint.equals(fingerprint(point))
                && roadId.equals(OwnedRoadNetwork.interestPointRoadId(point));
    }

    static String fingerprint(WorldInterestPoint point) {
        // A point without an approach can't be fingerprinted, so both fingerprint and matches
        // throw for it rather than returning false.
        if (point == null || point.approach() == null)
            throw new IllegalArgumentException("Road attachment point requires an approach anchor");
        return point.id() + "|" + point.definitionId() + "|" + point.dimension() + "|"
                + point.anchor().asLong() + "|" + point.approach().asLong() + "|"
                + (point.arrival() == null ? "-" : point.arrival().asLong());
    }

    CompoundTag encode() {
        CompoundTag tag = new CompoundTag();
        tag.putString("point_id", pointId.toString());
        tag.putString("point_fingerprint", pointFingerprint);
        tag.putLong("sequence", sequence);
        tag.putString("road_id", roadId);
        tag.putString("parent_road_id", parentRoadId);
        tag.putDouble("parent_network_distance", parentNetworkDistance);
        tag.putBoolean("materialized", materialized);
        // Sorted so the same set always writes the same array.
        tag.putLongArray("completed_chunks", completedChunks.stream().sorted().mapToLong(Long::longValue)
                .toArray());
        tag.put("selected_access", encodeAccess(selectedAccess));
        ListTag encodedSegments = new ListTag();
        for (RoadSegment segment : segments) {
            CompoundTag encoded = new CompoundTag();
            encoded.putString("tier", segment.tier());
            encoded.putInt("ordinal", segment.ordinal());
            encodePoint(encoded, "from", segment.from());
            encodePoint(encoded, "to", segment.to());
            encoded.putDouble("half_width", segment.halfWidth());
            encoded.putString("passage", segment.passage().name());
            encodedSegments.add(encoded);
        }
        tag.put("segments", encodedSegments);
        return tag;
    }

    /**
     * Field rules are left to the constructor, so bad stored values, such as a sequence below 1 or
     * blank ids, throw here.
     */
    static OwnedRoadAttachment decode(CompoundTag tag) {
        ResourceLocation pointId = ResourceLocation.parse(tag.getString("point_id"));
        String roadId = tag.getString("road_id");
        ListTag encodedSegments = tag.getList("segments", Tag.TAG_COMPOUND);
        // Checked before the loop so an oversized list is never expanded.
        if (encodedSegments.size() > MAXIMUM_PERSISTED_SEGMENTS)
            throw new IllegalArgumentException("Persisted road attachment exceeds segment limit");
        ArrayList<RoadSegment> segments = new ArrayList<>();
        for (int index = 0; index < encodedSegments.size(); index++) {
            CompoundTag encoded = encodedSegments.getCompound(index);
            // Each segment takes the attachment's roadId, so the constructor's roadId check always
            // passes for decoded segments; an unknown passage name makes valueOf throw.
            segments.add(new RoadSegment(roadId, encoded.getString("tier"), encoded.getInt("ordinal"),
                    decodePoint(encoded, "from"), decodePoint(encoded, "to"),
                    encoded.getDouble("half_width"), RoadPassage.valueOf(encoded.getString("passage"))));
        }
        return new OwnedRoadAttachment(pointId, tag.getString("point_fingerprint"), tag.getLong("sequence"),
                roadId, tag.getString("parent_road_id"), tag.getDouble("parent_network_distance"),
                decodeAccess(tag.getCompound("selected_access")), segments, tag.getBoolean("materialized"),
                Arrays.stream(tag.getLongArray("completed_chunks")).boxed()
                        .collect(Collectors.toUnmodifiableSet()));
    }

    private static Set<Long> copyWith(Set<Long> values, long appended) {
        // The mutable set is acceptable because the constructor copies it.
        HashSet<Long> copied = new HashSet<>(values); copied.add(appended); return copied;
    }

    private static CompoundTag encodeAccess(RoadAccessPoint access) {
        CompoundTag tag = new CompoundTag();
        tag.putString("road_id", access.roadId());
        tag.putString("tier", access.tier());
        encodePoint(tag, "center", access.center());
        tag.putDouble("tangent_x", access.tangentX());
        tag.putDouble("tangent_z", access.tangentZ());
        tag.putDouble("right_x", access.rightX());
        tag.putDouble("right_z", access.rightZ());
        tag.putDouble("half_width", access.halfWidth());
        tag.putDouble("distance", access.distance());
        tag.putString("passage", access.passage().name());
        return tag;
    }

    private static RoadAccessPoint decodeAccess(CompoundTag tag) {
        return new RoadAccessPoint(tag.getString("road_id"), tag.getString("tier"),
                decodePoint(tag, "center"), tag.getDouble("tangent_x"), tag.getDouble("tangent_z"),
                tag.getDouble("right_x"), tag.getDouble("right_z"), tag.getDouble("half_width"),
                tag.getDouble("distance"), RoadPassage.valueOf(tag.getString("passage")));
    }

    /**
     * Writes the keys prefix_x, prefix_y and prefix_z; decodePoint reads the same names.
     */
    private static void encodePoint(CompoundTag tag, String prefix, RoadPoint point) {
        tag.putDouble(prefix + "_x", point.x());
        tag.putDouble(prefix + "_y", point.y());
        tag.putDouble(prefix + "_z", point.z());
    }

    private static RoadPoint decodePoint(CompoundTag tag, String prefix) {
        return new RoadPoint(tag.getDouble(prefix + "_x"), tag.getDouble(prefix + "_y"),
                tag.getDouble(prefix + "_z"));
    }
}
