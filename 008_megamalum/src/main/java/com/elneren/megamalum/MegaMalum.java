/*
 * Entry point of the mod: it registers a single-stack encyclopedia item and wires the other game
 * systems' listeners onto the mod bus and the game bus. The item reads a boolean
 * "megamalum:esoterica" flag from its custom data, both for its tooltip and for the screen it
 * opens on the client. Using it on the server also reports a quest trigger and passes the stack to
 * the spirit course. The creative tab hook adds Malum's two encyclopedias and pre-attuned weapons.
 * The narration listener picks one addendum key for Torvin's dialogue based on the player's course
 * and intro progress.
 */
package com.elneren.megamalum;

import com.elneren.megacore.npc.NpcNarrationEvent;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megamalum.client.EncyclopediaScreen;
import com.sammy.malum.registry.common.item.MalumItems;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(MegaMalum.ID)
public final class MegaMalum {
	public static final String ID = "megamalum";
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);

	/**
	 * Capped at one per stack, so the custom-data flag always describes exactly one book.
	 */
	public static final DeferredItem<Item> ENCYCLOPEDIA = ITEMS.register("encyclopedia", () -> new Item(new Item.Properties().stacksTo(1)) {
		@Override
		public void appendHoverText(final ItemStack stack, final TooltipContext context,
				final List<Component> tooltip, final TooltipFlag flag) {
			// A stack with no custom data falls back to an empty tag, whose missing key reads as
			// false, so plain books get no extra line.
			if (stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
					.copyTag().getBoolean("megamalum:esoterica")) {
				tooltip.add(Component.translatable("item.megamalum.esoterica"));
			}
		}

		@Override
		public InteractionResultHolder<ItemStack> use(final Level level, final Player player,
				final InteractionHand hand) {
			final ItemStack stack = player.getItemInHand(hand);
			// use runs on both sides: the client opens the screen and the server records progress.
			if (level.isClientSide) {
				EncyclopediaScreen.open(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
						.copyTag().getBoolean("megamalum:esoterica"));
			}
			// Quest and course updates need a ServerPlayer, so they happen only on the logical
			// server.
			if (player instanceof ServerPlayer serverPlayer) {
				QuestService.onExternalTrigger(serverPlayer, MalumIntro.READ);
				SpiritCourse.readBook(serverPlayer, stack);
			}
			// sidedSuccess reports success on both sides and still returns the same held stack.
			return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
		}
	});

	public MegaMalum(final IEventBus bus) {
		ITEMS.register(bus);
		WellWorldgen.register(bus);
		WellTrial.register();
		SpiritCourse.register();
		SoulAttunement.register();
		// Payload registration is a mod-bus event, unlike the MalumIntro and narration hooks
		// below, which listen on the game bus.
		bus.addListener(WorkshopProgressPayload::register);
		bus.addListener(this::commonSetup);
		bus.addListener(this::creative);
		NeoForge.EVENT_BUS.addListener(MalumIntro::onTick);
		NeoForge.EVENT_BUS.addListener(MalumIntro::onLogin);
		NeoForge.EVENT_BUS.addListener(MalumIntro::onClone);
		NeoForge.EVENT_BUS.addListener(this::narration);
	}

	private void commonSetup(final FMLCommonSetupEvent event) {
		// enqueueWork defers the decoration to the main thread after the parallel setup phase has
		// finished.
		event.enqueueWork(() -> NpcRoleRegistry.decorate(MalumIntro.TORVIN, TorvinMalumRole::new));
	}

	private void creative(final BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
			event.accept(MalumItems.ENCYCLOPEDIA_ARCANA.get());
			event.accept(MalumItems.ENCYCLOPEDIA_ESOTERICA.get());
		}
		// Each of the three megacore weapon ids is added as an attuned copy built by
		// SoulAttunement.
		if (event.getTabKey() == CreativeModeTabs.COMBAT) {
			for (final String id : List.of(
					"megacore:weathered_greatsword",
					"megacore:weathered_bow",
					"megacore:weathered_dagger"))
				event.accept(SoulAttunement.creativeVariant(id));
		}
	}

	private void narration(final NpcNarrationEvent event) {
		// Only Torvin's narration is handled, and an addendum already set by another listener is
		// left untouched.
		if (!event.roleId().equals(MalumIntro.TORVIN) || !event.addendumKey().isEmpty())
			return;
		// The checks run in priority order, and the first match wins. For example, an active
		// lesson with text key "k" yields "k.offer" even when the intro has started. If no branch
		// matches, no addendum is set.
		final CourseLesson active = SpiritCourse.active(event.player());
		if (active != null) {
			event.setAddendumKey(active.textKey() + ".offer");
		} else if (MalumIntro.state(event.player()).started()) {
			event.setAddendumKey(MalumIntro.state(event.player()).pending()
					? "dialogue.megamalum.pending"
					: "dialogue.megamalum.after");
		} else if (MalumIntro.eligible(event.player())) {
			event.setAddendumKey("dialogue.megamalum.offer");
		} else if (NpcRoleRegistry.find(MalumIntro.TORVIN).orElseThrow().dialogue(event.player()).options().stream()
				.anyMatch(option -> "swear_oath".equals(option.id()))) {
			event.setAddendumKey("dialogue.megamalum.before");
		}
	}
}
