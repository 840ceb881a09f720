/*
 * Runs a three-step enchanting lesson quest from server-side player events: read a lesson book,
 * obtain an enchanting table, and apply an enchantment. The tick listener and the book, table and
 * application hooks all end in reconcile. Reconcile scans the cursor stack and the inventory,
 * folds what it finds into the player's stored EnchantmentTutorialProgress through remember, and
 * mirrors that progress into the quest's objective data as read, table and apply booleans. Holding
 * a book activates a missing or locked quest. While the quest is active, having all three flags
 * fires the completion trigger, and the row provider registered here draws the same flags.
 */
package com.elneren.megacore.enchanting;

import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.api.QuestObjectiveRow;
import com.elneren.megacore.quest.api.QuestObjectiveRowProvider;
import com.elneren.megacore.quest.api.QuestObjectiveRowRegistry;

import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Finds the lesson book and practical application through authoritative player events. */
public final class EnchantmentTutorial {
	/**
	 * QUEST is the quest whose objective data holds the flags. FOUND_BOOK is the activation
	 * trigger, and COMPLETED is the external trigger sent once all three flags are set.
	 */
	public static final ResourceLocation QUEST = id("enchanting_first_item");
	public static final ResourceLocation FOUND_BOOK = id("enchanting_book_received");
	public static final ResourceLocation COMPLETED = id("enchanting_first_item_completed");

	private EnchantmentTutorial() {
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("megacore", path);
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(EnchantmentTutorial::tick);
		QuestObjectiveRowRegistry.register(new QuestObjectiveRowProvider() {
			@Override
			public ResourceLocation questId() {
				return QUEST;
			}

			@Override
			public List<QuestObjectiveRow> rows(ServerPlayer player, QuestDefinition definition) {
				// Each row shows 1 of 1 or 0 of 1, read from the booleans that remember writes.
				// The book icon is recomputed on every call.
				CompoundTag state = QuestProgress.objectiveSnapshot(player, QUEST);
				return List.of(
						new QuestObjectiveRow("read", "enchanting.megacore.lesson.read",
								state.getBoolean("read") ? 1 : 0, 1, bookIcon(player)),
						new QuestObjectiveRow("table", "enchanting.megacore.lesson.table",
								state.getBoolean("table") ? 1 : 0, 1, "minecraft:enchanting_table"),
						new QuestObjectiveRow("apply", "enchanting.megacore.lesson.apply",
								state.getBoolean("apply") ? 1 : 0, 1));
			}
		});
	}

	/**
	 * Only server players are reconciled, so quest state is never touched from the client.
	 */
	private static void tick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			reconcile(player);
		}
	}

	public static void receivedBook(ServerPlayer player) {
		reconcile(player, true);
	}

	/**
	 * Opening the table menu counts as obtaining a table, even when no table item is in the
	 * inventory.
	 */
	public static void usedTable(ServerPlayer player) {
		remember(player, true, false);
		reconcile(player);
	}

	public static void applied(ServerPlayer player) {
		remember(player, true, true);
		reconcile(player);
	}

	public static void reconcile(ServerPlayer player) {
		reconcile(player, false);
	}

	/**
	 * The justReceivedBook flag forces book to true, because KnowledgeBookItem.use calls
	 * receivedBook before the book is learned and possibly consumed, so the scan alone could miss
	 * it.
	 */
	private static void reconcile(ServerPlayer player, boolean justReceivedBook) {
		// Spectators, an undefined quest and an already completed quest return before any stored
		// state changes.
		if (player.isSpectator() || QuestRepository.get(QUEST).isEmpty() || QuestService.isCompleted(player, QUEST)) {
			return;
		}
		boolean book = justReceivedBook || learned(player);
		// The stack on the cursor is checked too, because an item held there is not in any
		// inventory slot.
		boolean table = isTable(player.containerMenu.getCarried());
		book |= isBook(player.containerMenu.getCarried());
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			book |= isBook(stack);
			table |= isTable(stack);
		}
		// Application is passed as false here, so only the table can be newly observed. Remember
		// also copies the read flag from learned.
		remember(player, table, false);
		// Activation happens only when the quest is absent or LOCKED, so an active or finished
		// quest is never re-activated.
		if (book && (!QuestProgress.hasQuest(player, QUEST)
				|| QuestProgress.status(player, QUEST) == QuestStatus.LOCKED)) {
			QuestActivationAuthority.activate(player, new QuestActivationIntent.World(QUEST, FOUND_BOOK));
		}
		// Status is read again after the possible activation, so the same call can go on to
		// refresh rows or complete the quest.
		if (!QuestProgress.hasQuest(player, QUEST) || QuestProgress.status(player, QUEST) != QuestStatus.ACTIVE) {
			return;
		}
		CompoundTag shared = QuestProgress.objectiveSnapshot(player, QUEST);
		if (shared.getBoolean("read") && shared.getBoolean("table") && shared.getBoolean("apply")) {
			QuestService.onExternalTrigger(player, COMPLETED);
		} else if (player.tickCount % 10 == 0 || justReceivedBook) {
			QuestService.refreshObjectiveRows(player);
		}
	}

	/**
	 * The stored progress is written back only when observe changed it. The quest flags here are
	 * only ever set to true and never cleared.
	 */
	private static void remember(ServerPlayer player, boolean table, boolean application) {
		EnchantmentTutorialProgress before = player.getData(EnchantmentKnowledge.TUTORIAL);
		EnchantmentTutorialProgress after = before.observe(table, application);
		if (!before.equals(after)) {
			player.setData(EnchantmentKnowledge.TUTORIAL, after);
		}
		CompoundTag shared = QuestProgress.objectiveData(player, QUEST);
		if (learned(player)) {
			shared.putBoolean("read", true);
		}
		if (after.tableObtained()) {
			shared.putBoolean("table", true);
		}
		if (after.applied()) {
			shared.putBoolean("apply", true);
		}
	}

	/**
	 * True when any stored knowledge key maps to an EnchantmentKind. Unknown keys are ignored, and
	 * an empty set gives false.
	 */
	private static boolean learned(ServerPlayer player) {
		return ((Set<?>) player.getData(EnchantmentKnowledge.KNOWLEDGE)).stream().anyMatch(key -> EnchantmentKind.byId((String) key) != null);
	}

	private static boolean isBook(ItemStack stack) {
		return !stack.isEmpty() && stack.getItem() instanceof KnowledgeBookItem;
	}

	/**
	 * Both the vanilla enchanting table and the mod's TABLE_ITEM count as a table.
	 */
	private static boolean isTable(ItemStack stack) {
		return stack.is(Items.ENCHANTING_TABLE) || stack.is((Item) EnchantmentContent.TABLE_ITEM.get());
	}

	/**
	 * Icon precedence is the first known kind in values order, then the first book in the
	 * inventory, then a book on the cursor, and finally the plain book.
	 */
	private static String bookIcon(ServerPlayer player) {
		for (EnchantmentKind kind : EnchantmentKind.values()) {
			if (EnchantmentKnowledge.knows(player, kind)) {
				return "megacore:enchantment_book_" + kind.id;
			}
		}
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			if (player.getInventory().getItem(slot).getItem() instanceof KnowledgeBookItem book) {
				return "megacore:enchantment_book_" + book.kind.id;
			}
		}
		if (player.containerMenu.getCarried().getItem() instanceof KnowledgeBookItem book) {
			return "megacore:enchantment_book_" + book.kind.id;
		}
		return "minecraft:book";
	}
}
