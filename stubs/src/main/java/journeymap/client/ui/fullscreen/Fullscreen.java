// Stand-in for JourneyMap's Fullscreen: the full-screen map screen with its shared map state and popup menu.
package journeymap.client.ui.fullscreen;

import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.client.model.map.MapState;
import journeymap.client.model.map.MapType;
import journeymap.client.ui.component.screens.JmUI;
import journeymap.client.ui.fullscreen.menu.PopupMenu;

import net.minecraft.network.chat.Component;

public class Fullscreen extends JmUI implements IFullscreen {
    private static final MapState STATE = new MapState();
    public final PopupMenu popupMenu = new PopupMenu();
    private double centerX;
    private double centerZ;

    public Fullscreen() {
        super(Component.literal("JourneyMap"));
    }

    public static MapState state() {
        return STATE;
    }

    public MapType getMapType() {
        return STATE.getMapType();
    }

    /** Moves the view to the block position and stops following the player. */
    public void centerOn(double x, double z) {
        STATE.follow.set(false);
        this.centerX = x;
        this.centerZ = z;
    }

    public double centerX() {
        return centerX;
    }

    public double centerZ() {
        return centerZ;
    }
}
