// Stand-in for JourneyMap's Renderer: maps block positions to screen pixels for one map surface.
package journeymap.client.render.map;

import java.awt.geom.Point2D;

import journeymap.api.v2.client.util.UIState;

public interface Renderer {
    Point2D.Double getBlockPixelInGridExact(double blockX, double blockZ);

    UIState getUIState();

    int getZoom();
}
