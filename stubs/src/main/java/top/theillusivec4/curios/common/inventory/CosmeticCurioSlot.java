// Stand-in for Curios' CosmeticCurioSlot: a curio slot holding a cosmetic item (never toggled).
package top.theillusivec4.curios.common.inventory;

import net.minecraft.world.Container;

public class CosmeticCurioSlot extends CurioSlot {
    public CosmeticCurioSlot(Container container, int index, String identifier, int x, int y) {
        super(container, index, identifier, x, y, false);
    }
}
