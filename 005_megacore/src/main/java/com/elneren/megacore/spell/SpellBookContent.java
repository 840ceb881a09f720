/*
 * Registers the spell binding table and its item, the generic and archer spell books, the scroll
 * and the binding menu type in the megacore namespace. register must receive the mod event bus so
 * that the deferred holders used elsewhere, such as MENU and SCROLL, get filled. The menu factory
 * reads the table position from the buffer written by SpellBindingBlock. The tools tab also gets
 * one scroll per archer spell and an archer book bound with all of them.
 */
package com.elneren.megacore.spell;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SpellBookContent {
	/**
	 * Paths in the megacore namespace, used only for the creative starter items below.
	 */
	public static final List<String> ARCHER_SPELLS = List.of(
			"archer_barrage", "archer_roots", "archer_magic_arrow", "archer_rain",
			"hunters_mark", "spirit_wolves");
	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("megacore");
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
	private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(BuiltInRegistries.MENU, "megacore");
	public static final DeferredBlock<SpellBindingBlock> TABLE = BLOCKS.registerBlock("spell_binding_table", SpellBindingBlock::new,
			BlockBehaviour.Properties.of().strength(2.5f).sound(SoundType.STONE).noOcclusion());
	public static final DeferredItem<BlockItem> TABLE_ITEM = ITEMS.registerSimpleBlockItem(TABLE);
	public static final DeferredItem<SpellBookItem> SPELL_BOOK = ITEMS.register("spell_book",
			() -> new SpellBookItem("*", new Item.Properties().stacksTo(1)));
	public static final DeferredItem<SpellBookItem> ARCHER_BOOK = ITEMS.register("archer_spell_book",
			() -> new SpellBookItem("archer", new Item.Properties().stacksTo(1)));
	public static final DeferredItem<SpellScrollItem> SCROLL = ITEMS.register("spell_scroll",
			() -> new SpellScrollItem(new Item.Properties().stacksTo(1)));
	public static final DeferredHolder<MenuType<?>, MenuType<SpellBindingMenu>> MENU = MENUS.register("spell_binding",
			() -> IMenuTypeExtension.create((id, inventory, buffer) -> new SpellBindingMenu(id, inventory, buffer.readBlockPos())));
	private SpellBookContent() {}
	public static void register(IEventBus modEventBus) {
		BLOCKS.register(modEventBus); ITEMS.register(modEventBus); MENUS.register(modEventBus);
		modEventBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
			if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) event.accept(TABLE_ITEM);
			if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
				event.accept(SPELL_BOOK); event.accept(ARCHER_BOOK); event.accept(SCROLL);
				// A ready-made archer book, bound with every spell in ARCHER_SPELLS.
				ItemStack starter = ARCHER_BOOK.get().getDefaultInstance();
				LinkedHashSet<ResourceLocation> starterSpells = new LinkedHashSet<>();
				for (String id : ARCHER_SPELLS) {
					ResourceLocation spell = ResourceLocation.fromNamespaceAndPath("megacore", id);
					starterSpells.add(spell);
					ItemStack scroll = SCROLL.get().getDefaultInstance();
					// Each scroll carries exactly one spell, so at the table it limits the offers
					// to that spell.
					SpellAccess.bind(scroll, Set.of(spell));
					event.accept(scroll);
				}
				SpellAccess.bind(starter, starterSpells);
				event.accept(starter);
			}
		});
	}
}
