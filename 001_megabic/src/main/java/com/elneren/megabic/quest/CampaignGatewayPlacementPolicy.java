/*
 * Distance rules for placing campaign gateways around a base. Radii are clamped, a candidate is
 * tested against a ring by squared distance, and pairwise spacing is left to the shared portal
 * spacing rule.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.world.road.PortalSiteSpacing;

final class CampaignGatewayPlacementPolicy {
    static final int MINIMUM_GATEWAY_SEPARATION_BLOCKS = 512;

    private CampaignGatewayPlacementPolicy() {}

    /**
     * Both values are clamped at zero, and the minimum cannot exceed the maximum: (300, 200) gives
     * 200 and (-5, 100) gives 0.
     */
    static int minimumBaseRadius(int configuredMinimumDistance, int maximumDistance) {
        int maximumRadius = Math.max(0, maximumDistance);
        return Math.min(Math.max(0, configuredMinimumDistance), maximumRadius);
    }

    static boolean isWithinBaseRange(
            int candidateX, int candidateZ, int baseX, int baseZ,
            int minimumDistance, int maximumDistance) {
        // Working in long keeps large offsets from overflowing: 60,000 squared is 3.6e9. Both
        // bounds are inclusive, so an offset of (3, 4) has distance 5 and passes with min 5 and
        // max 5.
        long dx = (long) candidateX - baseX;
        long dz = (long) candidateZ - baseZ;
        long distanceSquared = dx * dx + dz * dz;
        long minimum = Math.max(0, minimumDistance);
        long maximum = Math.max(0, maximumDistance);
        return distanceSquared >= minimum * minimum
                && distanceSquared <= maximum * maximum;
    }

    static boolean isSeparated(
            int candidateX, int candidateZ, int existingX, int existingZ) {
        return PortalSiteSpacing.separated(candidateX, candidateZ, existingX, existingZ);
    }
}
