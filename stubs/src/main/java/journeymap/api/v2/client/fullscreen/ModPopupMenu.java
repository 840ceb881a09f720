// Stand-in for JourneyMap's ModPopupMenu: the map right-click menu that mods add entries to.
package journeymap.api.v2.client.fullscreen;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

public interface ModPopupMenu {
    ModPopupMenu addMenuItem(String label, Consumer<BlockPos> action);
}
