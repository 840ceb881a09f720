/*
 * Blends the finite mainland into open sea. weight is 0 near the mainland boundary, 1 far out, and
 * a smoothed ramp in between whose midline two noise layers shift. waterLevel uses that weight to
 * pull a river water level up to sea level.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.MainlandBoundary;
import com.elneren.megacore.world.road.WildernessTerrainPlan;

final class MainlandCoast {
    static final int SEA_LEVEL = 63;
    static final double INLAND_MARGIN = 384;
    static final double WARP = 128;
    static final double TRANSITION = 256;
    static final double MAX_REACH = INLAND_MARGIN + WARP + TRANSITION;
    static final double MIN_FLOOR = SEA_LEVEL - 14.5;
    private final MainlandBoundary boundary;
    private final long seed;

    MainlandCoast(WildernessTerrainPlan plan) {
        boundary = plan.mainland().orElseThrow();
        seed = plan.seed();
    }

    MainlandBoundary boundary() {
        return boundary;
    }

    /**
     * Points more than MAX_REACH (768) beyond the boundary's box on any axis count as full ocean
     * and skip the distance call. With both noise terms at 0 the ramp is centred at 384, so
     * distance 512 gives smooth((512 - 384) / 256) = smooth(0.5).
     */
    double weight(double x, double z) {
        if (x < boundary.minX() - MAX_REACH || x > boundary.maxX() + MAX_REACH
                || z < boundary.minZ() - MAX_REACH || z > boundary.maxZ() + MAX_REACH) {
            return 1;
        }
        double distance = boundary.distance(x, z);
        if (distance <= TRANSITION) {
            return 0;
        }
        if (distance >= MAX_REACH) {
            return 1;
        }
        double coast = INLAND_MARGIN + 96 * WildernessRelief.noise(seed + 101, x / 640, z / 640)
                + 32 * WildernessRelief.noise(seed + 102, x / 180, z / 180);
        return WildernessTerrainPlan.smooth((distance - coast) / TRANSITION);
    }

    double floor(double x, double z) {
        return SEA_LEVEL - 13 + 1.5 * WildernessRelief.noise(seed + 103, x / 480, z / 480);
    }

    /**
     * For example, riverWater 60 and weight 0.5 give floor(60 + 0.5 * 3) = 61, while weight
     * exactly 1 returns SEA_LEVEL directly.
     */
    int waterLevel(double riverWater, double weight) {
        return weight == 1 ? SEA_LEVEL : (int) Math.floor(riverWater + weight * (SEA_LEVEL - riverWater));
    }
}
