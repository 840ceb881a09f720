// Stand-in for JourneyMap's UIState: a map surface's current view (dimension, centre, zoom, screen and world bounds).
package journeymap.api.v2.client.util;

import java.awt.geom.Rectangle2D;

import journeymap.api.v2.client.display.Context;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class UIState {
    public final Context.UI ui;
    public final boolean active;
    public final ResourceKey<Level> dimension;
    public final int zoom;
    public final BlockPos mapCenter;
    public final Rectangle2D.Double displayBounds;
    public final AABB blockBounds;
    public final double blockSize;

    public UIState(Context.UI ui, boolean active, ResourceKey<Level> dimension, int zoom, BlockPos mapCenter,
                   Rectangle2D.Double displayBounds, AABB blockBounds) {
        this.ui = ui;
        this.active = active;
        this.dimension = dimension;
        this.zoom = zoom;
        this.mapCenter = mapCenter;
        this.displayBounds = displayBounds;
        this.blockBounds = blockBounds;
        // Screen pixels per block: zoom level n shows 2^n pixels per block.
        this.blockSize = Math.pow(2, zoom);
    }

    public static UIState disabled(Context.UI ui) {
        return new UIState(ui, false, Level.OVERWORLD, 0, null, null, null);
    }
}
