// Stand-in for Ambient Sounds' engine: the named set of regions.
package team.creative.ambientsounds.engine;

import java.util.LinkedHashMap;
import java.util.Map;
import team.creative.ambientsounds.region.AmbientRegion;

public class AmbientEngine {
    public String name;
    private final Map<String, AmbientRegion> regions = new LinkedHashMap<>();

    public AmbientEngine(String name) {
        this.name = name;
    }

    public AmbientRegion getRegion(String name) {
        return regions.get(name);
    }
}
