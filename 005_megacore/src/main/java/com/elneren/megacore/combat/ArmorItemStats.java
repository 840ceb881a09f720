package com.elneren.megacore.combat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Item-only armor ratings for tooltips and checks that are not tied to a live player.
 */
public final class ArmorItemStats {
    private ArmorItemStats() {
    }

    /** Rating from the item's attribute-modifier component, or its default modifiers when that is empty. */
    public static double baseRating(ItemStack stack) {
        // Non-armor items rate 0.
        if (!(stack.getItem() instanceof ArmorItem armor)) return 0.0;
        EquipmentSlot slot = armor.getEquipmentSlot();
        ItemAttributeModifiers defaults = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // A stack whose modifier component is missing or empty falls back to the item's default
        // modifiers.
        if (defaults.modifiers().isEmpty()) {
            defaults = stack.getItem().getDefaultAttributeModifiers(stack);
        }
        List<ItemAttributeModifiers.Entry> entries = defaults.modifiers();
        // Only entries valid in the armor's own slot are counted. With base 0 the result is the
        // item's contribution alone.
        double armorPoints = ArmorAttributeMath.value(0.0, entries.stream()
                .filter(entry -> entry.slot().test(slot) && entry.attribute().equals(Attributes.ARMOR))
                .map(ItemAttributeModifiers.Entry::modifier)
                .toList());
        double toughness = ArmorAttributeMath.value(0.0, entries.stream()
                .filter(entry -> entry.slot().test(slot) && entry.attribute().equals(Attributes.ARMOR_TOUGHNESS))
                .map(ItemAttributeModifiers.Entry::modifier)
                .toList());
        return ArmorRatingRules.rating(armorPoints, toughness);
    }

    /**
     * Defensive rating across the item's declared modifiers. Armor is read from its own
     * equipment slot; other items are read across every slot. Only the first modifier per id
     * is counted, so a modifier repeated in several slots contributes once.
     */
    public static double rating(ItemStack stack) {
        Map<ResourceLocation, AttributeModifier> armor = new LinkedHashMap<>();
        Map<ResourceLocation, AttributeModifier> toughness = new LinkedHashMap<>();
        // Armor is read from its own slot only. Any other item is scanned across every
        // EquipmentSlot.
        EquipmentSlot[] slots = stack.getItem() instanceof ArmorItem armorItem
                ? new EquipmentSlot[]{armorItem.getEquipmentSlot()}
                : EquipmentSlot.values();
        for (EquipmentSlot slot : slots) {
            stack.forEachModifier(slot, (attribute, modifier) -> {
                // putIfAbsent keeps the first modifier seen per id.
                if (attribute.equals(Attributes.ARMOR)) armor.putIfAbsent(modifier.id(), modifier);
                if (attribute.equals(Attributes.ARMOR_TOUGHNESS)) {
                    toughness.putIfAbsent(modifier.id(), modifier);
                }
            });
        }
        return ArmorRatingRules.rating(
                ArmorAttributeMath.value(0.0, armor.values()),
                ArmorAttributeMath.value(0.0, toughness.values()));
    }
}
