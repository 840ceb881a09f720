/*
 * Immutable point record whose compact constructor rejects a missing id, definition id, dimension
 * or anchor with IllegalArgumentException and leaves approach and arrival optional.
 */
package com.elneren.megacore.world.interest;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/// Immutable activity anchor projected from the authored-location authority.
public record WorldInterestPoint(
        ResourceLocation id,
        ResourceLocation definitionId,
        ResourceLocation dimension,
        BlockPos anchor,
        @Nullable BlockPos approach,
        @Nullable BlockPos arrival
) {
    public WorldInterestPoint {
        if (id == null || definitionId == null || dimension == null || anchor == null) {
            throw new IllegalArgumentException("World interest point fields must be present");
        }
        // Each position is stored via immutable(), so a caller's mutable position cannot later
        // change this record, and absent optional positions stay null.
        anchor = anchor.immutable();
        approach = approach == null ? null : approach.immutable();
        arrival = arrival == null ? null : arrival.immutable();
    }

    @Nullable
    public BlockPos approach() {
        return this.approach;
    }

    @Nullable
    public BlockPos arrival() {
        return this.arrival;
    }
}
