// Stand-in for the Ambient Sounds mod entry: its global volume setting.
package team.creative.ambientsounds;

public class AmbientSounds {
    public static final Config CONFIG = new Config();

    public static class Config {
        public double volume = 1.0D;
    }
}
