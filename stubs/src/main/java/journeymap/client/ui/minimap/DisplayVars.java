// Stand-in for JourneyMap's DisplayVars: the minimap's computed size, shape and placement.
package journeymap.client.ui.minimap;

import journeymap.client.ui.theme.Theme;

public class DisplayVars {
    public final int minimapWidth;
    public final int minimapHeight;
    public final int textureX;
    public final int textureY;
    private final Shape shape;
    private final Theme.Minimap.MinimapSpec minimapSpec;

    /**
     * Layout values come in as given; JourneyMap's DisplayVars computes them from the minimap
     * settings.
     */
    public DisplayVars(int minimapWidth, int minimapHeight, int textureX, int textureY, Shape shape,
                       Theme.Minimap.MinimapSpec minimapSpec) {
        this.minimapWidth = minimapWidth;
        this.minimapHeight = minimapHeight;
        this.textureX = textureX;
        this.textureY = textureY;
        this.shape = shape;
        this.minimapSpec = minimapSpec;
    }

    public Shape getShape() {
        return shape;
    }
}
