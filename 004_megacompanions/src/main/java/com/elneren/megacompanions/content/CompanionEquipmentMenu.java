/*
 * Builds the menu that pairs the five companion equipment slots with the player's 36 inventory
 * slots. Equipment slots accept only stacks that CompanionEquipment routes to them, hold one item
 * each, and refuse removal of gear carrying the prevent-armor-change effect unless the player can
 * build instantly. Shift-clicks move gear out to the player, or route a player stack to its
 * matching empty equipment slot, or else swap it between main inventory and hotbar. The
 * constructor's startOpen is paired with stopOpen in removed.
 */
package com.elneren.megacompanions.content;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class CompanionEquipmentMenu extends AbstractContainerMenu {
    /**
     * Menu indices: 0-4 equipment, 5-31 main inventory, 32-40 hotbar; the END values are exclusive
     * (32 and 41).
     */
    private static final int PLAYER_INVENTORY_START = CompanionEquipment.SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int HOTBAR_END = PLAYER_INVENTORY_END + 9;

    private final Container equipment;

    public CompanionEquipmentMenu(int containerId, Inventory inventory, Container equipment) {
        super(MegaCompanionsContent.COMPANION_EQUIPMENT_MENU.get(), containerId);
        // Fails at construction if the backing container has fewer than five slots.
        checkContainerSize(equipment, CompanionEquipment.SLOT_COUNT);
        this.equipment = equipment;

        // Equipment slots must be added first so that menu index equals container slot index;
        // quickMoveStack relies on this when it calls getSlot with a CompanionEquipment slot
        // number.
        addSlot(new EquipmentItemSlot(equipment, CompanionEquipment.WEAPON_SLOT, 45, 48));
        addSlot(new EquipmentItemSlot(equipment, CompanionEquipment.HEAD_SLOT, 148, 30));
        addSlot(new EquipmentItemSlot(equipment, CompanionEquipment.CHEST_SLOT, 148, 48));
        addSlot(new EquipmentItemSlot(equipment, CompanionEquipment.LEGS_SLOT, 148, 66));
        addSlot(new EquipmentItemSlot(equipment, CompanionEquipment.FEET_SLOT, 148, 84));
        addPlayerInventory(inventory, 29, 122);

        equipment.startOpen(inventory.player);
    }

    /** Reads and discards the companion id; the client menu is backed by a blank container. */
    public static CompanionEquipmentMenu fromNetwork(int containerId, Inventory inventory,
            RegistryFriendlyByteBuf data) {
        // The companion id is read but never used on the client.
        data.readVarInt();
        // The client's blank container is filled through the menu's normal slot syncing.
        return new CompanionEquipmentMenu(containerId, inventory,
                new SimpleContainer(CompanionEquipment.SLOT_COUNT));
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client this is a SimpleContainer, which keeps the menu open; the server's
        // container decides validity.
        return equipment.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot source = slots.get(index);
        if (!source.hasItem()) return ItemStack.EMPTY;

        ItemStack stored = source.getItem();
        // Copied before any move so the original count can be compared and returned.
        ItemStack before = stored.copy();

        // Moving out honours mayPickup, and reverse=true fills from the hotbar end first.
        if (index < CompanionEquipment.SLOT_COUNT) {
            if (!source.mayPickup(player)
                    || !moveItemStackTo(stored, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            int equipSlot = CompanionEquipment.containerSlot(stored);
            // Routing happens only into an empty slot; the slot's limit of one means a single item
            // moves even from a larger stack.
            if (equipSlot >= 0 && !getSlot(equipSlot).hasItem()) {
                if (!moveItemStackTo(stored, equipSlot, equipSlot + 1, false)) return ItemStack.EMPTY;
            } else if (index < PLAYER_INVENTORY_END) {
                if (!moveItemStackTo(stored, PLAYER_INVENTORY_END, HOTBAR_END, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stored, PLAYER_INVENTORY_START, PLAYER_INVENTORY_END, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (stored.isEmpty()) {
            source.setByPlayer(ItemStack.EMPTY);
        } else {
            source.setChanged();
        }
        // Returning empty when nothing moved tells the caller to stop repeating the quick move.
        if (stored.getCount() == before.getCount()) return ItemStack.EMPTY;
        source.onTake(player, stored);
        return before;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        equipment.stopOpen(player);
    }

    private void addPlayerInventory(Inventory inventory, int left, int top) {
        // Main rows use inventory indices 9-35; for example row 1, column 2 is index 20 at x=65,
        // y=140.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        // The hotbar (indices 0-8) sits 58 pixels below the first main row, leaving a gap after
        // the three 18-pixel rows.
        for (int column = 0; column < 9; ++column) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    private static final class EquipmentItemSlot extends Slot {
        private final int equipmentSlot;

        private EquipmentItemSlot(Container container, int equipmentSlot, int x, int y) {
            super(container, equipmentSlot, x, y);
            this.equipmentSlot = equipmentSlot;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return CompanionEquipment.mayPlace(equipmentSlot, stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            // Creative-mode players bypass the enchantment lock.
            return player.getAbilities().instabuild
                    || !EnchantmentHelper.has(getItem(),
                            EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE);
        }

        @Override
        public int getMaxStackSize() {
            // Caps each equipment slot at one item, whatever the stack's own limit.
            return 1;
        }
    }
}
