// Stand-in for JourneyMap's image holder: the texture of one map type in a region.
package journeymap.client.model.region;

import journeymap.client.texture.RegionTexture;

public class ImageHolder {
    private RegionTexture texture;

    public boolean hasTexture() { return texture != null; }

    public RegionTexture getTexture() { return texture; }
}
