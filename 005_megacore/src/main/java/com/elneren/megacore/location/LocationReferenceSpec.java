/*
 * Pairs a definition id with an anchor role, both resource locations; construction throws
 * NullPointerException naming whichever component is null.
 */
package com.elneren.megacore.location;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record LocationReferenceSpec(ResourceLocation definitionId, ResourceLocation anchorRole) {
    public LocationReferenceSpec {
        Objects.requireNonNull(definitionId, "definitionId");
        Objects.requireNonNull(anchorRole, "anchorRole");
    }
}
