/*
 * Lets a creative-mode player apply an enhancement stone or weapon rune to the item in an
 * inventory slot. A fresh material stack is built for each call, and the inventory is synced to
 * the client only when the target changed.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.enhancement.EnhancementStoneItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Applies a registered material item to an inventory slot. It never consumes it. */
public final class CreativeWeaponMaterialService {
    private CreativeWeaponMaterialService() {
    }

    public static void apply(ServerPlayer player, int inventorySlot, ResourceLocation materialId) {
        // Only instabuild (creative) players, slots 0 to 35 and registered ids go on; anything
        // else returns silently.
        if (!player.getAbilities().instabuild || inventorySlot < 0 || inventorySlot >= 36
                || !BuiltInRegistries.ITEM.containsKey(materialId)) {
            return;
        }
        ItemStack target = player.getInventory().getItem(inventorySlot);
        if (target.isEmpty()) return;
        Item item = BuiltInRegistries.ITEM.get(materialId);
        // applyTo receives this new one-item stack, so the player's own items are not spent.
        var material = new ItemStack(item);
        boolean changed;
        if (item instanceof EnhancementStoneItem stone) {
            changed = stone.applyTo(player, material, target);
        } else if (item instanceof WeaponRuneItem rune) {
            changed = rune.applyTo(player, material, target);
        } else {
            // Registered items of any other type do nothing.
            return;
        }
        if (changed) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
    }
}
