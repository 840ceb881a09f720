/*
 * Chooses the camera's storm: the only non-null snapshot, or otherwise the one whose centre is
 * nearer, with ties going to snow.
 */
package com.elneren.megabossesrise.client;

import com.elneren.megabossesrise.WhiteIslandStorm;

public final class IslandWeatherSelection {
    private IslandWeatherSelection() {}

    public static WhiteIslandStorm choose(WhiteIslandStorm snow, WhiteIslandStorm sand, double x, double z) {
        if (snow == null) return sand;
        if (sand == null) return snow;
        double a = Math.hypot(x - snow.x(), z - snow.z());
        double b = Math.hypot(x - sand.x(), z - sand.z());
        return b < a ? sand : snow;
    }
}
