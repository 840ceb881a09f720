// Stand-in for JourneyMap's MapRenderer: a surface's view; block positions map to pixels around the display centre.
package journeymap.client.render.map;

import java.awt.geom.Point2D;

import journeymap.api.v2.client.util.UIState;

public class MapRenderer implements Renderer {
    private UIState uiState;

    public MapRenderer(UIState uiState) {
        this.uiState = uiState;
    }

    public void setUIState(UIState uiState) {
        this.uiState = uiState;
    }

    @Override
    public UIState getUIState() {
        return uiState;
    }

    @Override
    public int getZoom() {
        return uiState.zoom;
    }

    /** Shifts the map centre by a screen-pixel offset, turned into blocks at the current zoom. */
    public void move(double deltaPixelsX, double deltaPixelsY) {
        if (uiState == null || uiState.mapCenter == null) return;
        net.minecraft.core.BlockPos center = uiState.mapCenter.offset(
                (int) Math.round(deltaPixelsX / uiState.blockSize), 0, (int) Math.round(deltaPixelsY / uiState.blockSize));
        uiState = new UIState(uiState.ui, uiState.active, uiState.dimension, uiState.zoom, center,
                uiState.displayBounds, uiState.blockBounds);
    }

    /** The display centre plus the block offset from the map centre, times pixels per block. */
    @Override
    public Point2D.Double getBlockPixelInGridExact(double blockX, double blockZ) {
        double centerX = uiState.displayBounds.getCenterX();
        double centerY = uiState.displayBounds.getCenterY();
        return new Point2D.Double(centerX + (blockX - uiState.mapCenter.getX()) * uiState.blockSize,
            centerY + (blockZ - uiState.mapCenter.getZ()) * uiState.blockSize);
    }
}
