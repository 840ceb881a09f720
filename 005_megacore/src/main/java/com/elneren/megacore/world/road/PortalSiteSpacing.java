/*
 * Decides whether a catalog location id belongs to a rift-kind location, and whether a block
 * column lies at least 512 blocks horizontally from given portal positions. Distances are compared
 * squared, in double, so no square root is taken and large coordinates cannot overflow int.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationKind;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class PortalSiteSpacing {
    public static final int MINIMUM_BLOCKS = 512;

    private PortalSiteSpacing() {}

    public static boolean isPortal(ResourceLocation id) {
        return AuthoredLocationCatalog.all().stream()
            .anyMatch(definition -> definition.id().equals(id) && definition.kind() == AuthoredLocationKind.RIFT);
    }

    /**
     * Uses only X and Z and ignores Y. An empty collection yields positive infinity, so separated
     * reports true when there are no portals. Example: a column at (0,0) with a portal at
     * (300,400) gives 250000, below 512² = 262144, so they are not separated.
     */
    public static double nearestSquared(int x, int z, Collection<BlockPos> portals) {
        return portals.stream().mapToDouble(p -> {
            double dx=(double)x-p.getX();
            double dz=(double)z-p.getZ();
            return dx*dx+dz*dz;
        }).min().orElse(Double.POSITIVE_INFINITY);
    }

    public static boolean separated(int x, int z, Collection<BlockPos> portals) {
        return nearestSquared(x,z,portals) >= (double)MINIMUM_BLOCKS*MINIMUM_BLOCKS;
    }

    public static boolean separated(int x, int z, int otherX, int otherZ) {
        double dx=(double)x-otherX, dz=(double)z-otherZ;
        return dx*dx+dz*dz >= (double)MINIMUM_BLOCKS*MINIMUM_BLOCKS;
    }
}
