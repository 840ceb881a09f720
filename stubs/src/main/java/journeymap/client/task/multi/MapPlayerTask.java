// Stand-in for JourneyMap's player-area map task: chunks rendered per batch.
package journeymap.client.task.multi;

import journeymap.client.model.map.MapType;

public class MapPlayerTask extends BaseMapTask {
    public MapPlayerTask(MapType mapType) {
        super(mapType);
    }

    /** The configured batch shrinks with the dimension's zoom scale, never below one chunk. */
    private static int getEffectiveBatchSize(int maxBatch, int zoomDimScale) {
        return Math.max(1, maxBatch / Math.max(1, zoomDimScale));
    }
}
