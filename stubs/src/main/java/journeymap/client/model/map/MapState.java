// Stand-in for JourneyMap's map view state: current map type, zoom floor and follow flag.
package journeymap.client.model.map;

import java.util.concurrent.atomic.AtomicBoolean;

public class MapState {
    public int minZoom;
    public final AtomicBoolean follow = new AtomicBoolean(true);
    private MapType mapType;

    public MapType getMapType() { return mapType; }

    private boolean refreshRequired;

    /** Asks the map to rebuild its draw list on the next frame. */
    public void requireRefresh() { refreshRequired = true; }

    public boolean isRefreshRequired() { return refreshRequired; }
}
