/*
 * Immutable fast-travel destination that validates at construction: every component must be
 * non-null and nameKey is stripped of surrounding whitespace. The name key must then be non-blank
 * and at most 128 characters, otherwise construction throws IllegalArgumentException.
 */
package com.elneren.megacore.travel;

import com.elneren.megacore.location.AuthoredLocationKind;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public record FastTravelLocation(ResourceLocation id, String nameKey, ResourceLocation dimension,
                                 BlockPos anchor, BlockPos arrival, AuthoredLocationKind kind) {
    public FastTravelLocation {
        Objects.requireNonNull(id, "id");
        nameKey = Objects.requireNonNull(nameKey, "nameKey").strip();
        Objects.requireNonNull(dimension, "dimension");
        // immutable() stores fixed positions, so changing a mutable BlockPos passed in cannot move
        // the stored anchor or arrival.
        anchor = Objects.requireNonNull(anchor, "anchor").immutable();
        arrival = Objects.requireNonNull(arrival, "arrival").immutable();
        Objects.requireNonNull(kind, "kind");
        if (nameKey.isBlank() || nameKey.length() > 128) {
            throw new IllegalArgumentException("Invalid fast-travel location nameKey");
        }
    }
}
