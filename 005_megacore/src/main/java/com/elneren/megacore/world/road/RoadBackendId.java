package com.elneren.megacore.world.road;

/**
 * Identifies a road backend by its mod id and version.
 */
public record RoadBackendId(String modId, String version) {
    public RoadBackendId {
        if (modId == null || modId.isBlank()) throw new IllegalArgumentException("Road backend mod id must not be blank");
        if (version == null || version.isBlank()) throw new IllegalArgumentException("Road backend version must not be blank");
    }

    @Override
    public String toString() {
        // Prints as modId@version, for example roadarchitect@sections-v1.
        return modId + '@' + version;
    }
}
