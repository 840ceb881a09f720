/*
 * Marks developing class weapons as soul-attuned by writing a boolean custom-data flag and forcing
 * the enchantment glint. The flag is read back in three places: it exposes the victim's Malum soul
 * info when an attuned weapon deals positive damage or lands a killing blow, and it adds a tooltip
 * line. Player-facing attunement goes through awaken, which rejects ineligible stacks. The
 * creative helper marks stacks directly.
 */
package com.elneren.megamalum;

import com.elneren.megacore.loot.RpgWeaponService;
import com.sammy.malum.registry.common.MalumAttachmentTypes;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class SoulAttunement {
	/**
	 * Resolves to "megamalum:attuned" and serves as the custom-data key.
	 */
	public static final String KEY = MegaMalum.ID + ":attuned";

	private SoulAttunement() {
	}

	public static void register() {
		// Registered at HIGHEST priority so it runs before most other death listeners. Any
		// listener that runs earlier and cancels the death stops the exposure.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SoulAttunement::death);
		NeoForge.EVENT_BUS.addListener(SoulAttunement::damage);
		NeoForge.EVENT_BUS.addListener(SoulAttunement::tooltip);
	}

	public static boolean eligible(@Nullable final ItemStack stack) {
		return stack != null && RpgWeaponService.isDevelopingWeapon(stack);
	}

	public static boolean attuned(@Nullable final ItemStack stack) {
		// The eligibility check comes first, so a flag on a stack that is not a developing weapon
		// does not count as attuned.
		return eligible(stack) && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag().getBoolean(KEY);
	}

	/** Attunes a developing class weapon; any other stack is rejected. */
	public static void awaken(final ItemStack stack) {
		if (!eligible(stack))
			throw new IllegalArgumentException("Only a developing class weapon can be attuned");
		mark(stack);
	}

	/** Stores the attunement flag and forces the enchantment glint. */
	private static void mark(final ItemStack stack) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.putBoolean(KEY, true));
		stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
	}

	/** Builds an already attuned stack of the given item id for the creative menu. */
	public static ItemStack creativeVariant(final String id) {
		// No eligibility check here, so the id must name a weapon that will pass eligible() for
		// attuned() to report true later.
		final ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(
				ResourceLocation.parse(id)));
		mark(stack);
		return stack;
	}

	/** Whether the blow was struck with an attuned weapon. */
	public static boolean empowered(final DamageSource source) {
		// getWeaponItem may return null, which the @Nullable path in attuned treats as not
		// attuned.
		return attuned(source.getWeaponItem());
	}

	private static void damage(final LivingDamageEvent.Post event) {
		// The check runs server-side only and needs damage above zero after reductions, so a fully
		// absorbed hit exposes nothing.
		if (!event.getEntity().level().isClientSide && event.getNewDamage() > 0.0F
				&& empowered(event.getSource())) {
			event.getEntity().getData(MalumAttachmentTypes.LIVING_SOUL_INFO).setExposed();
		}
	}

	/** Skipped when another listener has already cancelled the death. */
	private static void death(final LivingDeathEvent event) {
		if (!event.getEntity().level().isClientSide && !event.isCanceled()
				&& empowered(event.getSource())) {
			event.getEntity().getData(MalumAttachmentTypes.LIVING_SOUL_INFO).setExposed();
		}
	}

	private static void tooltip(final ItemTooltipEvent event) {
		// Goes through attuned(), so the line shows only on eligible stacks that carry the flag.
		if (attuned(event.getItemStack()))
			event.getToolTip().add(Component.translatable("item.megamalum.attuned"));
	}
}
