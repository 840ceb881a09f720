/*
 * Validated definition record whose constructor requires an id, a kind and a non-blank name key,
 * and limits approach clearance to 0 through 128, throwing IllegalArgumentException otherwise.
 */
package com.elneren.megacore.world.interest;

import com.elneren.megacore.location.AuthoredLocationKind;

import net.minecraft.resources.ResourceLocation;

/// View of a point-of-interest authored-location definition.
public record WorldInterestPointDefinition(
        ResourceLocation id,
        String nameKey,
        AuthoredLocationKind kind,
        int approachClearance
) {

    public WorldInterestPointDefinition {
        if (id == null || nameKey == null || nameKey.isBlank() || kind == null) {
            throw new IllegalArgumentException("World interest point definitions require id, nameKey and kind");
        }
        // Both bounds are inclusive, so 0 and 128 pass while -1 or 129 fail.
        if (approachClearance < 0 || approachClearance > 128) {
            throw new IllegalArgumentException("World interest point approach clearance must be between 0 and 128");
        }
    }
}
