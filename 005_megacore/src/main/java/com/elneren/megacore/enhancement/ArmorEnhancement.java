/*
 * Adds extra armor and armor toughness to enhanced armor pieces when the game collects an item's
 * attribute modifiers. addModifiers reads the level stored on the stack and passes it to
 * applyModifiers. applyModifiers sums the flat additive modifiers already present for the piece's
 * own slot, then adds one more modifier worth a percentage of that sum. Its own modifiers have ids
 * under megacore/armor_sharpening, and the sum skips those ids so the bonus is never computed on
 * top of itself.
 */
package com.elneren.megacore.enhancement;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

public final class ArmorEnhancement {
    private ArmorEnhancement() {
    }

    public static void addModifiers(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (!EnhancementService.isArmor(stack)) {
            return;
        }
        // getLevel clamps the stored value to 0..MAX_LEVEL, so an unenhanced piece arrives here as
        // 0.
        int level = EnhancementService.getLevel(stack);
        applyModifiers(event, level);
    }

    /**
     * Package-private so that a caller can pass a level other than the stored one. It returns
     * without adding anything for non-armor stacks or for level 0.
     */
    static void applyModifiers(ItemAttributeModifierEvent event, int level) {
        ItemStack stack = event.getItemStack();
        if (!EnhancementService.isArmor(stack)) {
            return;
        }
        if (level == 0) {
            return;
        }
        // isArmor has already required an ArmorItem in the HEAD, CHEST, LEGS or FEET slot, so the
        // cast holds and slot is one of those four.
        EquipmentSlot slot = ((ArmorItem) stack.getItem()).getEquipmentSlot();
        for (Holder<Attribute> attribute : List.of(Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS)) {
            // Sum the flat base value for this slot, ignoring the sharpening bonus itself
            double base = event.getModifiers().stream()
                    .filter(entry -> entry.attribute().equals(attribute)
                            && entry.slot().test(slot)
                            && entry.modifier().operation() == AttributeModifier.Operation.ADD_VALUE
                            && (!entry.modifier().id().getNamespace().equals("megacore")
                            || !entry.modifier().id().getPath().startsWith("armor_sharpening/")))
                    .mapToDouble(entry -> entry.modifier().amount())
                    .sum();
            // An attribute with no positive base gets no bonus, so a piece that has armor but no
            // toughness receives only the armor modifier.
            if (base <= 0.0D) {
                continue;
            }
            String stat = attribute.equals(Attributes.ARMOR) ? "armor" : "toughness";
            // Example: base armor 8 at level 10 gives a multiplier of 1.5 and a bonus of 8 * 0.5 =
            // 4. The id depends on slot and stat, e.g. armor_sharpening/chest/armor.
            event.addModifier(attribute,
                    new AttributeModifier(
                            ResourceLocation.fromNamespaceAndPath("megacore",
                                    "armor_sharpening/" + slot.getName() + "/" + stat),
                            base * (EnhancementRules.armorMultiplier(level) - 1.0D),
                            AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.bySlot(slot));
        }
    }
}
