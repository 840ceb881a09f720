/*
 * Computes the protection percentage a player would have if a candidate armor item replaced the
 * one now worn, without equipping anything. protection picks the current item from the cloak
 * equipment or the item's armor slot. It asks replace for hypothetical ARMOR and ARMOR_TOUGHNESS
 * values and turns them into a percentage through ArmorRatingRules.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.inventory.CloakEquipment;
import com.elneren.megacore.inventory.CloakEvents;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Preview of how a candidate item's ARMOR and TOUGHNESS modifiers affect the player's
 * current combined protection.
 */
public final class ArmorAttributePreview {
    private ArmorAttributePreview() {
    }

    /** Protection when {@code replacement}'s modifiers replace those of the currently equipped item. */
    public static double protection(Player player, ItemStack replacement) {
        // The cast is unchecked, so a stack whose item is not an ArmorItem throws
        // ClassCastException.
        EquipmentSlot slot = ((ArmorItem) replacement.getItem()).getEquipmentSlot();
        boolean cloakSlot = CloakEquipment.accepts(replacement);
        ItemStack current = cloakSlot ? CloakEquipment.get(player) : player.getItemBySlot(slot);
        double armor = replace(player.getAttribute(Attributes.ARMOR), current, replacement, slot, cloakSlot,
                Attributes.ARMOR);
        double toughness = replace(player.getAttribute(Attributes.ARMOR_TOUGHNESS), current, replacement, slot,
                cloakSlot, Attributes.ARMOR_TOUGHNESS);
        return ArmorRatingRules.protectionPercent(ArmorRatingRules.rating(armor, toughness));
    }

    /**
     * Rebuilds the attribute's modifiers keyed by id from the live instance. It removes those the
     * current item gives in this slot, adds the replacement's, and evaluates the result from the
     * base value. Cloak ids pass through CloakEvents.modifierId on both removal and addition, so
     * both sides use the same mapping. An identical stack returns the live value unchanged. A null
     * instance gives base 0 and only the replacement's modifiers.
     */
    public static double replace(AttributeInstance instance, ItemStack current, ItemStack replacement,
                                 EquipmentSlot slot, boolean cloakSlot, Holder<Attribute> attribute) {
        if (ItemStack.isSameItemSameComponents(current, replacement)) return ArmorAttributeMath.value(instance);

        // Keying by id means a replacement modifier with an existing id overwrites that entry
        // instead of stacking on it.
        Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
        if (instance != null) instance.getModifiers().forEach(modifier -> modifiers.put(modifier.id(), modifier));
        current.forEachModifier(slot, (holder, modifier) -> {
            if (holder.equals(attribute)) {
                modifiers.remove(cloakSlot ? CloakEvents.modifierId(modifier.id()) : modifier.id());
            }
        });
        replacement.forEachModifier(slot, (holder, modifier) -> {
            if (holder.equals(attribute)) {
                ResourceLocation id = cloakSlot ? CloakEvents.modifierId(modifier.id()) : modifier.id();
                // A new modifier is built so it carries the mapped id while keeping the original
                // amount and operation.
                modifiers.put(id, new AttributeModifier(id, modifier.amount(), modifier.operation()));
            }
        });
        return ArmorAttributeMath.value(instance == null ? 0.0 : instance.getBaseValue(), modifiers.values());
    }
}
