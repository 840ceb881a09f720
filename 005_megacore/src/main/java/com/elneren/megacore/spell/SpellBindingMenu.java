/*
 * Menu for binding spells onto books: three input slots (bindable item, lapis, scroll) followed by
 * the player inventory. The server computes the offer list, and broadcastChanges pushes it to the
 * client with a revision number whenever it changes; the client stores it through accept. act
 * handles a client request tagged with the revision the client last saw. It resyncs first and
 * drops stale requests, then recomputes the chosen offer before binding or forgetting and charging
 * levels, lapis and a scroll.
 */
package com.elneren.megacore.spell;

import com.elneren.megacore.network.SpellBindingSyncPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SpellBindingMenu extends AbstractContainerMenu {
	/**
	 * For a plain book, id is the spell book item to create; otherwise it is a spell id. cost is
	 * the levels spent, requirement the minimum level, lapis the count consumed, and bound means
	 * the spell is already on the book.
	 */
	public record Offer(String id, int cost, int requirement, int lapis, boolean bound, boolean available) {}
	private final SimpleContainer input = new SimpleContainer(3);
	private final Player owner;
	private final BlockPos position;
	/**
	 * observed, observedBook and observedScroll hold what was last sent to the client and are
	 * compared in broadcastChanges.
	 */
	private List<Offer> observed = List.of();
	private ItemStack observedBook = ItemStack.EMPTY;
	private ItemStack observedScroll = ItemStack.EMPTY;
	/**
	 * Increases on the server with each sync; on the client it is set only through accept.
	 */
	private int revision;
	/**
	 * Set once in removed; it makes stillValid false and stops further syncs.
	 */
	private boolean closed;

	public SpellBindingMenu(int containerId, Inventory inventory, BlockPos position) {
		super(SpellBookContent.MENU.get(), containerId);
		this.owner = inventory.player;
		this.position = position.immutable();
		addSlot(new Slot(input, 0, 17, 33) { @Override public boolean mayPlace(ItemStack stack) { return bindable(stack); }
			@Override public int getMaxStackSize() { return 1; }});
		addSlot(new Slot(input, 1, 17, 65) { @Override public boolean mayPlace(ItemStack stack) { return stack.is(Items.LAPIS_LAZULI); }});
		addSlot(new Slot(input, 2, 17, 97) { @Override public boolean mayPlace(ItemStack stack) { return stack.is(SpellBookContent.SCROLL.get()); }});
		// Menu indices 3–29 are the main inventory and 30–38 the hotbar; quickMoveStack treats
		// everything from 3 up as player inventory.
		for (int row = 0; row < 3; row++)
			for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, 9 + row * 9 + column,
					64 + column * 18, 148 + row * 18));
		for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 64 + column * 18, 206));
	}
	private static boolean bindable(ItemStack stack) {
		return stack.is(Items.BOOK) || stack.getItem() instanceof SpellBookItem
				|| stack.is(TagKey.create(Registries.ITEM,
						ResourceLocation.parse("megacore:spell_bindable")));
	}

	public int revision() { return revision; }
	public List<Offer> offers() { return observed; }
	public void accept(int sentRevision, List<Offer> offers) { revision = sentRevision; observed = List.copyOf(offers); }
	@Override public boolean stillValid(Player player) {
		// player == owner limits the menu to the player who opened it.
		return !closed && player == owner && stillValid(ContainerLevelAccess.create(player.level(), position),
				player, SpellBookContent.TABLE.get());
	}

	private List<Offer> calculate() {
		ItemStack book = input.getItem(0), lapis = input.getItem(1), scroll = input.getItem(2);
		if (book.isEmpty()) return List.of();
		boolean creative = owner.getAbilities().instabuild;
		// A plain book gets two fixed offers that turn it into a spell book for one level and no
		// lapis.
		if (book.is(Items.BOOK)) return List.of(
				new Offer("megacore:spell_book", 1, 1, 0, false, creative || owner.experienceLevel >= 1),
				new Offer("megacore:archer_spell_book", 1, 1, 0, false, creative || owner.experienceLevel >= 1));
		Set<ResourceLocation> existing = SpellAccess.bound(book);
		Set<ResourceLocation> scrollSpells = SpellAccess.bound(scroll);
		String pool = book.getItem() instanceof SpellBookItem spellBook ? spellBook.pool() : "weapon";
		int power = libraryPower();
		List<Offer> offers = new ArrayList<>();
		// Sorting by id keeps the offer order stable, which broadcastChanges needs because it
		// compares whole lists with equals.
		SpellRepository.all().values().stream().sorted(Comparator.comparing(spell -> spell.id().toString())).forEach(spell -> {
			var definition = spell.source();
			int tier = GsonHelper.getAsInt(definition, "tier", 0);
			// Spells with tier 0 or no tier are never offered. Pool "*" accepts every pool; any
			// other pool must equal the definition's pool, which defaults to "weapon", as does the
			// pool of a bindable item that is not a SpellBookItem.
			if (tier <= 0 || !(pool.equals("*") || pool.equals(GsonHelper.getAsString(definition, "pool", "weapon")))) return;
			boolean scrolled = !scrollSpells.isEmpty();
			// When the scroll carries spells, only those spells are offered.
			if (scrolled && !scrollSpells.contains(spell.id())) return;
			// A tier 2 spell without a scroll defaults to cost 6, requirement 20 and 6 lapis; with
			// a scroll it costs scroll_level_cost (default 1), needs level 1 and no lapis.
			int level = scrolled ? GsonHelper.getAsInt(definition, "scroll_level_cost", 1)
					: GsonHelper.getAsInt(definition, "learn_cost", tier * 3);
			int required = scrolled ? 1 : GsonHelper.getAsInt(definition, "learn_requirement", tier * 10);
			int lapisUse = scrolled ? 0 : tier * 3;
			// A book holds at most 9 spells; an already bound spell counts as available so it can
			// still be forgotten.
			boolean bound = existing.contains(spell.id()), space = bound || existing.size() < 9;
			// Unless power is at least 18, 10 + 1.5 × power must reach the requirement:
			// requirement 20 needs power 7 (20.5), and power 6 gives only 19.
			boolean available = bound || creative || (space && owner.experienceLevel >= Math.max(level, required)
					&& lapis.getCount() >= lapisUse && (lapisUse == 0 || lapis.is(Items.LAPIS_LAZULI))
					&& (scrolled || power >= 18 || 10d + power * 1.5d >= required));
			offers.add(new Offer(spell.id().toString(), level, required, lapisUse, bound, available));
		});
		return List.copyOf(offers);
	}
	// Counts power-providing blocks on the ring two blocks out, each needing an empty block between it and the table.
	private int libraryPower() {
		int power = 0;
		// Scans 16 ring positions on each of two layers, the table's level and one above, so power
		// runs from 0 to 32.
		for (int layer = 0; layer <= 1; layer++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
			if (Math.max(Math.abs(x), Math.abs(z)) != 2) continue;
			// Integer division maps x=±2 to ±1 and x=±1 to 0, so the corner (2,2) checks (1,1) and
			// the edge (2,1) checks (1,0).
			BlockPos middle = position.offset(x / 2, layer, z / 2), outside = position.offset(x, layer, z);
			if (owner.level().isEmptyBlock(middle) && owner.level().getBlockState(outside).is(BlockTags.ENCHANTMENT_POWER_PROVIDER)) power++;
		}
		return power;
	}
	@Override public void broadcastChanges() {
		super.broadcastChanges();
		// Only the server side of an open menu computes and sends offers.
		if (!(owner instanceof ServerPlayer player) || closed) return;
		List<Offer> nextOffers = calculate();
		// A resend also happens when the book or scroll stack changes even though the offer list
		// stays the same.
		if (!nextOffers.equals(observed) || !ItemStack.matches(observedBook, input.getItem(0))
				|| !ItemStack.matches(observedScroll, input.getItem(2))) {
			observed = nextOffers;
			// Copies are stored so that later in-place changes to the slot stacks, such as bind or
			// shrink, still show up as differences.
			observedBook = input.getItem(0).copy();
			observedScroll = input.getItem(2).copy();
			revision++;
			PacketDistributor.sendToPlayer(player, new SpellBindingSyncPayload(containerId, revision, observed));
		}
	}
	/**
	 * operation is an offer id; forget true removes a bound spell, and false binds a spell or
	 * converts a plain book.
	 */
	public void act(ServerPlayer player, int expectedRevision, String operation, boolean forget) {
		if (!stillValid(player) || player.containerMenu != this) return;
		// Resyncing first makes revision current, so a request built from an older offer list is
		// dropped.
		broadcastChanges();
		if (revision != expectedRevision) return;
		Offer offer = calculate().stream().filter(candidate -> candidate.id().equals(operation)).findFirst().orElse(null);
		// Binding needs an unbound offer and forgetting a bound one; a plain-book offer is never
		// bound, so it can only be taken with forget false.
		if (offer == null || !offer.available() || offer.bound() != forget) return;
		ItemStack currentBook = input.getItem(0);
		ResourceLocation spell = ResourceLocation.parse(operation);
		// The book slot holds one item, so the single plain book is replaced by a new archer book
		// when the id path is archer_spell_book, and by the generic book otherwise.
		if (currentBook.is(Items.BOOK)) input.setItem(0, spell.getPath().equals("archer_spell_book")
				? SpellBookContent.ARCHER_BOOK.get().getDefaultInstance() : SpellBookContent.SPELL_BOOK.get().getDefaultInstance());
		else {
			LinkedHashSet<ResourceLocation> bound = new LinkedHashSet<>(SpellAccess.bound(currentBook));
			if (forget) bound.remove(spell);
			else if (bound.size() >= 9 || !bound.add(spell)) return;
			SpellAccess.bind(currentBook, bound);
			// A scroll is used up only when binding from it outside creative mode.
			if (!forget && !player.getAbilities().instabuild && !SpellAccess.bound(input.getItem(2)).isEmpty())
				input.getItem(2).shrink(1);
		}
		// Binding and book conversion charge the offer's levels and lapis; forgetting is free.
		if (!forget && !player.getAbilities().instabuild) {
			player.giveExperienceLevels(-offer.cost());
			input.getItem(1).shrink(offer.lapis());
		}
		input.setChanged();
		// Sends the new offers at once instead of waiting for the next tick.
		broadcastChanges();
	}
	@Override public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack source = slot.getItem(), copy = source.copy();
		// Input slots empty into the inventory, with reverse filling putting items in the hotbar
		// first. Lapis goes to slot 1, scrolls to slot 2 and bindable items to slot 0; anything
		// else is not moved.
		if (index < 3) { if (!moveItemStackTo(source, 3, slots.size(), true)) return ItemStack.EMPTY; }
		else if (source.is(Items.LAPIS_LAZULI)) { if (!moveItemStackTo(source, 1, 2, false)) return ItemStack.EMPTY; }
		else if (source.is(SpellBookContent.SCROLL.get())) { if (!moveItemStackTo(source, 2, 3, false)) return ItemStack.EMPTY; }
		else if (!bindable(source) || !moveItemStackTo(source, 0, 1, false)) return ItemStack.EMPTY;
		if (source.isEmpty()) slot.set(ItemStack.EMPTY);
		else slot.setChanged();
		slot.onTake(player, source);
		return copy;
	}
	@Override public void removed(Player player) {
		super.removed(player);
		// The closed guard hands back the input items only once, even if removed is called twice.
		if (closed) return;
		closed = true;
		if (!player.level().isClientSide) clearContainer(player, input);
	}
}
