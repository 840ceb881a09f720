// Stand-in for JourneyMap's map task: the map type it renders.
package journeymap.client.task.multi;

import journeymap.client.model.map.MapType;

public abstract class BaseMapTask {
    protected final MapType mapType;

    protected BaseMapTask(MapType mapType) {
        this.mapType = mapType;
    }
}
