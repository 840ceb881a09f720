// Stand-in for Desert Storms' SandstormUtils: only the members this project calls.
package com.BreadRes.DesertStorms.logic;

public final class SandstormUtils {
    private SandstormUtils() {}

    public static void clearProximityCache() {}
}
