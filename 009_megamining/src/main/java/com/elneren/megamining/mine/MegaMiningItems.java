/*
 * Registers one spawn egg item per MineResidentArchetype, keeps them in an EnumMap and lists them
 * in the vanilla spawn-egg creative tab. register must run on the mod event bus so that both the
 * items and the tab listener take effect.
 */
package com.elneren.megamining.mine;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MegaMiningItems {
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megamining");
	private static final Map<MineResidentArchetype, DeferredItem<MineResidentSpawnEggItem>> SPAWN_EGGS =
			new EnumMap<>(MineResidentArchetype.class);

	static {
		// Runs at class load. Each lambda captures its own archetype, and an archetype whose id is
		// x gets the item x_spawn_egg.
		for (MineResidentArchetype archetype : MineResidentArchetype.values()) {
			SPAWN_EGGS.put(archetype, ITEMS.register(archetype.id() + "_spawn_egg",
					() -> new MineResidentSpawnEggItem(archetype, new Item.Properties())));
		}
	}

	private MegaMiningItems() {}

	public static DeferredItem<MineResidentSpawnEggItem> spawnEgg(MineResidentArchetype archetype) {
		return SPAWN_EGGS.get(archetype);
	}

	public static void register(IEventBus modEventBus) {
		ITEMS.register(modEventBus);
		modEventBus.addListener(MegaMiningItems::addCreativeTabContents);
	}

	private static void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
		// Every other tab is ignored, and eggs are added in enum order.
		if (event.getTabKey() != CreativeModeTabs.SPAWN_EGGS) {
			return;
		}
		for (MineResidentArchetype archetype : MineResidentArchetype.values()) {
			event.accept(spawnEgg(archetype));
		}
	}
}
