/*
 * Lets a creative-mode player right-click a slot of their own inventory in the creative screen
 * while carrying an enhancement stone or a weapon rune. The click becomes a server request naming
 * the slot index and the carried item's registry id. Each failed check returns early and leaves
 * the click to normal screen handling. Only a matching material and target cancels the event and
 * sends the payload.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.enhancement.EnhancementStoneItem;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.loot.WeaponRuneItem;
import com.elneren.megacore.network.CreativeWeaponMaterialPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client entry point for applying weapon materials in the creative inventory. */
public final class CreativeWeaponMaterialClientEvents {
    private CreativeWeaponMaterialClientEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(CreativeWeaponMaterialClientEvents::onMousePressed);
    }

    private static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // Button 1 is the right mouse button in GLFW numbering.
        if (event.getButton() != 1
                || !(event.getScreen() instanceof CreativeModeInventoryScreen screen)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // instabuild is the creative-mode ability flag, so players not in creative never send the
        // request.
        if (minecraft.player == null || !minecraft.player.getAbilities().instabuild) {
            return;
        }
        Slot slot = screen.getSlotUnderMouse();
        // Only slots whose container is the player's own Inventory are accepted.
        if (slot == null || slot.container != minecraft.player.getInventory()) {
            return;
        }
        int inventorySlot = slot.getSlotIndex();
        // The index must fall within the main inventory size, so armour and offhand slots, whose
        // indices lie above it, are skipped.
        if (inventorySlot < 0 || inventorySlot >= Inventory.INVENTORY_SIZE) {
            return;
        }
        ItemStack material = screen.getMenu().getCarried();
        // The target is read from the inventory by slot index, which is the same index sent to the
        // server.
        ItemStack target = minecraft.player.getInventory().getItem(inventorySlot);
        if (!supportsTarget(material, target)) {
            return;
        }
        // Cancelling stops the screen from handling the right-click itself, such as placing one
        // item from the carried stack.
        event.setCanceled(true);
        PacketDistributor.sendToServer(new CreativeWeaponMaterialPayload(
                inventorySlot, BuiltInRegistries.ITEM.getKey(material.getItem())));
    }

    /**
     * Client-side prefilter: whether the carried material is of a kind that
     * applies to the target item.
     */
    private static boolean supportsTarget(ItemStack material, ItemStack target) {
        // Stones match any enhanceable target and runes match developing weapons. Any other
        // carried item, including an empty stack, falls through to false.
        if (material.getItem() instanceof EnhancementStoneItem) {
            return EnhancementService.isEnhanceable(target);
        }
        if (material.getItem() instanceof WeaponRuneItem) {
            return RpgWeaponService.isDevelopingWeapon(target);
        }
        return false;
    }
}
