// Stand-in for JourneyMap's marker draw step: the projected position of a marker overlay.
package journeymap.client.render.draw;

import java.awt.geom.Point2D;
import journeymap.api.v2.client.display.MarkerOverlay;

public class DrawMarkerStep extends BaseOverlayDrawStep<MarkerOverlay> {
    private Point2D.Double markerPosition;

    public DrawMarkerStep(MarkerOverlay overlay) {
        super(overlay);
    }
}
