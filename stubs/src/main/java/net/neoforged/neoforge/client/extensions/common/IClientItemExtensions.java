// Stand-in for NeoForge's IClientItemExtensions: client-side rendering hooks an item can supply.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The armor model worn for the stack; the default keeps the original. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
                                                   HumanoidModel<?> original) {
        return original;
    }

    /** The colour of dyeable armor that has no dye; 0 when none. */
    default int getDefaultDyeColor(ItemStack stack) {
        return 0;
    }
}
