// Stand-in for JourneyMap's region tile: the region it draws and whether its texture is ready.
package journeymap.client.render.map;

import journeymap.client.model.map.MapState;
import journeymap.client.model.region.RegionImageSet;
import journeymap.client.texture.RegionTexture;

public class RegionTile {
    private final RegionImageSet.Key regionImageSetKey;
    private final MapState state;
    private int cachedLodLevel;
    private boolean shouldRender;
    private volatile boolean textureReady;
    private RegionTexture texture;

    public RegionTile(RegionImageSet.Key regionImageSetKey, MapState state) {
        this.regionImageSetKey = regionImageSetKey;
        this.state = state;
    }

    public void textureImageUpdated(RegionTexture texture) {
        this.texture = texture;
        this.textureReady = true;
    }
}
