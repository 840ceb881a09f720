/*
 * Chooses and swaps encyclopedia items. create gives Esoterica once the course data has
 * knows_esoterica, and Arcana otherwise. reconcile replaces each of the mod's own encyclopedia
 * items with the matching Malum book, or clears the slot when that book is already held. It then
 * marks Malum progression as having the encyclopedia.
 */
package com.elneren.megamalum;

import com.sammy.malum.registry.common.MalumAttachmentTypes;
import com.sammy.malum.registry.common.item.MalumItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

final class MalumBooks {
	private MalumBooks() {
	}

	static ItemStack create(ServerPlayer player) {
		return new ItemStack(SpiritCourse.data(player).getBoolean("knows_esoterica")
				? MalumItems.ENCYCLOPEDIA_ESOTERICA.get() : MalumItems.ENCYCLOPEDIA_ARCANA.get());
	}

	static void reconcile(ServerPlayer player) {
		boolean changed = false;
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			ItemStack stack = player.getInventory().getItem(i);
			if (stack.is(MegaMalum.ENCYCLOPEDIA.get())) {
				// A stack is advanced when its custom data carries megamalum:esoterica or the
				// course already knows Esoterica. The flag is then stored, so later create calls
				// return Esoterica.
				boolean advanced = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
								.copyTag().getBoolean("megamalum:esoterica")
						|| SpiritCourse.data(player).getBoolean("knows_esoterica");
				Item item = advanced ? MalumItems.ENCYCLOPEDIA_ESOTERICA.get()
						: MalumItems.ENCYCLOPEDIA_ARCANA.get();
				// If the inventory already holds that book, the slot is emptied instead of
				// converted, so no second copy appears.
				boolean alreadyPresent = player.getInventory().contains(new ItemStack(item));
				player.getInventory().setItem(i, alreadyPresent ? ItemStack.EMPTY
						: stack.transmuteCopy(item));
				if (advanced) {
					SpiritCourse.data(player).putBoolean("knows_esoterica", true);
				}
				changed = true;
			}
		}
		// Runs on every call when any encyclopedia is held, not only after a conversion.
		if (MalumIntro.hasBook(player)) {
			player.getData(MalumAttachmentTypes.PROGRESSION_DATA).obtainedEncyclopedia = true;
		}
		// Sends the inventory update only when a slot was replaced or cleared.
		if (changed) {
			player.getInventory().setChanged();
			player.containerMenu.broadcastChanges();
		}
	}
}
