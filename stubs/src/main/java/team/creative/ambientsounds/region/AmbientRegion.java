// Stand-in for Ambient Sounds' region: its volume setting and terrain features.
package team.creative.ambientsounds.region;

import java.util.List;

public class AmbientRegion {
    public final String name;
    public double volumeSetting = 1.0D;
    public List<String> features;

    public AmbientRegion(String name) {
        this.name = name;
    }
}
