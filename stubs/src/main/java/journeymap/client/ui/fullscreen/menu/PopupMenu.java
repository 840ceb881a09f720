// Stand-in for JourneyMap's full-screen PopupMenu: shows a mod menu's entries at a map position.
package journeymap.client.ui.fullscreen.menu;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;

import net.minecraft.core.BlockPos;

public class PopupMenu {
    private BlockPos shownAt;
    private ModPopupMenu shown;

    public void displayOptions(BlockPos blockPos, ModPopupMenu menu) {
        this.shownAt = blockPos;
        this.shown = menu;
    }

    public BlockPos shownAt() {
        return shownAt;
    }

    public ModPopupMenu shown() {
        return shown;
    }
}
