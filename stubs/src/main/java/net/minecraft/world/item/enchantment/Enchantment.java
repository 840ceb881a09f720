// Stand-in for Minecraft's Enchantment: which effect components it carries.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import net.minecraft.core.component.DataComponentType;

public record Enchantment(Set<DataComponentType<?>> effects) {
    /** Whether the enchantment works in the slot; slot limits are not modelled, so it works in any. */
    public boolean matchingSlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return true;
    }

    /** Starts the effects an enchanted item has while worn where it is (attributes …); none are modelled. */
    public void runLocationChangedEffects(net.minecraft.server.level.ServerLevel level, int enchantmentLevel,
            EnchantedItemInUse item, net.minecraft.world.entity.LivingEntity entity) {
    }

    /** Ends those effects when the item leaves the slot; none are modelled. */
    public void stopLocationBasedEffects(int enchantmentLevel, EnchantedItemInUse item, net.minecraft.world.entity.LivingEntity entity) {
    }
}
