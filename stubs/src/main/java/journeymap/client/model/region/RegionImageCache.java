// Stand-in for JourneyMap's region image cache: image sets by region key.
package journeymap.client.model.region;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegionImageCache {
    public static final RegionImageCache INSTANCE = new RegionImageCache();

    private final Map<RegionImageSet.Key, RegionImageSet> sets = new ConcurrentHashMap<>();

    public RegionImageSet getRegionImageSet(RegionImageSet.Key key) {
        return sets.computeIfAbsent(key, ignored -> new RegionImageSet());
    }
}
