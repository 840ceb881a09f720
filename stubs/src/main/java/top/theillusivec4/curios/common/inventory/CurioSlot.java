// Stand-in for Curios' CurioSlot: a menu slot for one curio, with its slot type id and render toggle.
package top.theillusivec4.curios.common.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

public class CurioSlot extends Slot {
    private final String identifier;
    private final boolean canToggleRender;
    private boolean renderStatus = true;

    public CurioSlot(Container container, int index, String identifier, int x, int y, boolean canToggleRender) {
        super(container, index, x, y);
        this.identifier = identifier;
        this.canToggleRender = canToggleRender;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean canToggleRender() {
        return canToggleRender;
    }

    public boolean getRenderStatus() {
        return renderStatus;
    }

    public void setRenderStatus(boolean renderStatus) {
        this.renderStatus = renderStatus;
    }
}
