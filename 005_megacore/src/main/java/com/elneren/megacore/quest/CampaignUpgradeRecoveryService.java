/*
 * Compares the player's stored enhancement level with the campaign floor. When the level is below
 * that floor and no usable stone is already within reach, it hands over a whetstone tagged in
 * custom data with the owner UUID, a kind and a target level. The same tag is read back to refuse
 * use by another player or once it is stale, to add tooltip lines, and to turn weapon-kind tags
 * into enhancement-kind ones. The weapon flags in the result are never set.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.enhancement.EnhancementItems;
import com.elneren.megacore.enhancement.EnhancementStoneItem;
import com.elneren.megacore.loot.WeaponProgressData;
import com.elneren.megacore.loot.WeaponProgressService;
import com.elneren.megacore.upgrade.EquipmentTableMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Grants player-bound enhancement materials when stored enhancement is below the campaign floor. */
public final class CampaignUpgradeRecoveryService {
	/**
	 * Tag layout: a compound under ROOT holding OWNER as a UUID string, KIND, and TARGET as an int
	 * level.
	 */
	private static final String ROOT = "megacore_campaign_recovery";
	private static final String OWNER = "owner";
	private static final String KIND = "kind";
	private static final String TARGET = "target";
	private static final String WEAPON = "weapon";
	private static final String ENHANCEMENT = "enhancement";

	private CampaignUpgradeRecoveryService() {
	}

	public static RecoveryResult recover(ServerPlayer player) {
		CampaignPowerSnapshot power = CampaignPowerService.snapshot(player);
		WeaponProgressData stored = WeaponProgressService.get(player);
		// An unmanaged campaign or uninitialized progress gives an all-false result, and nothing
		// is granted.
		if (!power.managed() || !stored.initialized()) return RecoveryResult.unavailable();
		int enhancementLevel = stored.enhancementLevel();

		boolean weaponNeeded = false;
		boolean enhancementNeeded = enhancementLevel < power.enhancementFloor();
		boolean weaponGranted = false;
		boolean enhancementGranted = false;

		boolean materialAlreadyAvailable = false;
		if (enhancementNeeded) {
			// Checking first keeps repeated calls from stacking up stones while the player still
			// holds one that works.
			if (hasApplicableEnhancementMaterial(player, enhancementLevel)) {
				materialAlreadyAvailable = true;
			} else {
				// The stone is bound to the current floor. Example: level 2 with floor 5 yields a
				// whetstone whose target is 5.
				ItemStack recovered = new ItemStack(stoneFor(enhancementLevel));
				bind(recovered, player, ENHANCEMENT, power.enhancementFloor());
				give(player, recovered);
				enhancementGranted = true;
			}
		}
		return new RecoveryResult(true, weaponNeeded, enhancementNeeded,
				weaponGranted, enhancementGranted, materialAlreadyAvailable);
	}

	public static String enhancementUseError(ServerPlayer player, ItemStack stack, int currentLevel) {
		return useError(player, stack, ENHANCEMENT, currentLevel,
				CampaignPowerService.snapshot(player).enhancementFloor());
	}

	public static boolean isBound(ItemStack stack) {
		return bound(stack) != null;
	}

	public static void appendTooltip(ItemStack stack, List<Component> lines) {
		BoundMaterial bound = bound(stack);
		if (bound == null) return;
		String key = "tooltip.megacore.campaign_recovery.enhancement";
		lines.add(Component.translatable(key, bound.target())
				.withStyle(ChatFormatting.YELLOW));
		lines.add(Component.translatable("tooltip.megacore.campaign_recovery.bound")
				.withStyle(ChatFormatting.DARK_GRAY));
	}

	private static boolean hasApplicableEnhancementMaterial(ServerPlayer player, int currentLevel) {
		List<ItemStack> held = new ArrayList<>();
		// Scans every inventory slot, the stack on the cursor and, when the equipment table is
		// open, its material slot, so a stone already placed in the table counts too.
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			held.add(player.getInventory().getItem(slot));
		}
		held.add(player.containerMenu.getCarried());
		if (player.containerMenu instanceof EquipmentTableMenu menu) {
			held.add(menu.material());
		}
		for (ItemStack stack : held) {
			// Unbound stones pass the bound check because useError returns null for them, so any
			// stone whose type allows an attempt at this level is enough.
			if (stack.getItem() instanceof EnhancementStoneItem stone
					&& stone.type().canAttempt(currentLevel)
					&& enhancementUseError(player, stack, currentLevel) == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a message key, or null when use is allowed. A stone is stale if its kind differs, if
	 * the level already reached the target, or if the target exceeds the current floor. For
	 * example, target 5 at level 5 is stale, and so is target 5 after the floor drops to 4.
	 */
	private static String useError(ServerPlayer player, ItemStack stack, String expectedKind,
			int currentLevel, int requiredFloor) {
		BoundMaterial bound = bound(stack);
		if (bound == null) return null;
		if (!player.getUUID().toString().equals(bound.owner()))
			return "message.megacore.campaign_recovery.wrong_owner";
		if (!expectedKind.equals(bound.kind()) || currentLevel >= bound.target()
				|| bound.target() > requiredFloor) {
			return "message.megacore.campaign_recovery.stale";
		}
		return null;
	}

	public static void migrateLegacyWeaponMaterial(ServerPlayer player, ItemStack stack) {
		BoundMaterial old = bound(stack);
		if (old == null || !WEAPON.equals(old.kind())) return;
		// Keeps the owner, switches the kind to enhancement and retargets to the current floor.
		// The target is raised to at least 1 because bound() rejects non-positive targets.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, custom -> {
			CompoundTag tag = custom.getCompound(ROOT);
			tag.putString(KIND, ENHANCEMENT);
			tag.putInt(TARGET, Math.max(1,
					CampaignPowerService.snapshot(player).enhancementFloor()));
		});
	}

	private static Item stoneFor(int currentLevel) {
		return EnhancementItems.WHETSTONE.get();
	}

	private static void bind(ItemStack stack, ServerPlayer player, String kind, int target) {
		CompoundTag tag = new CompoundTag();
		tag.putString(OWNER, player.getUUID().toString());
		tag.putString(KIND, kind);
		tag.putInt(TARGET, target);
		CustomData.update(DataComponents.CUSTOM_DATA, stack, custom -> custom.put(ROOT, tag));
	}

	/**
	 * Reads from a copied tag. A missing root, a blank owner or kind, or a non-positive target
	 * makes the stack count as unbound.
	 */
	private static BoundMaterial bound(ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null) return null;
		CompoundTag custom = data.copyTag();
		if (!custom.contains(ROOT)) return null;
		CompoundTag tag = custom.getCompound(ROOT);
		String owner = tag.getString(OWNER);
		String kind = tag.getString(KIND);
		int target = tag.getInt(TARGET);
		return owner.isBlank() || kind.isBlank() || target <= 0 ? null
				: new BoundMaterial(owner, kind, target);
	}

	private static void give(ServerPlayer player, ItemStack stack) {
		// If the inventory cannot take the stack, it is dropped in the world instead of being
		// lost.
		if (!player.addItem(stack)) player.drop(stack, false);
	}

	private record BoundMaterial(String owner, String kind, int target) {
	}

	public record RecoveryResult(
			boolean managed,
			boolean weaponNeeded,
			boolean enhancementNeeded,
			boolean weaponGranted,
			boolean enhancementGranted,
			boolean materialAlreadyAvailable
	) {
		private static RecoveryResult unavailable() {
			return new RecoveryResult(false, false, false, false, false, false);
		}

		public boolean anythingNeeded() {
			return weaponNeeded || enhancementNeeded;
		}

		public boolean anythingGranted() {
			return weaponGranted || enhancementGranted;
		}
	}
}
