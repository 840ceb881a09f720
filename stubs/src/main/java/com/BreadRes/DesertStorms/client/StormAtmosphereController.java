// Stand-in for Desert Storms' StormAtmosphereController: only the members this project calls.
package com.BreadRes.DesertStorms.client;

public final class StormAtmosphereController {
    private static float gust;

    private StormAtmosphereController() {}

    public static float getGust() { return gust; }
}
