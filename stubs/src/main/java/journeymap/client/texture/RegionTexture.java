// Stand-in for JourneyMap's region texture: whether it holds an image and is still in use.
package journeymap.client.texture;

public class RegionTexture {
    private boolean defunct;
    private boolean image;

    public boolean isDefunct() { return defunct; }

    public boolean hasImage() { return image; }
}
