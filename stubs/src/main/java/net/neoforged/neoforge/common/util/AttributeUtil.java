// Stand-in for NeoForge's AttributeUtil: an item's attribute modifiers for one slot group, by attribute.
package net.neoforged.neoforge.common.util;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class AttributeUtil {
    private AttributeUtil() {
    }

    /** The stack's modifiers listed for exactly this slot group, in the order the item lists them. */
    public static Multimap<Holder<Attribute>, AttributeModifier> getSortedModifiers(ItemStack stack, EquipmentSlotGroup slot) {
        Multimap<Holder<Attribute>, AttributeModifier> modifiers = LinkedHashMultimap.create();
        for (ItemAttributeModifiers.Entry entry : stack.getAttributeModifiers().modifiers()) {
            if (entry.slot() == slot) modifiers.put(entry.attribute(), entry.modifier());
        }
        return modifiers;
    }
}
