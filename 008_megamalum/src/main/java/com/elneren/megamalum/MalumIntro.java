/*
 * Runs the starter kit for the first_pages quest. beginOrRecover starts the quest through the town
 * smith NPC and begins or re-requests the grant. deliver is called from beginOrRecover, on login
 * and every 20 ticks, and hands out any pending book and soulstone through StarterGrant. The grant
 * state lives under megamalum:starter in the player's persistent data and is loaded and saved
 * whole each time. It is copied to the new player entity on clone. A player is eligible when they
 * hold the intro quest or have completed megabic:shelter_01_meet_smith.
 */
package com.elneren.megamalum;

import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class MalumIntro {
	public static final ResourceLocation TORVIN = ResourceLocation.parse("megabic:town_smith");
	public static final ResourceLocation QUEST = ResourceLocation.parse("megamalum:first_pages");
	public static final ResourceLocation READ = ResourceLocation.parse("megamalum:read_encyclopedia");
	public static final ResourceLocation DISCUSS = ResourceLocation.parse("megamalum:discuss_well");
	public static final ResourceLocation DISCUSSED = ResourceLocation.parse("megamalum:discuss_well_done");
	public static final ResourceLocation SOULSTONE = ResourceLocation.parse("malum:refined_soulstone");
	private static final String DATA = "megamalum:starter";

	private MalumIntro() {
	}

	public static StarterGrant state(ServerPlayer player) {
		return StarterGrant.load(player.getPersistentData().getCompound(DATA));
	}

	private static void save(ServerPlayer player, StarterGrant state) {
		player.getPersistentData().put(DATA, state.save());
	}

	public static boolean eligible(ServerPlayer player) {
		return QuestProgress.hasQuest(player, QUEST)
				|| QuestService.isCompleted(player,
						ResourceLocation.parse("megabic:shelter_01_meet_smith"));
	}

	public static boolean hasBook(ServerPlayer player) {
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			// Malum's two encyclopedias are matched by registry id string, alongside the mod's own
			// ENCYCLOPEDIA item.
			String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
			if (stack.is(MegaMalum.ENCYCLOPEDIA.get()) || id.equals("malum:encyclopedia_arcana")
					|| id.equals("malum:encyclopedia_esoterica")) {
				return true;
			}
		}
		return false;
	}

	public static boolean beginOrRecover(ServerPlayer player) {
		if (!eligible(player)) {
			return false;
		}
		// Activation is attempted only when the player lacks the quest. A refused activation
		// returns false without touching the grant.
		if (!QuestProgress.hasQuest(player, QUEST)
				&& !QuestActivationAuthority.activate(player,
						new QuestActivationIntent.Npc(QUEST, TORVIN))) {
			return false;
		}
		StarterGrant before = state(player);
		// A grant that has already started is asked to recover the book, and a fresh one is begun.
		// deliver then tries to hand items out immediately.
		save(player, before.started() ? before.recoverBook() : before.begin());
		deliver(player);
		// The message reflects the state after delivery and reports pending while anything is
		// still owed.
		player.displayClientMessage(Component.translatable(state(player).pending()
				? "message.megamalum.pending" : "message.megamalum.received"), false);
		return true;
	}

	public static void deliver(ServerPlayer player) {
		StarterGrant before = state(player);
		// Starts the grant for players who received the quest some other way.
		if (!before.started() && QuestProgress.hasQuest(player, QUEST)) {
			before = before.begin();
			save(player, before);
		}
		// Converts any mod encyclopedia before hasBook is checked. The second call after delivery
		// marks Malum progression once a book has been added.
		MalumBooks.reconcile(player);
		if (!before.pending()) {
			return;
		}
		// The callback builds either the book or count soulstone and adds it to the inventory. It
		// returns the count left in the stack, since Inventory.add shrinks the stack by what it
		// inserted.
		StarterGrant after = before.deliver(hasBook(player), (kind, count) -> {
			ItemStack stack = kind == StarterGrant.Kind.BOOK ? MalumBooks.create(player)
					: new ItemStack(BuiltInRegistries.ITEM.get(SOULSTONE), count);
			if (stack.isEmpty()) {
				throw new IllegalStateException("Missing required Malum item: " + SOULSTONE);
			}
			player.getInventory().add(stack);
			return stack.getCount();
		});
		save(player, after);
		MalumBooks.reconcile(player);
		// Sends the inventory update only when the grant state actually changed.
		if (!after.equals(before)) {
			player.getInventory().setChanged();
			player.containerMenu.broadcastChanges();
		}
	}

	public static void onTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
			deliver(player);
		}
	}

	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			deliver(player);
		}
	}

	public static void onClone(PlayerEvent.Clone event) {
		// The tag is copied so the old and new entities do not share one compound. Nothing is
		// written when the original had no starter data.
		if (event.getOriginal().getPersistentData().contains(DATA)) {
			event.getEntity().getPersistentData().put(DATA,
					event.getOriginal().getPersistentData().getCompound(DATA).copy());
		}
	}
}
