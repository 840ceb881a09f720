// Stand-in for Ambient Sounds' environment: what the player hears around them this tick.
package team.creative.ambientsounds.environment;

import java.util.List;

public class AmbientEnvironment {
    public Dimension dimension;
    public final Terrain terrain = new Terrain();
    public boolean muted;
    public boolean night;
    public double dayTimeHour;
    public double rainSurfaceVolume;
    public double underwater;

    public static class Dimension {
        public double volumeSetting = 1.0D;
    }

    public static class Terrain {
        public AirPocket airPocket;
    }

    /** Share of the scanned air around the player that shows each terrain feature. */
    public static class AirPocket {
        private final java.util.Map<String, Double> shares = new java.util.HashMap<>();

        public double volume(List<String> features) {
            return features.stream().mapToDouble(feature -> shares.getOrDefault(feature, 0.0D)).sum();
        }
    }
}
