/*
 * Registers Curios slot extensions whose tooltip is a single translatable line, made from
 * "screen.megacore.inventory." plus a title. Each title is bound to one or more slot identifiers,
 * so both "ring" and "rings" slots show the "ring" text.
 */
package com.elneren.megacore.client;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.extensions.ICurioSlotExtension;
import top.theillusivec4.curios.api.extensions.RegisterCuriosExtensionsEvent;

/**
 * Registers translated tooltip names for Curios slot types.
 */
public final class RpgEquipmentSlotTooltips {
	private RpgEquipmentSlotTooltips() { }

	/**
	 * One Name instance can serve several slot identifiers, as necklace and brooch do, and a title
	 * can differ from its slot identifier, as footwear does for feet.
	 */
	public static void register(RegisterCuriosExtensionsEvent event) {
		event.registerSlotExtension(new Name("cloak"), "cloak");
		event.registerSlotExtension(new Name("back"), "back");
		event.registerSlotExtension(new Name("head_cosmetic"), "head");
		event.registerSlotExtension(new Name("footwear"), "feet");
		event.registerSlotExtension(new Name("offhand"), "active_trophy");
		event.registerSlotExtension(new Name("belt"), "belt");
		event.registerSlotExtension(new Name("ring"), "ring", "rings");
		event.registerSlotExtension(new Name("necklace"), "necklace", "brooch");
		event.registerSlotExtension(new Name("talisman"), "charm", "talisman");
	}

	private record Name(String title) implements ICurioSlotExtension {
		@Override
		public List<Component> getSlotTooltip(SlotContext context, TooltipFlag flag) {
			// The result ignores both context and flag, so every slot of the type shows the same
			// line in any tooltip mode.
			return List.of(Component.translatable("screen.megacore.inventory." + this.title));
		}
	}
}
