/*
 * Computes what one attribute of a player would read if a given stack were held in the main hand.
 * If the stack already matches the held item, the live value is returned directly. Otherwise the
 * player's live modifiers are keyed by id, the held item's main-hand modifiers are removed, and
 * the previewed stack's main-hand modifiers are added on top. The result is then recomputed from
 * the base value.
 */
package com.elneren.megacore.combat;

import java.util.Collection;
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
import net.minecraft.world.item.ItemStack;

public final class WeaponAttributePreview {
	private WeaponAttributePreview() {
	}

	public static double value(Player player, ItemStack stack, Holder<Attribute> attribute) {
		AttributeInstance live = player == null ? null : player.getAttribute(attribute);
		if (live != null && ItemStack.isSameItemSameComponents(stack, player.getMainHandItem()))
			return live.getValue();

		Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
		if (live != null) {
			live.getModifiers().forEach(modifier -> modifiers.put(modifier.id(), modifier));
			// Drop the held item's modifiers so the previewed stack's modifiers replace them.
			handModifiers(player.getMainHandItem(), attribute).forEach(modifier -> modifiers.remove(modifier.id()));
		}
		handModifiers(stack, attribute).forEach(modifier -> modifiers.put(modifier.id(), modifier));
		// With no live instance, attack damage starts from 1.0 and other attributes start from
		// their registered default. With a live instance, its own base value is used.
		double base = live == null ? attribute.equals(Attributes.ATTACK_DAMAGE) ? 1.0D : attribute.value().getDefaultValue()
				: live.getBaseValue();
		return calculate(base, modifiers.values(), attribute);
	}

	private static Collection<AttributeModifier> handModifiers(ItemStack stack, Holder<Attribute> attribute) {
		Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
		// Keeps only main-hand modifiers for the requested attribute. They are keyed by id, so a
		// repeated id keeps the last modifier seen.
		stack.forEachModifier(EquipmentSlot.MAINHAND, (holder, modifier) -> {
			if (holder.equals(attribute))
				modifiers.put(modifier.id(), modifier);
		});
		return modifiers.values();
	}

	/**
	 * Applies all flat additions first, then base multipliers scaled by that post-add sum, then
	 * each total multiplier compounding in turn. Example: base 1, +5 add, +0.5 base, +0.1 total
	 * gives 6, then 6 + 3 = 9, then 9 × 1.1 = 9.9, before the attribute clamps it.
	 */
	private static double calculate(double base, Collection<AttributeModifier> modifiers, Holder<Attribute> attribute) {
		double value = base;
		for (AttributeModifier modifier : modifiers)
			if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE)
				value += modifier.amount();
		// Captured once so every base multiplier scales the same post-addition value, not one
		// already raised by earlier base multipliers.
		double baseMultiplier = value;
		for (AttributeModifier modifier : modifiers)
			if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
				value += baseMultiplier * modifier.amount();
		for (AttributeModifier modifier : modifiers)
			if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
				value *= 1.0D + modifier.amount();
		return attribute.value().sanitizeValue(value);
	}
}
