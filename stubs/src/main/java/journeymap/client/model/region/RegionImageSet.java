// Stand-in for JourneyMap's region image set: image holders of one region, by map type.
package journeymap.client.model.region;

import java.util.HashMap;
import java.util.Map;
import journeymap.client.model.map.MapType;

public class RegionImageSet {
    private final Map<MapType, ImageHolder> holders = new HashMap<>();

    public ImageHolder getExistingHolder(MapType mapType) {
        return holders.get(mapType);
    }

    /** Identifies one region's image set. */
    public record Key(int regionX, int regionZ) {
    }
}
