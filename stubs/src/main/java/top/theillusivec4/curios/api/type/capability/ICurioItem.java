// Stand-in for Curios' ICurioItem: hooks an item gives itself while worn in a curio slot.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

public interface ICurioItem {
    default boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /** Called after a right-click put the item into the slot. */
    default void onEquipFromUse(SlotContext slotContext) {
    }
}
