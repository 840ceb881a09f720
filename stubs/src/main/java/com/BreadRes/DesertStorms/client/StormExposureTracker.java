// Stand-in for Desert Storms' StormExposureTracker: only the members this project calls.
package com.BreadRes.DesertStorms.client;

public final class StormExposureTracker {
    private static float exposure = 1.0f;

    private StormExposureTracker() {}

    public static float getExposure() { return exposure; }
}
