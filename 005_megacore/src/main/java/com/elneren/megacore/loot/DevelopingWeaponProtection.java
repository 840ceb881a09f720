/*
 * Decides whether a stack may leave a player's inventory, based on the weapon flags from
 * RpgWeaponService. rejectDrop and rejectClick return true when the caller should cancel the drop.
 */
package com.elneren.megacore.loot;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

/**
 * Developing weapons cannot be dropped, except greatswords and bows.
 */
public final class DevelopingWeaponProtection {
    private DevelopingWeaponProtection() {
    }

    public static boolean isDropProtected(ItemStack stack) {
        return RpgWeaponService.isDevelopingWeapon(stack) && !RpgWeaponService.isGreatswordOrBow(stack);
    }

    public static boolean rejectDrop(Player player, ItemStack stack) {
        if (!isDropProtected(stack)) {
            return false;
        }
        // Only the server sends the message; the true argument shows it on the action bar.
        if (!player.level().isClientSide) {
            player.displayClientMessage(
                    Component.translatable("message.megacore.weapon.cannot_drop"),
                    true);
        }
        return true;
    }

    /** Covers dropping the carried item outside the window and throwing from a slot. */
    public static boolean rejectClick(AbstractContainerMenu menu, int slot, ClickType type, Player player) {
        // Slot -999 with PICKUP is a click outside the window, which drops the carried stack.
        if (slot == -999 && type == ClickType.PICKUP) {
            return rejectDrop(player, menu.getCarried());
        }
        // THROW with an empty cursor drops from the clicked slot, and the bounds check keeps
        // invalid indices away from slots.get.
        if (type == ClickType.THROW && menu.getCarried().isEmpty()
                && slot >= 0 && slot < menu.slots.size()) {
            return rejectDrop(player, menu.slots.get(slot).getItem());
        }
        return false;
    }
}
