/*
 * Decides whether a newly joined boss phase may take over a predecessor's quest ownership, as a
 * pure check on values gathered by the caller. Every condition must hold: an active quest, the
 * same dimension, a bound type listed as a configured predecessor, ownership of a still-available
 * predecessor, and a finite, non-negative distance within the limit; NaN distance is rejected.
 */
package com.elneren.megacore.combat;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Pure guard for quest-owned boss phase handoff. */
public final class BossPhaseTransitionPolicy {
    private BossPhaseTransitionPolicy() {}

    public static boolean canClaim(
            Set<ResourceLocation> configuredPredecessors,
            ResourceLocation boundEntityType,
            boolean questActive,
            boolean sameDimension,
            boolean previousEntityAvailable,
            boolean previousEntityOwned,
            double distanceSquared,
            double maximumDistanceSquared) {
        return questActive
                && sameDimension
                && boundEntityType != null
                && configuredPredecessors.contains(boundEntityType)
                // A still-available predecessor may only be claimed when it is quest-owned.
                && (!previousEntityAvailable || previousEntityOwned)
                && Double.isFinite(distanceSquared)
                && distanceSquared >= 0.0
                && distanceSquared <= maximumDistanceSquared;
    }
}
