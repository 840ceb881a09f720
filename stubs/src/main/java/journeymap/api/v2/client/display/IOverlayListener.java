// Stand-in for JourneyMap's IOverlayListener: callbacks for clicks and the popup menu on an overlay.
package journeymap.api.v2.client.display;

import java.awt.geom.Point2D;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.util.UIState;

import net.minecraft.core.BlockPos;

public interface IOverlayListener {
    /** True lets the click continue to the map; false consumes it. */
    default boolean onMouseClick(UIState uiState, Point2D.Double mousePosition, BlockPos blockPosition, int button,
                                 boolean doubleClick) {
        return true;
    }

    default void onOverlayMenuPopup(UIState uiState, Point2D.Double mousePosition, BlockPos blockPosition,
                                    ModPopupMenu popupMenu) {
    }
}
