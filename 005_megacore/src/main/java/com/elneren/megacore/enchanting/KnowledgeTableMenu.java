/*
 * Enchanting menu with one input slot followed by the 36 player inventory slots, plus one synced
 * data slot holding a revision counter. On the server, broadcastChanges bumps the revision
 * whenever the input stack differs from its last copy. The client sends apply with the revision it
 * saw, so a request made against an older item is rejected. Apply validates the request, charges
 * experience, swaps in the enchanted copy and notifies the tutorial. Closing the menu returns the
 * input item to the player.
 */
package com.elneren.megacore.enchanting;

import com.elneren.megacore.MegaCore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** Server-authoritative enchanting menu with a single input slot and a revision counter. */
public final class KnowledgeTableMenu extends AbstractContainerMenu {
	private final SimpleContainer input = new SimpleContainer(1);
	private final ContainerData state = new SimpleContainerData(1);
	private final Player owner;
	private final BlockPos pos;
	private ItemStack observed = ItemStack.EMPTY;
	private boolean closed;
	private boolean paymentFailureLogged;

	public static KnowledgeTableMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		return new KnowledgeTableMenu(id, inv, buf.readBlockPos());
	}

	public KnowledgeTableMenu(int id, Inventory inv, BlockPos pos) {
		super(EnchantmentContent.MENU.get(), id);
		this.owner = inv.player;
		this.pos = pos.immutable();
		// Slot 0 holds one item and accepts only stacks that some EnchantmentKind accepts.
		addSlot(new Slot(input, 0, 24, 43) {
			@Override
			public int getMaxStackSize() {
				return 1;
			}

			@Override
			public boolean mayPlace(ItemStack stack) {
				for (EnchantmentKind kind : EnchantmentKind.values()) {
					if (kind.accepts(stack)) return true;
				}
				return false;
			}
		});
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Menu slots 1 to 27 map to inventory indexes 9 to 35, the main rows. Slots 28 to
				// 36 below map to hotbar indexes 0 to 8.
				addSlot(new Slot(inv, 9 + col + row * 9, 77 + col * 18, 150 + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			addSlot(new Slot(inv, col, 77 + col * 18, 208));
		}
		addDataSlots(state);
	}

	public ItemStack item() {
		return input.getItem(0);
	}

	public int revision() {
		return state.get(0);
	}

	private void advance() {
		// Masking with Short.MAX_VALUE keeps the counter in 0 to 32767, so 32767 plus 1 wraps to
		// 0.
		state.set(0, (revision() + 1) & Short.MAX_VALUE);
	}

	@Override
	public boolean stillValid(Player player) {
		// Once removed sets closed, the menu stays invalid. It also needs the original owner and a
		// live enchanting table at pos.
		return !closed && player == owner && stillValid(ContainerLevelAccess.create(player.level(), pos), player, Blocks.ENCHANTING_TABLE);
	}

	@Override
	public void broadcastChanges() {
		// A copy is stored because the input stack can be changed in place, so comparing against
		// the same instance would never see a difference.
		if (owner instanceof ServerPlayer && !ItemStack.matches(observed, item())) {
			observed = item().copy();
			advance();
		}
		super.broadcastChanges();
	}

	public void apply(ServerPlayer player, int expectedRevision, int index) {
		if (player != owner || player.containerMenu != this || !stillValid(player)) {
			return;
		}
		// Runs first so that any pending input change bumps the revision before the comparison.
		broadcastChanges();
		if (expectedRevision != revision() || index < 0 || index >= EnchantmentKind.values().length) return;
		// The revision is consumed before the remaining checks, so the same revision can never be
		// applied twice, even when a later check rejects it.
		advance();
		EnchantmentKind kind = EnchantmentKind.values()[index];
		if (!kind.accepts(item()) || !EnchantmentKnowledge.knows(player, kind)
				|| EnchantmentKnowledge.has(item(), kind)) return;
		// Players with infinite materials skip the experience check.
		if (!player.hasInfiniteMaterials() && EnchantmentKnowledge.experience(player) < kind.experienceCost) return;
		var enchantment = player.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(kind.key);
		ItemStack result = EnchantmentKnowledge.enchantedCopy(item(), enchantment);
		int experienceBefore = EnchantmentKnowledge.experience(player);
		if (!EnchantmentExperiencePayment.charge(player, kind.experienceCost)) {
			// Logged only once per menu instance. The player still gets a message on every failed
			// attempt.
			if (!paymentFailureLogged) {
				MegaCore.LOGGER.warn("Enchanting payment rejected: player={} effect={} cost={} xp={} revision={} table={}",
						player.getUUID(), kind.id, kind.experienceCost, experienceBefore, expectedRevision, pos);
				paymentFailureLogged = true;
			}
			player.displayClientMessage(Component.translatable("enchanting.megacore.payment_failed"), false);
			broadcastChanges();
			return;
		}
		// The input is replaced only after the charge succeeds, so a failed payment leaves the
		// item untouched.
		input.setItem(0, result);
		MegaCore.LOGGER.info("Enchanting applied: player={} effect={} mode={} cost={} xpBefore={} xpAfter={} revision={} table={}",
				player.getUUID(), kind.id, player.gameMode.getGameModeForPlayer(),
				player.hasInfiniteMaterials() ? 0 : kind.experienceCost, experienceBefore,
				EnchantmentKnowledge.experience(player), expectedRevision, pos);
		EnchantmentTutorial.applied(player);
		player.level().playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.8F, 1.0F);
		broadcastChanges();
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Shift-click moves from the input to the player slots, searching from the end, or from
		// the player slots into the input only when slot 0 accepts the stack. Returning EMPTY
		// stops the caller from repeating the move.
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		var slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack copy = stack.copy();
		if (index == 0 ? !moveItemStackTo(stack, 1, slots.size(), true)
				: !slots.getFirst().mayPlace(stack) || !moveItemStackTo(stack, 0, 1, false)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		slot.onTake(player, stack);
		broadcastChanges();
		return copy;
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// The closed guard returns the input item only once and only on the server.
		if (!closed && !player.level().isClientSide) clearContainer(player, input);
		closed = true;
	}
}
