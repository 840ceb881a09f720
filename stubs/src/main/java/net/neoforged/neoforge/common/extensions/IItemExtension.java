// Stand-in for NeoForge's item extension: whether an item may be worn in a slot.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IItemExtension {
    default boolean canEquip(ItemStack stack, EquipmentSlot slot, LivingEntity entity) {
        net.minecraft.world.item.Equipable equipable = net.minecraft.world.item.Equipable.get(stack);
        return equipable != null && equipable.getEquipmentSlot() == slot;
    }
}
