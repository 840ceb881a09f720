/*
 * An immutable pairing of a location key with an anchor role; the compact constructor rejects a
 * null in either component.
 */
package com.elneren.megacore.location;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record LocationRef(LocationKey key, ResourceLocation anchorRole) {
    public LocationRef {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(anchorRole, "anchorRole");
    }
}
