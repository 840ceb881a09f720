// Stand-in for JourneyMap's ModPopupMenuImpl: the mod menu entries for one popup.
package journeymap.api.client.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.client.ui.fullscreen.menu.PopupMenu;

import net.minecraft.core.BlockPos;

public class ModPopupMenuImpl implements ModPopupMenu {
    private final PopupMenu popupMenu;
    private final Map<String, Consumer<BlockPos>> items = new LinkedHashMap<>();

    public ModPopupMenuImpl(PopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    /**
     * This stub only records entries by label; JourneyMap adds them to the popup menu.
     */
    @Override
    public ModPopupMenu addMenuItem(String label, Consumer<BlockPos> action) {
        items.put(label, action);
        return this;
    }

    public Map<String, Consumer<BlockPos>> items() {
        return items;
    }
}
