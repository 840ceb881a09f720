// Stand-in for JourneyMap's overlay draw step: the overlay and where its marker and label land on screen.
package journeymap.client.render.draw;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import journeymap.client.render.map.Renderer;

public abstract class BaseOverlayDrawStep<T> implements DrawStep {
    protected final T overlay;
    protected final Point2D.Double labelPosition = new Point2D.Double();
    protected final Rectangle2D.Double screenBounds = new Rectangle2D.Double();

    protected BaseOverlayDrawStep(T overlay) {
        this.overlay = overlay;
    }

    /** This stand-in keeps no viewport, so any point with finite coordinates counts as on screen. */
    protected boolean isOnScreen(double screenX, double screenY, Renderer renderer, double rotation) {
        return Double.isFinite(screenX) && Double.isFinite(screenY);
    }
}
