// Stand-in for Minecraft's Equipable: items worn in an equipment slot.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;

/**
 * Lacks Minecraft's default equip sound and equipment-swap methods.
 */
public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    @Nullable
    static Equipable get(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof Equipable equipable) return equipable;
        if (item instanceof BlockItem block && block.getBlock() instanceof Equipable equipable) return equipable;
        return null;
    }
}
