/*
 * Chooses one shared-road route for the merchant from a road network snapshot. It finds the
 * nearest road access point to (x, z) and builds up to two routes from it: one along the access
 * tangent and one against it. OgreMerchantRoadPlacementPolicy.selectQuestRoute then picks between
 * them. The result is null when no road lies within maximumRoadDistance, when neither direction
 * yields a route, or when no route has at least 120 blocks of available distance (128 minus the
 * 8-block patrol offset).
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.world.road.RoadAccessPoint;
import com.elneren.megacore.world.road.RoadNetworkSnapshot;
import com.elneren.megacore.world.road.RoadRoute;

import java.util.ArrayList;

/**
 * Geometric selection for one shared-road merchant route.
 *
 * <p>Both directions along the nearest road are tried and the placement policy
 * picks between them.
 */
final class OgreMerchantRoadRouteResolver {
    private OgreMerchantRoadRouteResolver() {
    }

    static Selection resolve(
            RoadNetworkSnapshot snapshot,
            double x,
            double z,
            double maximumRoadDistance,
            double travelDistance,
            double waypointSpacing) {
        RoadAccessPoint access = snapshot.nearest(x, z, maximumRoadDistance).orElse(null);
        // No road within maximumRoadDistance means there is nothing to try in either direction.
        if (access == null) {
            return null;
        }
        // The list holds at most two entries, one for each direction.
        ArrayList<OgreMerchantRoadPlacementPolicy.RouteCandidate<Selection>> routes = new ArrayList<>(2);
        addCandidate(
                routes,
                snapshot,
                x,
                z,
                maximumRoadDistance,
                travelDistance,
                waypointSpacing,
                "forward",
                access.tangentX(),
                access.tangentZ());
        // The reverse candidate negates the tangent, so it starts from the same point but runs the
        // opposite way.
        addCandidate(
                routes,
                snapshot,
                x,
                z,
                maximumRoadDistance,
                travelDistance,
                waypointSpacing,
                "reverse",
                -access.tangentX(),
                -access.tangentZ());
        // Routes below 120 available blocks are dropped, and the one with the most available
        // distance wins. For example, forward 118 and reverse 125 selects reverse; on a tie,
        // "forward" sorts before "reverse".
        OgreMerchantRoadPlacementPolicy.RouteCandidate<Selection> selected =
                OgreMerchantRoadPlacementPolicy.selectQuestRoute(routes);
        return selected == null ? null : selected.value();
    }

    private static void addCandidate(
            ArrayList<OgreMerchantRoadPlacementPolicy.RouteCandidate<Selection>> candidates,
            RoadNetworkSnapshot snapshot,
            double x,
            double z,
            double maximumRoadDistance,
            double travelDistance,
            double waypointSpacing,
            String stableId,
            double headingX,
            double headingZ) {
        // A direction that gives no route is skipped, so the list can end up with zero, one or two
        // candidates.
        RoadRoute route = snapshot.routeAhead(
                        x,
                        z,
                        maximumRoadDistance,
                        headingX,
                        headingZ,
                        travelDistance,
                        waypointSpacing)
                .orElse(null);
        if (route != null) {
            candidates.add(new OgreMerchantRoadPlacementPolicy.RouteCandidate<>(
                    new Selection(route, headingX, headingZ),
                    stableId,
                    route.availableDistance()));
        }
    }

    /**
     * The heading is kept with the route so the caller knows which direction was chosen.
     */
    record Selection(RoadRoute route, double headingX, double headingZ) {
    }
}
