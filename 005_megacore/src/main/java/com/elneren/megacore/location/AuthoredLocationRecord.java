/*
 * Holds one durable installation: its key, scope, dimension, lifecycle, a revision that starts at
 * one, anchors by role, any anchors being replaced, and optional prepared structure bounds. The
 * shorter constructors default replacement anchors to an empty map and bounds to empty. The
 * compact constructor copies both maps into unmodifiable maps of immutable positions, so a record
 * cannot be changed through the maps it was built from.
 */
package com.elneren.megacore.location;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** Durable concrete installation. */
public record AuthoredLocationRecord(LocationKey key, LocationScope scope,
                                     ResourceLocation dimension, LocationLifecycle lifecycle,
                                     long revision,
                                     Map<ResourceLocation, BlockPos> anchors,
                                     Map<ResourceLocation, BlockPos> replacementSourceAnchors,
                                     Optional<AuthoredLocationPlanningContext.StructureBounds> structureBounds) {
    public AuthoredLocationRecord(LocationKey key, LocationScope scope,
                                  ResourceLocation dimension, LocationLifecycle lifecycle,
                                  long revision, Map<ResourceLocation, BlockPos> anchors) {
        this(key, scope, dimension, lifecycle, revision, anchors, Map.of(), Optional.empty());
    }

    public AuthoredLocationRecord(LocationKey key, LocationScope scope,
                                  ResourceLocation dimension, LocationLifecycle lifecycle,
                                  long revision,
                                  Map<ResourceLocation, BlockPos> anchors,
                                  Map<ResourceLocation, BlockPos> replacementSourceAnchors) {
        this(key, scope, dimension, lifecycle, revision, anchors, replacementSourceAnchors,
                Optional.empty());
    }

    public AuthoredLocationRecord {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(lifecycle, "lifecycle");
        // A null Optional is rejected: pass Optional.empty() when there are no bounds.
        structureBounds = Objects.requireNonNull(structureBounds, "structureBounds");
        // One is the lowest valid revision, and the lifecycle policy raises it by one per change.
        if (revision < 1)
            throw new IllegalArgumentException("Location revision starts at one");
        // Copies the map, so later edits to the caller's map or to a mutable position do not reach
        // the record.
        anchors = anchors.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey, entry -> entry.getValue().immutable()));
        replacementSourceAnchors = replacementSourceAnchors.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey,
                        entry -> entry.getValue().immutable()));
        // Only PREPARING and FAILED may carry replacement sources. This is why commit and retire
        // in the lifecycle policy pass an empty map.
        if (!replacementSourceAnchors.isEmpty()
                && lifecycle != LocationLifecycle.PREPARING
                && lifecycle != LocationLifecycle.FAILED) {
            throw new IllegalArgumentException(
                    "Replacement source anchors require PREPARING or FAILED lifecycle");
        }
    }

    /**
     * Throws instead of returning null when the role is missing.
     */
    public BlockPos requireAnchor(ResourceLocation role) {
        BlockPos anchor = anchors.get(role);
        if (anchor == null)
            throw new IllegalStateException("Location " + key.serialized()
                    + " has no " + role + " anchor");
        return anchor;
    }

    /**
     * An empty source map means no replacement is running. Rebuild and projection migration enter
     * PREPARING with it empty.
     */
    public boolean replacementInProgress() {
        return !replacementSourceAnchors.isEmpty();
    }
}
