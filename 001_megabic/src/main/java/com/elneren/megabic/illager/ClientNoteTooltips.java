/*
 * Client-only tooltip handler for location notes. It reads the "location" string from the stack's
 * custom data, looks it up in the client's fast-travel state, and appends a translated line with
 * that location's x, y and z.
 */
package com.elneren.megabic.illager;

import com.elneren.megabic.ccc.CccContent;
import com.elneren.megacore.client.ClientFastTravelState;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "megabic", value = Dist.CLIENT)
public final class ClientNoteTooltips {
	private ClientNoteTooltips() {}

	@SubscribeEvent
	public static void tooltip(ItemTooltipEvent event) {
		if (!event.getItemStack().is(CccContent.LOCATION_NOTE.get())) {
			return;
		}
		CustomData data = event.getItemStack().get(DataComponents.CUSTOM_DATA);
		if (data == null) {
			return;
		}
		// If the lookup finds nothing, the tooltip is left unchanged.
		ClientFastTravelState.find(data.copyTag().getString("location")).ifPresent(location -> event.getToolTip()
				.add(Component.translatable("item.megabic.castle_coordinate_note.coordinates",
						location.x(), location.y(), location.z())));
	}
}
