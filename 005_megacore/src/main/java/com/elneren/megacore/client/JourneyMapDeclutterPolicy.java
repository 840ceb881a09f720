/*
 * Holds the distance and dimension rules that decide which JourneyMap locations merge and which
 * party members the minimap shows. All distances are horizontal (X and Z) and inclusive at the
 * radius. The current or first dimension must be non-null, because equals is called on it.
 */
package com.elneren.megacore.client;

final class JourneyMapDeclutterPolicy {
    static final double LOCATION_MERGE_RADIUS = 16.0;
    static final double PARTY_MINIMAP_RADIUS = 192.0;

    private JourneyMapDeclutterPolicy() {
    }

    static boolean sameAnchor(
            String firstDimension, double firstX, double firstZ,
            String secondDimension, double secondX, double secondZ
    ) {
        return firstDimension.equals(secondDimension)
                && within(firstX, firstZ, secondX, secondZ, LOCATION_MERGE_RADIUS);
    }

    static boolean showMinimapLocation(String currentDimension, String locationDimension) {
        return currentDimension.equals(locationDimension);
    }

    static boolean showMinimapPartyMember(
            String currentDimension, double playerX, double playerZ,
            String memberDimension, double memberX, double memberZ,
            boolean simulated
    ) {
        // Simulated members are always hidden, whatever their position.
        return !simulated && currentDimension.equals(memberDimension)
                && within(playerX, playerZ, memberX, memberZ, PARTY_MINIMAP_RADIUS);
    }

    static boolean within(double firstX, double firstZ, double secondX, double secondZ, double radius) {
        double deltaX = firstX - secondX;
        double deltaZ = firstZ - secondZ;
        // Squared distances are compared, so no square root is taken; a point exactly 16 blocks
        // away still merges.
        return deltaX * deltaX + deltaZ * deltaZ <= radius * radius;
    }
}
